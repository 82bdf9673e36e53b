package zone;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {
	@Test
	public void exitEndsTheMidlet() throws InterruptedException {
		for (int i = 0; i < 7 && Zone.titleScreen.selected != 6; i++)
			press(UP);
		Zone midlet = Zone.instance;
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		// Pressed aside: the key's closing repaint waits on a display that ended with the MIDlet.
		Thread exit = new Thread(new Runnable() {
			public void run() {
				Zone.titleScreen.keyPressed(FIRE);
			}
		});
		exit.setDaemon(true);
		exit.start();
		for (int i = 0; i < 300 && Zone.instance != null; i++)
			Thread.sleep(10);
		assertNull(Zone.instance);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
