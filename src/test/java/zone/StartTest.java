/*
 * Drives the title screen through the key and screen helpers inherited from Phone, then checks the
 * marker, the static gameLoaded flag and pixels read from the rendered screen. The tests cover how
 * long the splash lasts, which rows hold menu text, how the marker moves while no game is loaded,
 * loading with nothing saved, scrolling the help text, and closing the about box.
 */
package zone;

import static org.junit.Assert.*;

import org.junit.Test;

/** The title screen before any game is started. */
public class StartTest extends Phone {
	static final int MENU_BACKGROUND = 0x202838;

	/**
	 * Presses DOWN at most seven times, stopping once the marker sits on item. If the item can
	 * never be reached, the cap ends the loop and the assertion fails.
	 */
	static void select(int item) {
		for (int i = 0; i < 7 && Zone.titleScreen.selected != item; i++)
			press(DOWN);
		assertEquals(item, Zone.titleScreen.selected);
	}

	@Test
	public void splashStaysThreeSecondsThenTheMenuShowsSevenItems() {
		assertEquals(0x383838, splashPixel);
		assertTrue("splash shown " + splashMillis + " ms", splashMillis >= 2900);
		assertSame(Zone.titleScreen, current());
		int[] screen = screen();
		// Scans eight 16-pixel rows starting at y 85, each 14 pixels high and spanning x 44 to
		// 175. Any pixel that differs from MENU_BACKGROUND counts as text, so rows 0 to 6 must
		// hold text and row 7 (y 197 to 210) must be blank.
		for (int row = 0; row < 8; row++) {
			boolean text = false;
			for (int x = 44; x < 176; x++)
				for (int y = 85 + row * 16; y < 99 + row * 16; y++)
					text |= pixel(screen, x, y) != MENU_BACKGROUND;
			assertEquals("row " + row, row < 7, text);
		}
	}

	@Test
	public void markerWrapsAndSkipsContinueAndSaveWhileNoGameIsLoaded() {
		select(0);
		// Starting from item 0, the marker visits 2, 4, 5 and 6, then wraps to 0, skipping items 1
		// and 3. DOWN alternates with key '8' so both keys are checked to move the marker the same
		// way.
		int[] down = { 2, 4, 5, 6, 0 };
		for (int i = 0; i < down.length; i++) {
			press(i % 2 == 0 ? DOWN : '8');
			assertEquals(down[i], Zone.titleScreen.selected);
		}
		int[] up = { 6, 5, 4, 2, 0 };
		for (int i = 0; i < up.length; i++) {
			press(i % 2 == 0 ? UP : '2');
			assertEquals(up[i], Zone.titleScreen.selected);
		}
	}

	@Test
	public void loadWithNoSavedGameLeavesTheMenuAsItWas() {
		select(2);
		press(FIRE);
		assertSame(Zone.titleScreen, current());
		assertEquals(2, Zone.titleScreen.selected);
		assertFalse(TitleScreen.gameLoaded);
		// The menu background still shows at this point, so nothing was drawn there.
		assertEquals(MENU_BACKGROUND, pixel(screen(), 115, 150));
	}

	@Test
	public void helpScrollsAndTheRightSoftKeyGoesBackToTheMenu() {
		select(4);
		press(FIRE);
		assertSame(Zone.zoneGameCanvas, current());
		int[] top = screen();
		assertEquals(0x636E46, pixel(top, 1, 210));
		press(DOWN);
		assertEquals(1, game("textScroll"));
		assertFalse(java.util.Arrays.equals(top, screen()));
		// Forty more presses go past the end of the text, so textScroll has to stop at
		// maxTextScroll.
		repeat(DOWN, 40);
		int bottom = game("textScroll");
		assertEquals(game("maxTextScroll"), bottom);
		assertTrue(bottom > 1);
		press('2');
		assertEquals(bottom - 1, game("textScroll"));
		press(RIGHT_SOFT);
		assertSame(Zone.titleScreen, current());
		assertFalse(open("helpOpen"));
	}

	@Test
	public void aboutBoxClosesOnKey22Only() {
		select(5);
		press(FIRE);
		int[] about = screen();
		assertEquals(0xC8C8C8, pixel(about, 20, 20));
		assertEquals(0xFFFFFF, pixel(about, 5, 200));
		// FIRE, the left soft key and DOWN neither close the box nor move the marker.
		press(FIRE, LEFT_SOFT, DOWN);
		assertEquals(0xFFFFFF, pixel(screen(), 5, 200));
		assertEquals(5, Zone.titleScreen.selected);
		press(RIGHT_SOFT);
		assertEquals(MENU_BACKGROUND, pixel(screen(), 5, 200));
	}
}
