package zone;

import static org.junit.Assert.*;

import org.junit.Test;

/** New game, Continue, Save, Load and `#` between the title menu and a running game. */
public class GameMenuTest extends Phone {
	@Test
	public void newGameOpensTheGameScreenWithTheIntroOverARunningGame() {
		if (current() == Zone.menuScreen)
			press('#');
		for (int i = 0; i < 7 && Zone.titleScreen.selected != 0; i++)
			press(UP);
		press('5');
		assertSame(Zone.menuScreen, current());
		assertTrue(TitleScreen.gameLoaded);
		assertTrue(open("introOpen"));
		assertEquals(0x636E46, pixel(screen(), 1, 215));
		press(DOWN);
		assertEquals(1, game("textScroll"));
		press('2');
		assertEquals(0, game("textScroll"));
		press(RIGHT_SOFT);
		assertFalse(open("introOpen"));
		assertEquals(12, playerX());
		assertEquals(6, playerY());
		assertEquals(0x607040, pixel(screen(), 88, 60));
	}
}
