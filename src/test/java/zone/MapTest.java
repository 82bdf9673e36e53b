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

	static int cell(String layer, int x, int y) {
		return ((int[][]) get(Zone.menuScreen, layer))[x][y >>> 2] >>> ((y & 3) << 3) & 0xFF;
	}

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
		for (int x = 0; x < 40; x++)
			assertEquals(47 + x % 4, cell("groundTiles", x, 41));

		press(UP, LEFT);
		assertTrue(open("dialogOpen"));
		assertEquals(1, ((int[]) get(Zone.menuScreen, "questFlags"))[0]);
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
		for (int game = 0; game < 2; game++) {
			newGame();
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
}
