/*
 * Checks trap damage, the clip played on each trap and the end of the game when health drops below
 * zero. The test swaps SoundPlayer's static player for a proxy that counts start calls.
 */
package zone;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;

/** Hidden traps, their clip, and losing the game. */
public class TrapTest extends Phone {
	/**
	 * Counts start calls made through the proxy.
	 */
	static int plays;

	/** Counts the clip's starts: the sound device SoundPlayer's player stands for. */
	static void listenToTheClip() throws Exception {
		// The field is static, so set is passed null as its target.
		Field player = SoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(null, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("start"))
							plays++;
						// Methods that return int or long get a boxed zero, because a null
						// returned for a primitive type would fail when unboxed. Every other
						// method gets null.
						if (method.getReturnType() == int.class)
							return new Integer(0);
						return method.getReturnType() == long.class ? (Object) new Long(0) : null;
					}
				}));
	}

	@Test
	public void trapsCost10_20_30WithTheClipAndDeathEndsTheGameWithoutContinue() throws Exception {
		listenToTheClip();
		newGame();
		// The first DOWN plays nothing and the second plays the clip once.
		press(DOWN);
		assertEquals(0, plays);
		press(DOWN);
		assertEquals(1, plays);
		// Each pair holds the expected health and player x after trap i. The traps take 10, 20 and
		// 30 from a starting health of 50, giving 40, 20 and -10.
		int[][] traps = { { 40, 12 }, { 20, 13 }, { -10, 14 } };
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				press(RIGHT);
				// Each RIGHT and each DOWN adds one play. For example, at i = 2 the count reaches
				// 5 after RIGHT and 6 after DOWN.
				assertEquals(2 * i + 1, plays);
			}
			press(DOWN);
			assertEquals(traps[i][0], game("health"));
			assertEquals(traps[i][1], playerX());
			assertEquals(4, playerY());
			assertEquals(2 * i + 2, plays);
			assertEquals(i < 2, TitleScreen.gameLoaded);
		}
		assertTrue(open("gameOver"));
		// Back at the menu the marker starts at 0 and goes to 2, then 4, skipping items 1 and 3
		// again.
		assertEquals(0, Zone.titleScreen.selected);
		assertTrue(shows(screen(), "ВЫ ПРОИГРАЛИ", 88, 110, Graphics.HCENTER | Graphics.BASELINE, 0xFF0000, 0x202838));
		press(RIGHT_SOFT);
		assertSame(Zone.titleScreen, current());
		press(DOWN);
		assertEquals(2, Zone.titleScreen.selected);
		press(DOWN);
		assertEquals(4, Zone.titleScreen.selected);
	}
}
