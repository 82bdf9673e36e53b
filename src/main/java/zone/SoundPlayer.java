package zone;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Простой класс для воспроизведения звука.
 */
public class SoundPlayer {
	private static Player player;

	public SoundPlayer() {
		try {
			player = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/zone/res/note.wav"), "audio/x-wav");
			player.realize();
			player.stop();
		} catch (MediaException me) {
		} catch (IOException ioe) {
		}
	}

	/**
	 * The note and duration arguments are unused; every call stops and starts the same preloaded
	 * clip.
	 */
	void play(int note, long duration) {
		// Without a player, as when the device could not make one, the game stays silent.
		if (player == null)
			return;
		try {
			player.stop();
			player.start();
		} catch (MediaException mee) {
		}
		System.gc();
	}

	void release() {
	}
}
