/*
 * Drives the title menu and a running game through the shared Phone helpers and checks the outcome
 * by reflection on game fields, by screen pixels and by the emulator's record store. saved() turns
 * the player position and every field in SAVED into one string, so a whole game state can be
 * compared with a single equals. Some tests reach into the microemu host: they hook a repaint
 * listener onto its headless display, call pause and start as the host would, or swap in a record
 * store manager that reports no free space. Menu entries are selected by index, with 0 for New
 * game, 1 for Continue, 2 for Load and 3 for Save, as the assertions show.
 */
package zone;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** New game, Continue, Save, Load and `#` between the title menu and a running game. */
public class GameMenuTest extends Phone {
	static final String[] SAVED = { "backpack", "questFlags", "level", "experience", "health", "armor",
			"smallHealCount", "healCount", "largeHealCount", "smallArmorCount", "armorCount", "equippedWeapon",
			"savedX", "savedY", "objectTiles" };

	/**
	 * Produces "x,y name=value ..." in the fixed order of SAVED, so two equal states give equal
	 * strings.
	 */
	static String saved() {
		StringBuffer state = new StringBuffer(playerX() + "," + playerY());
		for (int i = 0; i < SAVED.length; i++) {
			Object value = get(Zone.zoneGameCanvas, SAVED[i]);
			// Arrays are rendered by content, because their default toString shows only identity;
			// an int[][] is not an int[], so the second check catches the map layers.
			if (value instanceof int[])
				value = Arrays.toString((int[]) value);
			if (value instanceof int[][])
				value = Arrays.deepToString((int[][]) value);
			state.append(' ').append(SAVED[i]).append('=').append(value);
		}
		return state.toString();
	}

	@Test
	public void newGameOpensTheGameScreenWithTheIntroOverARunningGame() {
		toTitle();
		// At most seven UP presses, so the loop ends even if entry 0 is never reached.
		for (int i = 0; i < 7 && Zone.titleScreen.selected != 0; i++)
			press(UP);
		// The wait box, in one of the frames the display shows while the new game loads
		final boolean[] waitBox = new boolean[1];
		// The emulator calls this for each frame it repaints while press('5') is waiting; |= keeps
		// a match from any frame. The pixel at (117, 140) is read from the row-major frame data.
		DisplayRepaintListener frames = new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage frame) {
				waitBox[0] |= (frame.getData()[140 * frame.getWidth() + 117] & 0xFFFFFF) == 0x6E6E46;
			}
		};
		// The display component is reached through the device display's private "context" field;
		// the cast holds because the host runs headless.
		NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) get(
				DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent();
		display.addDisplayRepaintListener(frames);
		press('5');
		// Removed right away, so frames from later tests are never checked by this listener.
		display.removeDisplayRepaintListener(frames);
		assertTrue(waitBox[0]);
		assertSame(Zone.zoneGameCanvas, current());
		assertTrue(TitleScreen.gameLoaded);
		assertTrue(open("introOpen"));
		assertEquals(0x636E46, pixel(screen(), 1, 215));
		press(DOWN);
		assertEquals(1, game("textScroll"));
		// Both DOWN and '2' scroll the intro text, one step each, here from 0 to 1 and back.
		press('2');
		assertEquals(0, game("textScroll"));
		press(RIGHT_SOFT);
		assertFalse(open("introOpen"));
		assertEquals(12, playerX());
		assertEquals(6, playerY());
		assertEquals(0x607040, pixel(screen(), 88, 60));
	}

	@Test
	public void hashLeavesTheBareMapOnlyAndContinueReturnsToTheSameGame() {
		newGame();
		press(RIGHT);
		// RIGHT_SOFT opens the backpack, and '#' with it open keeps the game canvas; the second
		// RIGHT_SOFT closes it, so the next '#' reaches the title menu.
		press(RIGHT_SOFT, '#');
		assertSame(Zone.zoneGameCanvas, current());
		press(RIGHT_SOFT, '#');
		assertSame(Zone.titleScreen, current());
		assertEquals(1, Zone.titleScreen.selected);
		press(UP, DOWN);
		assertEquals(1, Zone.titleScreen.selected);
		press(FIRE);
		assertSame(Zone.zoneGameCanvas, current());
		// x 13 and two small heals are left by the RIGHT step taken before leaving, which shows
		// the same game came back and not a fresh one.
		assertEquals(13, playerX());
		assertEquals(2, game("smallHealCount"));
	}

	@Test
	public void saveWritesTheRecordStoreAndLoadRestoresThatGame() throws Exception {
		newGame();
		press(UP, LEFT, RIGHT_SOFT, DOWN, DOWN, RIGHT, DOWN, DOWN);
		press(RIGHT_SOFT, DOWN, '3');
		String before = saved();
		// The snapshot is passed as the message, so a failure prints the whole state.
		assertTrue(before, before.startsWith("13,4 ") && before.contains("questFlags=[1,")
				&& before.contains("health=30") && before.contains("equippedWeapon=243"));
		// From Continue (1), two DOWN presses reach Save (3).
		press('#', DOWN, DOWN, FIRE);
		assertSame(Zone.zoneGameCanvas, current());
		RecordStore store = RecordStore.openRecordStore("data", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(8364, store.getRecordSize(1));
		store.closeRecordStore();

		// A new game plus three steps must differ from the snapshot; otherwise the final equality
		// would prove nothing about Load.
		newGame();
		press(RIGHT, RIGHT, RIGHT);
		assertFalse(before.equals(saved()));
		// From Continue (1), one DOWN reaches Load (2).
		press('#', DOWN, FIRE);
		assertSame(Zone.zoneGameCanvas, current());
		assertEquals(before, saved());
	}

	@Test
	public void aPauseAndResumeKeepTheRunningGameOnScreen() throws Exception {
		newGame();
		ZoneGameCanvas game = Zone.zoneGameCanvas;
		MIDletAccess host = MIDletBridge.getMIDletAccess(Zone.instance);
		host.pauseApp();
		host.startApp();
		settle();
		assertSame(game, Zone.zoneGameCanvas);
		assertSame(game, current());
		assertTrue(TitleScreen.gameLoaded);
	}

	@Test
	public void saveOnAFullStoreStaysOnSaveInTheMenu() {
		newGame();
		Common host = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = host.getRecordStoreManager();
		// Every store now reports zero bytes available, so the save cannot be written; the finally
		// block puts the old manager back, because the MIDlet started once for the class still
		// needs it for later tests.
		host.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 0;
			}
		});
		try {
			press('#', DOWN, DOWN, FIRE);
			assertSame(Zone.titleScreen, current());
			assertEquals(3, Zone.titleScreen.selected);
			assertEquals(StartTest.MENU_BACKGROUND, pixel(screen(), 115, 150));
		} finally {
			host.setRecordStoreManager(stores);
		}
	}
}
