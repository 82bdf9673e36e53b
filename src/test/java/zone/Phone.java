package zone;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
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
		while (Zone.instance == null || current() != Zone.titleScreen || Zone.titleScreen == null)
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
			else if (showing == Zone.menuScreen)
				Zone.menuScreen.keyPressed(keys[i]);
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
				else if (showing == Zone.menuScreen)
					Zone.menuScreen.paint(image.getGraphics());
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
		return ((Integer) get(Zone.menuScreen, name)).intValue();
	}

	static boolean open(String window) {
		return ((Boolean) get(ZoneGameCanvas.class, window)).booleanValue();
	}

	static int[] backpack() {
		return (int[]) get(Zone.menuScreen, "backpack");
	}

	static int playerX() {
		return ((Integer) get(ZoneGameCanvas.class, "playerX")).intValue();
	}

	static int playerY() {
		return ((Integer) get(ZoneGameCanvas.class, "playerY")).intValue();
	}

	/** From the title menu or the bare map: New game, then the intro closed. */
	static void newGame() {
		if (current() == Zone.menuScreen)
			press('#');
		for (int i = 0; i < 7 && Zone.titleScreen.selected != 0; i++)
			press(UP);
		assertEquals(0, Zone.titleScreen.selected);
		press(FIRE, RIGHT_SOFT);
	}
}
