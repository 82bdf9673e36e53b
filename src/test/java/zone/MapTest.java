/*
 * Checks the map that a new game loads, walking and its limits at the edges, picking items up and
 * dropping them, the backpack list and item details, using items, and the stairs. Each test starts
 * from newGame() and reads the game's state through reflection: cell() unpacks a map byte,
 * backpack() returns the item ids, and game() and open() return fields and window flags. Some
 * tests also compare painted pixels or text against shows(). Positions are traced from the start
 * cell (12, 6): '8' and DOWN lower y by one, '2' and UP raise it, '4' and LEFT lower x, and '6'
 * and RIGHT raise it.
 */
package zone;

import static org.junit.Assert.*;

import org.junit.Test;

/** The shipped map, walking, picking up, the backpack and stairs. */
public class MapTest extends Phone {
	/** The README's legend: x, y, object id. */
	static final int[][] LEGEND = { { 11, 7, 66 }, { 13, 7, 67 }, { 13, 6, 233 }, { 14, 6, 234 }, { 15, 6, 233 },
			{ 16, 6, 234 }, { 17, 6, 215 }, { 18, 6, 235 }, { 19, 6, 235 }, { 20, 6, 236 }, { 21, 6, 215 },
			{ 22, 6, 233 }, { 13, 5, 243 }, { 14, 5, 244 }, { 15, 5, 245 }, { 16, 5, 246 }, { 17, 5, 220 },
			{ 11, 6, 68 }, { 10, 6, 71 }, { 9, 6, 72 }, { 8, 6, 74 }, { 11, 36, 69 }, { 13, 36, 75 },
			{ 11, 44, 70 }, { 13, 44, 77 }, { 12, 3, 230 }, { 13, 3, 231 }, { 14, 3, 232 }, { 11, 26, 253 },
			{ 13, 30, 237 }, { 14, 30, 238 }, { 15, 30, 239 }, { 16, 30, 229 }, { 17, 30, 240 }, { 18, 30, 241 },
			{ 19, 30, 242 }, { 12, 46, 65 } };

	/**
	 * The number of non-empty object cells in the whole 40 by 204 grid must equal the legend's
	 * length, so no object lies outside the legend; each stored byte plus 60 gives the legend's
	 * id.
	 */
	@Test
	public void newGameLoadsTheMapAndTheLegendStandsWhereAWalkFindsIt() {
		newGame();
		int objects = 0;
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 204; y++)
				objects += cell("objectTiles", x, y) == 0 ? 0 : 1;
		assertEquals(LEGEND.length, objects);
		for (int i = 0; i < LEGEND.length; i++)
			assertEquals(LEGEND[i][2], cell("objectTiles", LEGEND[i][0], LEGEND[i][1]) + 60);
		assertEquals(58, cell("groundTiles", 12, 46));
		// Ground along row 41 cycles through four values; for example x = 5 gives 47 + 1 = 48.
		for (int x = 0; x < 40; x++)
			assertEquals(47 + x % 4, cell("groundTiles", x, 41));

