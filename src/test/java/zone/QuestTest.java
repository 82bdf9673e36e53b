/*
 * Runs the two characters' quest chain from TALKS and checks each talk's flag, experience, level,
 * reward and the item it takes, then checks the stats and quest windows, the trap indicator, hot
 * ground and the win. fetchTheQuestItems() collects row 30's items and stands at (12, 7), between
 * the stalker at (11, 7) and the lab assistant at (13, 7). talk(n) then replays the first n talks,
 * bumping LEFT or RIGHT as the table says.
 */
package zone;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The two characters' quests, stats and hints, the trap indicator, hot ground, and the win. */
public class QuestTest extends Phone {
	static final int STALKER = 0, WINDOW = 0x636E46, TEXT = 0xFFFFC8;
	/** Each talk: who (stalker 0, lab assistant 1), quest, its flag after, experience, level, reward. */
	static final int[][] TALKS = { { 0, 0, 1, 0, 1, 0 }, { 1, 1, 1, 0, 1, 0 }, { 1, 1, 2, 250, 1, 247 },
			{ 0, 2, 1, 250, 1, 0 }, { 0, 2, 2, 750, 2, 248 }, { 1, 3, 1, 750, 2, 0 }, { 1, 3, 2, 1750, 3, 0 },
			{ 0, 4, 1, 1750, 3, 0 }, { 0, 4, 2, 3750, 4, 250 }, { 1, 5, 1, 3750, 4, 0 }, { 1, 5, 2, 7250, 5, 249 },
			{ 0, 6, 1, 7250, 5, 0 }, { 0, 6, 2, 12250, 6, 228 }, { 1, 7, 1, 12250, 6, 0 }, { 1, 7, 2, 19250, 6, 251 } };
	/**
	 * The item each quest takes, indexed by quest; once a quest's flag reaches 2 that item must be
	 * gone from the backpack.
	 */
	static final int[] ASKED = { 0, 237, 238, 239, 229, 240, 241, 242 };

	static int flag(int quest) {
		return ((int[]) get(Zone.zoneGameCanvas, "questFlags"))[quest];
	}

	static boolean carries(int item) {
		int[] backpack = backpack();
		for (int i = 0; i < backpack.length; i++)
			if (backpack[i] == item)
				return true;
		return false;
	}

	/** A new game, the seven quest items of row 30 picked up, back between the two characters. */
	static void fetchTheQuestItems() {
		newGame();
		repeat(UP, 24);
		repeat(RIGHT, 7);
		repeat(LEFT, 7);
		repeat(DOWN, 23);
		assertEquals(7, playerY());
	}

	/** The first talks of the chain, each checked. */
	static void talk(int talks) {
		for (int i = 0; i < talks; i++) {
			int[] talk = TALKS[i];
			press(talk[0] == STALKER ? LEFT : RIGHT);
			assertTrue(open("dialogOpen"));
			assertEquals(talk[2], flag(talk[1]));
			assertEquals(talk[3], game("experience"));
			assertEquals(talk[4], game("level"));
			if (talk[5] != 0)
				assertTrue(carries(talk[5]));
			if (talk[2] == 2)
				assertFalse(carries(ASKED[talk[1]]));
			press(RIGHT_SOFT);
			// Bumping a character never moves the player, so each talk starts from x 12.
			assertEquals(12, playerX());
		}
	}

