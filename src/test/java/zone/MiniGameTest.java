/*
 * Tests the hand-held game screen, whose play runs on its own timing, so the tests hold keys
 * through keyPressed and keyReleased and sleep instead of using press(). wouldHit() replays the
 * grid and shot movement on copies of the screen's fields to predict a hit, and shootUntil()
 * steers and fires by that prediction. State values appear only as numbers: 10 after opening and
 * after a round, 20 during play, 90 and 100 when a round ends.
 */
package zone;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The space-invaders game on the hand-held game (item 220). */
public class MiniGameTest extends Phone {
	static final int FIELD = 0x636E46;

	static int field(String name) {
		return ((Integer) get(Zone.gameScreen, name)).intValue();
	}

	static int[] cells() {
		return (int[]) get(Zone.gameScreen, "cells");
	}

	/** A new game, the hand-held game picked up at (17, 5) and started from the backpack. */
	static void openTheMiniGame() {
		// From (12, 6), two DOWN presses and five RIGHT presses reach (17, 4); UP then picks up
		// 220 at (17, 5), and '3' in the backpack starts it.
		newGame();
		press(DOWN, DOWN);
		repeat(RIGHT, 5);
		press(UP, RIGHT_SOFT, DOWN, '3');
		assertSame(Zone.gameScreen, current());
		assertEquals(10, Zone.gameScreen.state);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a shot fired now from x would hit a live alien, stepping the grid and shot as run does. */
	static boolean wouldHit(int shotX) {
		int gridX = field("gridX"), gridY = field("gridY"), dir = field("gridDir"), shotY = 117;
		int[] cells = cells();
		while (true) {
			gridX += dir;
			if (gridX > 36 || gridX < 2) {
				dir = gridX > 36 ? -2 : 2;
				if (gridY < 100)
					gridY++;
			}
			shotY -= 2;
			if (shotY < 8)
				return false;
			if (shotX > gridX && shotX < gridX + 96 && shotY > gridY && shotY < gridY + 24
					&& cells[(shotX - gridX) / 12 + (shotY - gridY) / 8 * 8] == 5)
				return true;
		}
	}

	/** Steers the ship with 4 and 6 and fires with 5 wherever a shot would hit, until a score is made. */
	static void shootUntil(int score, long millis) {
		long end = System.currentTimeMillis() + millis;
		int moving = 0;
		while (Zone.gameScreen.state == 20 && field("score") < score && System.currentTimeMillis() < end) {
			int x = field("playerX"), best = -1;
			// shotX 0 means no shot is in flight, and only then is '5' pressed.
			if (field("shotX") == 0 && wouldHit(x + 7))
				Zone.gameScreen.keyPressed('5');
			// Scans the even positions 0 to 118 for the nearest one from which a shot would hit.
			for (int to = 0; to <= 118; to += 2)
				if (wouldHit(to + 7) && (best < 0 || Math.abs(to - x) < Math.abs(best - x)))
					best = to;
			// Within 4 pixels of the target the ship is left still; otherwise '6' moves it right
			// and '4' moves it left.
			int key = best < 0 || Math.abs(best - x) < 4 ? 0 : best > x ? '6' : '4';
			// A key stays held while the direction holds, and the old key is released before a new
			// one is pressed.
			if (key != moving) {
				if (moving != 0)
					Zone.gameScreen.keyReleased(moving);
				if (key != 0)
					Zone.gameScreen.keyPressed(key);
				moving = key;
			}
			sleep(5);
		}
		// Releases whatever is still held, so no key stays down after the loop.
		if (moving != 0)
			Zone.gameScreen.keyReleased(moving);
	}

	/** Checks the end word in its colour, then that 22 gives the start screen, and leaves the mini game. */
	static void showsTheEndThenTheStartScreen(String word, int colour) {
		assertTrue(shows(screen(), word, 88, 72, Graphics.BASELINE | Graphics.HCENTER, colour, FIELD));
		press(RIGHT_SOFT);
		assertEquals(10, Zone.gameScreen.state);
		press(RIGHT_SOFT);
	}

	@Test
	public void itsMenuStartsPlayMovesFiresOneShotScoresByRowAndPauses() {
		openTheMiniGame();
		assertTrue(shows(screen(), "КОСМИЧЕСКОЕ", 88, 64, Graphics.BASELINE | Graphics.HCENTER, 0xFF00C8, FIELD));
		press(RIGHT_SOFT);
		assertSame(Zone.zoneGameCanvas, current());
		press('3', LEFT_SOFT);
		assertEquals(20, Zone.gameScreen.state);
		// Holding '6' for 300 ms moves the ship at least 12 pixels, and releasing it stops the
		// ship, as the unchanged x 200 ms later shows.
		Zone.gameScreen.keyPressed('6');
		sleep(300);
		Zone.gameScreen.keyReleased('6');
		int x = field("playerX");
		assertTrue(x >= 12);
		sleep(200);
		assertEquals(x, field("playerX"));
		Zone.gameScreen.keyPressed('4');
		sleep(150);
		Zone.gameScreen.keyReleased('4');
		assertTrue(field("playerX") < x);
		// UP fires from playerX + 7; '5' while that shot flies leaves shotX unchanged, so only one
		// shot exists at a time.
		press(UP);
		int shotX = field("shotX");
		assertEquals(field("playerX") + 7, shotX);
		press('5');
		assertEquals(shotX, field("shotX"));
		while (field("shotX") != 0)
			sleep(10);
		shootUntil(1, 10000);
		int hit = -1;
		int[] cells = cells();
		// The last cell below 5 is the alien just hit. Score is 100 × (3 − row), so rows 0, 1 and
		// 2 pay 300, 200 and 100, and eight columns give 4800 in all.
		for (int i = 0; i < cells.length; i++)
			if (cells[i] < 5)
				hit = i;
		assertTrue(hit >= 0);
		assertEquals(100 * (3 - hit / 8), field("score"));
		// After 300 ms the hit cell has counted down to 0.
		sleep(300);
		assertEquals(0, cells()[hit]);
		press(RIGHT_SOFT);
		assertEquals(10, Zone.gameScreen.state);
		// Starting again resets the score to 0 and refills the hit cell with 5.
		press(LEFT_SOFT);
		assertEquals(20, Zone.gameScreen.state);
		assertEquals(0, field("score"));
		assertEquals(5, cells()[hit]);
		press(RIGHT_SOFT, RIGHT_SOFT);
		assertSame(Zone.zoneGameCanvas, current());
	}

	@Test
	public void killingAllAliensWinsWithEveryRowsScore() {
		openTheMiniGame();
		press(LEFT_SOFT);
		shootUntil(4800, 100000);
		assertEquals(100, Zone.gameScreen.state);
		assertEquals(4800, field("score"));
		showsTheEndThenTheStartScreen("ВЫИГРЫШ", 0x00FF00);
	}

	@Test
	public void theGridReachingRow100Loses() {
		openTheMiniGame();
		press(LEFT_SOFT);
		// Without any shots the grid keeps descending; this waits up to 150 s for gridY to reach
		// 100 and the state to become 90.
		long end = System.currentTimeMillis() + 150000;
		while (Zone.gameScreen.state == 20 && System.currentTimeMillis() < end)
			sleep(100);
		assertEquals(90, Zone.gameScreen.state);
		assertEquals(100, field("gridY"));
		showsTheEndThenTheStartScreen("ПРОИГРЫШ", 0xFF0000);
	}
}
