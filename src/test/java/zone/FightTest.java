package zone;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Walking into monsters: blows, misses, armor, kills, experience and level-ups. */
public class FightTest extends Phone {
	static final int BATTLE = 0x87002C, TEXT = 0xFFFFC8;
	static Random dice;

	/** Gives the game's dice and the test's own the same seed. */
	static void seed(long seed) {
		((Random) get(Zone.zoneGameCanvas, "random")).setSeed(seed);
		dice = new Random(seed);
	}

	static int roll(int min, int max) {
		return min + Math.abs(dice.nextInt()) / (Integer.MAX_VALUE / (max - min + 1));
	}

	/**
	 * The rat three times: in a new game that is saved first, in that game loaded again, and in the
	 * next new game; each time a whole rat.
	 */
	@Test
	public void bumpingTheRatTradesBlowsWithMissesAndArmorUntilItDies() {
		for (int round = 0; round < 3; round++) {
			if (round == 1)
				press('#', DOWN, FIRE);
			else
				newGame();
			if (round == 0)
				press('#', DOWN, DOWN, FIRE);
			seed(5 + round);
			int health = 50, armor = 20, rat = 10;
			while (rat > 0) {
				// Bare hands hit 0-1 at 60%; the rat bites 1-3 at 60%, and armor soaks and wears.
				int hit = roll(0, 1);
				if (roll(0, 100) > 60)
					hit = 0;
				int bite = roll(1, 3);
				if (roll(0, 100) > 60)
					bite = 0;
				if (bite > 0) {
					armor -= bite - (bite * 200 - armor) / 200;
					bite = (bite * 200 - armor) / 200;
				}
				health -= bite;
				rat -= hit;
				press(LEFT);
				assertTrue(open("battleOpen"));
				assertEquals(hit, game("playerDamage"));
				assertEquals(bite, game("monsterDamage"));
				assertEquals(health, game("health"));
				assertEquals(armor, game("armor"));
				assertEquals(rat, game("monsterHealth"));
				assertEquals(12, playerX());
				if (rat == 10 - hit) {
					press(LEFT_SOFT);
					assertTrue(open("monsterInfoOpen"));
					assertTrue(shows(screen(), "Крыса", 32, 47, 0, TEXT, BATTLE));
					press(RIGHT_SOFT);
					assertTrue(open("battleOpen"));
				}
				if (rat <= 0)
					assertTrue(shows(screen(), "Враг убит!", 13, 70 + 2 * lineHeight(), 0, TEXT, BATTLE));
				press(RIGHT_SOFT);
				assertFalse(open("battleOpen"));
			}
			assertTrue(armor < 20);
			assertEquals(0, cell("objectTiles", 11, 6));
			assertEquals(20, game("experience"));
			press(LEFT);
			assertEquals(11, playerX());
			press(RIGHT);
		}
	}

	/** Bumps the monster west of the player until its cell is empty, healing below 20. */
	static void fightWest() {
		int x = playerX() - 1;
		while (cell("objectTiles", x, 6) != 0) {
			if (game("health") < 20) {
				assertTrue(backpack()[0] == 215 || backpack()[0] == 233 || backpack()[0] == 234);
				press(RIGHT_SOFT, '3', RIGHT_SOFT);
			}
			press(LEFT);
			assertTrue(game("health") > 0);
			press(RIGHT_SOFT);
		}
		press(LEFT);
		assertEquals(x, playerX());
	}

	@Test
	public void strongerMonstersPayMoreAndAKillPastTheThresholdRaisesOneLevel() {
		newGame();
		press(DOWN);
		repeat(RIGHT, 4);
		repeat(LEFT, 4);
		press(UP);
		repeat(RIGHT, 9);
		repeat(LEFT, 9);
		press(RIGHT_SOFT);
		repeat(DOWN, 8);
		press('3');
		assertEquals(246, game("equippedWeapon"));
		seed(3);
		int[] experience = { 20, 120, 360 };
		for (int i = 0; i < 3; i++) {
			fightWest();
			assertEquals(experience[i], game("experience"));
			assertEquals(1, game("level"));
		}
		int armor = game("armor"), slot = java.util.Arrays.binarySearch(backpack(), 0, 5, 235);
		assertTrue(armor < 20);
		press(RIGHT_SOFT);
		repeat(DOWN, slot);
		press('3', RIGHT_SOFT);
		assertEquals(20, game("armor"));
		assertEquals(1, game("smallArmorCount"));
		fightWest();
		assertEquals(760, game("experience"));
		assertEquals(2, game("level"));
		assertEquals(100, game("health"));
		assertEquals(40, game("armor"));
	}
}