	@Test
	public void theStalkerHealsAndBothHandOutTheQuestsInTurnForTheirRewards() {
		fetchTheQuestItems();
		// The assistant is bumped before the stalker's first quest is taken, and answers with a
		// wait message.
		press(RIGHT);
		assertEquals("Зайди попозже.", get(Zone.zoneGameCanvas, "messageText"));
		// The steps down and back cost 10 health, so the stalker's heal can be seen to restore it
		// to 50.
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, UP, UP, UP);
		assertEquals(40, game("health"));
		press(LEFT);
		assertEquals(50, game("health"));
		press(RIGHT_SOFT);
		talk(TALKS.length);
		// Both 248 and 240 are gone by the end, so a reward can also be taken back as a later
		// quest's item.
		assertFalse(carries(248) || carries(240));
		press(LEFT);
		assertEquals("У меня больше ничего нет для тебя.", get(Zone.zoneGameCanvas, "messageText"));
		press(RIGHT_SOFT, RIGHT);
		assertEquals("Мне больше нечего тебе предложить.", get(Zone.zoneGameCanvas, "messageText"));
		press(RIGHT_SOFT);
	}

	@Test
	public void key21ShowsTheStatsThenTheCurrentQuestAnd22GoesBack() {
		fetchTheQuestItems();
		// The first LEFT_SOFT shows the stats and the second shows the current quest; RIGHT_SOFT
		// steps back to the stats and then closes them.
		press(LEFT_SOFT);
		int[] stats = screen();
		assertTrue(shows(stats, "Уровень: 1", 13, 55, 0, TEXT, WINDOW));
		assertTrue(shows(stats, "Удар: 0-1", 13, 55 + 5 * lineHeight(), 0, TEXT, WINDOW));
		press(LEFT_SOFT);
		assertTrue(shows(screen(), "Нет заданий.", 13, 35, 0, TEXT, WINDOW));
		press(RIGHT_SOFT);
		assertTrue(open("statsOpen"));
		press(RIGHT_SOFT);
		assertFalse(open("statsOpen"));
		talk(2);
		press(LEFT_SOFT, LEFT_SOFT);
		assertTrue(shows(screen(), "Найди Медную", 13, 35, 0, TEXT, WINDOW));
		press(RIGHT_SOFT, RIGHT_SOFT);
	}

	@Test
	public void theTrapIndicatorShowsRedArrowsOnceTheBatteryQuestIsDone() {
		fetchTheQuestItems();
		// Six talks leave quest 3 at flag 1, and the indicator stays dark; talk(0) replays
		// nothing, and the seventh talk, with the assistant, sets flag 3 to 2 and lights the
		// arrows.
		talk(6);
		repeat(DOWN, 3);
		assertEquals(0x181818, pixel(screen(), 106, 190));
		press(UP, UP, UP);
		talk(0);
		press(RIGHT);
		assertEquals(2, flag(3));
		press(RIGHT_SOFT);
		repeat(DOWN, 3);
		int[] screen = screen();
		assertEquals(0xFF0000, pixel(screen, 106, 190));
		assertEquals(0x00FF00, pixel(screen, 106, 180));
		assertEquals(0x00FF00, pixel(screen, 98, 185));
	}

	@Test
	public void hotGroundCosts5AStepUnlessTheBootsAreCarried() {
		newGame();
		// Thirty-seven UP presses from y 6 reach 43 and take health from 50 to 35, that is three
		// hot steps at 5 each.
		repeat(UP, 37);
		assertEquals(43, playerY());
		assertEquals(35, game("health"));
		fetchTheQuestItems();
		// After the full chain the player carries 228, the reward of the thirteenth talk, and the
		// same climb from y 7 to 43 leaves health unchanged.
		talk(TALKS.length);
		assertTrue(carries(228));
		int health = game("health");
		repeat(UP, 36);
		assertEquals(43, playerY());
		assertEquals(health, game("health"));
	}

	@Test
	public void reachingTheFireBallWinsAndKey22GoesToTheMenuWithoutContinue() {
		newGame();
		// Forty UP presses reach y 45, next to 65 at (12, 46), and that wins the game.
		repeat(UP, 40);
		assertEquals(45, playerY());
		assertTrue(open("gameWon"));
		assertFalse(TitleScreen.gameLoaded);
		assertEquals(0, Zone.titleScreen.selected);
		assertTrue(shows(screen(), "Огненный Шар!", 88, 24 + lineHeight(), Graphics.HCENTER | Graphics.BASELINE,
				0x00FF00, 0x481818));
		press(RIGHT_SOFT);
		assertSame(Zone.titleScreen, current());
		// After a win, DOWN from New game goes straight to Load (2), skipping Continue.
		press(DOWN);
		assertEquals(2, Zone.titleScreen.selected);
	}
}