		// UP moves to (12, 7), and LEFT then bumps the legend's object 66 at (11, 7), which opens
		// a dialog and sets the first quest flag to 1.
		press(UP, LEFT);
		assertTrue(open("dialogOpen"));
		assertEquals(1, ((int[]) get(Zone.zoneGameCanvas, "questFlags"))[0]);
		// After the dialog closes, DOWN returns to (12, 6) and RIGHT steps onto the 233 at (13,
		// 6); LEFT twice goes back and then bumps 68 at (11, 6), and monsterType takes that same
		// id.
		press(RIGHT_SOFT, DOWN, RIGHT);
		assertEquals(13, playerX());
		assertEquals(2, game("smallHealCount"));
		press(LEFT, LEFT);
		assertTrue(open("battleOpen"));
		assertEquals(68, game("monsterType"));
		press(RIGHT_SOFT);
	}

	@Test
	public void healsAndArmorStackWithCountersAndANewGameCountsThemAnew() {
		// Run twice, so the second new game must set each counter to the same value instead of
		// adding to the first game's counts.
		for (int game = 0; game < 2; game++) {
			newGame();
			// Nine steps cross row 6 from x 13 to x 21. Repeated ids share one slot whose counter
			// grows: 233 lies at x 13 and 15, and 235 at x 18 and 19. The slots come out in
			// ascending id order.
			repeat(RIGHT, 9);
			assertEquals(21, playerX());
			int[] backpack = backpack();
			assertArrayEquals(new int[] { 215, 233, 234, 235, 236, 0 }, java.util.Arrays.copyOf(backpack, 6));
			assertEquals(3, game("smallHealCount"));
			assertEquals(2, game("healCount"));
			assertEquals(2, game("largeHealCount"));
			assertEquals(2, game("smallArmorCount"));
			assertEquals(1, game("armorCount"));
		}
	}

	/**
	 * Background and ink colours of the in-game windows, passed to shows().
	 */
	static final int WINDOW = 0x636E46, TEXT = 0xFFFFC8;

	@Test
	public void numberKeysAndTheJoystickWalkWithinOneCellOfTheEdges() {
		newGame();
		// Each row is a key followed by the x and y expected after it, traced from the start cell
		// (12, 6).
		int[][] steps = { { '8', 12, 5 }, { DOWN, 12, 4 }, { '2', 12, 5 }, { UP, 12, 6 }, { UP, 12, 7 },
				{ '2', 12, 8 }, { '4', 11, 8 }, { LEFT, 10, 8 }, { '6', 11, 8 }, { RIGHT, 12, 8 } };
		for (int i = 0; i < steps.length; i++) {
			press(steps[i][0]);
			assertEquals(steps[i][1], playerX());
			assertEquals(steps[i][2], playerY());
		}
		// Fifteen LEFT presses from x 12 stop at 1 and ten DOWN presses stop at y 1; 40 RIGHT
		// presses stop at 38 of width 40, and 205 UP presses stop at 202 of 204 rows, so the
		// player stays one cell inside every edge.
		repeat(LEFT, 15);
		repeat(DOWN, 10);
		assertEquals(1, playerX());
		assertEquals(1, playerY());
		repeat(RIGHT, 40);
		assertEquals(38, playerX());
		repeat(UP, 205);
		assertEquals(202, playerY());
		press('#');
	}

	@Test
	public void backpackScrollsItsListShowsEmptyAndClosesOnKey22() {
		newGame();
		press(RIGHT_SOFT, '3');
		assertEquals(0, backpack()[0]);
		assertTrue(shows(screen(), "**Рюкзак пуст.**", 36, 69, 0, TEXT, WINDOW));
		// '1' drops nothing from an empty backpack, so the cell under the player stays empty.
		press('1');
		assertEquals(0, cell("objectTiles", 12, 6));
		press(RIGHT_SOFT);
		// This walk crosses rows 6 and 5 and collects ten distinct ids, which fill the list past
		// what one screen shows.
		repeat(RIGHT, 10);
		press(DOWN);
		repeat(LEFT, 9);
		press(RIGHT_SOFT);
		assertTrue(open("backpackOpen"));
		assertArrayEquals(new int[] { 215, 233, 234, 235, 236, 243, 244, 245, 246, 220, 0 },
				java.util.Arrays.copyOf(backpack(), 11));
		// Twelve DOWN presses and then seven UP presses leave cursorIndex and scrollOffset at
		// these separate values, so the cursor and the scroll position move independently.
		repeat(DOWN, 12);
		assertEquals(6, game("cursorIndex"));
		assertEquals(3, game("scrollOffset"));
		repeat(UP, 7);
		assertEquals(0, game("cursorIndex"));
		assertEquals(2, game("scrollOffset"));
		press(RIGHT_SOFT);
		assertFalse(open("backpackOpen"));
	}

	@Test
	public void detailsOpenOnFireFiveOr21ScrollAndShowAWeaponsDamage() {
		newGame();
		// Picks up 243 at (13, 5), then climbs to row 30 and takes the first three quest items
		// there.
		press(DOWN, RIGHT, LEFT, UP);
		repeat(UP, 24);
		repeat(RIGHT, 3);
		press(RIGHT_SOFT);
		int[] keys = { FIRE, '5', LEFT_SOFT };
		for (int i = 0; i < 3; i++) {
			press(DOWN, keys[i]);
			assertTrue(open("itemDetailOpen"));
			press(RIGHT_SOFT);
			assertFalse(open("itemDetailOpen"));
			assertTrue(open("backpackOpen"));
		}
		assertEquals(238, game("selectedItem"));
		press(DOWN, FIRE, DOWN);
		assertEquals(239, game("selectedItem"));
		assertEquals(1, game("textScroll"));
		press(RIGHT_SOFT, UP, UP, UP, FIRE);
		assertEquals(243, game("selectedItem"));
		// A weapon's details show its damage range.
		assertTrue(shows(screen(), "Удар (1-2)", 37, 74, 0, TEXT, WINDOW));
		press(RIGHT_SOFT, RIGHT_SOFT);
	}

	@Test
	public void usingHealsArmorAndWeaponsCapsAtTheLevelAndEquipsTheSlot() {
		newGame();
		assertEquals(0x909060, pixel(screen(), 55, 183));
		// Three steps down cost 10 health, which leaves the heal something to restore.
		press(DOWN, DOWN, DOWN);
		assertEquals(40, game("health"));
		// The heal raises health only to the cap of 50. The second use, made at full health, still
		// uses up the last unit, and once the count reaches zero the slot goes, so 243 moves into
		// slot 0.
		press(UP, UP, RIGHT, DOWN, RIGHT_SOFT, '3');
		assertEquals(50, game("health"));
		assertEquals(1, game("smallHealCount"));
		assertEquals(233, backpack()[0]);
		press('3');
		assertEquals(50, game("health"));
		assertEquals(0, game("smallHealCount"));
		assertEquals(243, backpack()[0]);
		// Using a weapon equips it and closes the backpack.
		press('3');
		assertFalse(open("backpackOpen"));
		assertEquals(243, game("equippedWeapon"));
		assertEquals(0x607040, pixel(screen(), 55, 183));
		press(LEFT_SOFT);
		// With 243 equipped, the stats show damage of 1-2, against 0-1 with bare hands.
		assertTrue(shows(screen(), "Удар: 1-2", 13, 55 + 5 * lineHeight(), 0, TEXT, WINDOW));
		press(RIGHT_SOFT);
	}

	@Test
	public void dropLeavesOneUnitOnTheEmptyCellAndUnequipsADroppedWeapon() {
		newGame();
		// Dropping a 233 leaves one unit on the empty cell (13, 6); a second '1' on that now
		// occupied cell leaves the count at 1.
		press(RIGHT, RIGHT_SOFT, '1');
		assertEquals(1, game("smallHealCount"));
		assertEquals(233, cell("objectTiles", 13, 6) + 60);
		press('1');
		assertEquals(1, game("smallHealCount"));
		press(RIGHT_SOFT, DOWN, UP, LEFT, DOWN, RIGHT);
		assertEquals(2, game("smallHealCount"));
		// Equips 243 from slot 1 and then drops it on (13, 5), which also clears equippedWeapon.
		press(RIGHT_SOFT, DOWN, '3', RIGHT_SOFT, DOWN, '1');
		assertEquals(0, game("equippedWeapon"));
		assertEquals(243, cell("objectTiles", 13, 5) + 60);
		assertEquals(0, backpack()[1]);
		press(RIGHT_SOFT);
	}

	@Test
	public void theDoorLeadsIntoTheBuildingAndItsStairsBackOut() {
		newGame();
		repeat(UP, 20);
		// LEFT from (12, 26) steps through the door to (1, 14); RIGHT then LEFT from there leads
		// back to (11, 26), so the link works both ways.
		press(LEFT);
		assertEquals(1, playerX());
		assertEquals(14, playerY());
		assertEquals(252, cell("objectTiles", 11, 26) + 60);
		assertEquals(252, cell("objectTiles", 1, 14) + 60);
		press(RIGHT, LEFT);
		assertEquals(11, playerX());
		assertEquals(26, playerY());
		press(RIGHT, LEFT);
		assertEquals(1, playerX());
		assertEquals(14, playerY());
		press('#');
	}

	@Test
	public void theHandHeldGameOpensWithKey3FromTheBackpackOrItsDetails() {
		MiniGameTest.openTheMiniGame();
		press(RIGHT_SOFT);
		assertSame(Zone.zoneGameCanvas, current());
		// FIRE opens the item's details, and '3' there starts the mini game just as it does from
		// the list.
		press(FIRE, '3');
		assertSame(Zone.gameScreen, current());
		press(RIGHT_SOFT);
		assertEquals(0, Zone.gameScreen.state);
		press(RIGHT_SOFT, RIGHT_SOFT);
	}
}
