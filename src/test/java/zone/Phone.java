package zone;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once a test class, as its host does, and presses keys on the showing screen one
 * after another, each handled before the next.
 */
public abstract class Phone {
	static final int LEFT_SOFT = 21, RIGHT_SOFT = 22;
	static int UP, DOWN, LEFT, RIGHT, FIRE;
	/** The splash as first seen, and how long it stayed after that. */
	static int splashPixel;
	static long splashMillis;

	@BeforeClass
	public static void startMidlet() throws InterruptedException {
		Thread start = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "zone.Zone" });
			}
		});
		start.start();
		// Asked through the host, which makes no second display while startApp makes the first.
		while (Zone.titleScreen == null || MIDletBridge.getMIDletAccess(Zone.instance) == null
				|| MIDletBridge.getMIDletAccess(Zone.instance).getDisplayAccess() == null
				|| MIDletBridge.getMIDletAccess(Zone.instance).getDisplayAccess().getCurrent() != Zone.titleScreen)
			Thread.sleep(5);
		long shown = System.currentTimeMillis();
		splashPixel = pixel(screen(), 88, 110);
		start.join();
		splashMillis = System.currentTimeMillis() - shown;
		UP = Zone.titleScreen.getKeyCode(Canvas.UP);
		DOWN = Zone.titleScreen.getKeyCode(Canvas.DOWN);
		LEFT = Zone.titleScreen.getKeyCode(Canvas.LEFT);
		RIGHT = Zone.titleScreen.getKeyCode(Canvas.RIGHT);
		FIRE = Zone.titleScreen.getKeyCode(Canvas.FIRE);
	}

	static Displayable current() {
		return Display.getDisplay(Zone.instance).getCurrent();
	}

	/** Presses and releases each key on whatever screen is showing, and waits until it is handled. */
	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			Displayable showing = current();
			if (showing == Zone.titleScreen)
				Zone.titleScreen.keyPressed(keys[i]);
			else if (showing == Zone.zoneGameCanvas)
				Zone.zoneGameCanvas.keyPressed(keys[i]);
			else {
				Zone.gameScreen.keyPressed(keys[i]);
				Zone.gameScreen.keyReleased(keys[i]);
			}
			settle();
		}
	}

	static void repeat(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Runs on the event thread after every event already queued, and waits for it. */
	static void onEventThread(final Runnable job) {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(Zone.instance).callSerially(new Runnable() {
			public void run() {
				job.run();
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Twice, since a key that changes the screen queues the change behind the first wait. */
	static void settle() {
		for (int i = 0; i < 2; i++)
			onEventThread(new Runnable() {
				public void run() {
				}
			});
	}

	/** What the showing canvas paints, 176x220, as 0xRRGGBB pixels. */
	static int[] screen() {
		final int[] pixels = new int[176 * 220];
		onEventThread(new Runnable() {
			public void run() {
				Image image = Image.createImage(176, 220);
				Displayable showing = current();
				if (showing == Zone.titleScreen)
					Zone.titleScreen.paint(image.getGraphics());
				else if (showing == Zone.zoneGameCanvas)
					Zone.zoneGameCanvas.paint(image.getGraphics());
				else
					Zone.gameScreen.paint(image.getGraphics());
				image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
			}
		});
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xFFFFFF;
		return pixels;
	}

	static int pixel(int[] screen, int x, int y) {
		return screen[y * 176 + x];
	}

	/**
	 * Whether the screen shows the text as drawString(text, x, y, anchor) draws it in the default
	 * font and this colour over a one-colour background.
	 */
	static boolean shows(int[] screen, String text, int x, int y, int anchor, int colour, int background) {
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 176, 220);
		g.setColor(colour);
		g.setFont(Font.getDefaultFont());
		g.drawString(text, x, y, anchor);
		int[] expected = new int[176 * 220];
		image.getRGB(expected, 0, 176, 0, 0, 176, 220);
		int inked = 0;
		for (int i = 0; i < expected.length; i++)
			if ((expected[i] & 0xFFFFFF) != background) {
				inked++;
				if ((expected[i] & 0xFFFFFF) != screen[i])
					return false;
			}
		return inked > 0;
	}

	static int lineHeight() {
		return Font.getDefaultFont().getHeight();
	}

	static Object get(Object owner, String name) {
		try {
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int game(String name) {
		return ((Integer) get(Zone.zoneGameCanvas, name)).intValue();
	}

	static boolean open(String window) {
		return ((Boolean) get(ZoneGameCanvas.class, window)).booleanValue();
	}

	/** The ground or object byte of a map cell, as the game packs them four rows an int. */
	static int cell(String layer, int x, int y) {
		return ((int[][]) get(Zone.zoneGameCanvas, layer))[x][y >>> 2] >>> ((y & 3) << 3) & 0xFF;
	}

	static int[] backpack() {
		return (int[]) get(Zone.zoneGameCanvas, "backpack");
	}

	static int playerX() {
		return ((Integer) get(ZoneGameCanvas.class, "playerX")).intValue();
	}

	static int playerY() {
		return ((Integer) get(ZoneGameCanvas.class, "playerY")).intValue();
	}

	static final String[] WINDOWS = { "backpackOpen", "itemDetailOpen", "statsOpen", "battleOpen", "gameOver",
			"dialogOpen", "questOpen", "gameWon", "monsterInfoOpen", "introOpen", "helpOpen" };

	/** Closes what is open and goes back to the title menu, whatever a test left showing. */
	static void toTitle() {
		for (int i = 0; i < 8 && current() != Zone.titleScreen; i++) {
			boolean window = current() == Zone.gameScreen;
			for (int w = 0; w < WINDOWS.length; w++)
				window |= open(WINDOWS[w]);
			press(window ? RIGHT_SOFT : '#');
		}
	}

	/** New game from the title menu, then the intro closed. */
	static void newGame() {
		toTitle();
		for (int i = 0; i < 7 && Zone.titleScreen.selected != 0; i++)
			press(UP);
		assertEquals(0, Zone.titleScreen.selected);
		press(FIRE, RIGHT_SOFT);
	}
}
