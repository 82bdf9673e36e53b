/*
 * Shows a splash picture, then a seven-item menu over a background, and sends the fire key on to
 * the shared game canvas in Zone to start, continue, load or save a game, show help, or quit.
 * paint draws whichever of the splash, menu, about page and wait box the flags select. keyPressed
 * changes those flags and selected, then repaints. gameLoaded is static and marks that a game
 * exists; until it is true, moving through the menu skips the Continue and Save items, and
 * choosing them does nothing.
 */
package zone;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Вступительная заставка игры и меню.
 */
public class TitleScreen extends GameCanvas {
	public static boolean gameLoaded;
	/**
	 * Index into menuItems of the highlighted item, from 0 to 6.
	 */
	public int selected;

	public Image backgroundImage;
	public Image splashImage, aboutImage;
	private String menuItems[] = { "Новая игра", "Продолжить", "Загрузить",
			"Сохранить", "Помощь", "О программе", "Выход" };

	/**
	 * Zone.startApp sets and clears this around the splash delay; while it is true all keys are
	 * ignored.
	 */
	public boolean showingSplash = true;
	private boolean showingAbout = false;
	private boolean showingLoading = false;

	public TitleScreen() {
		super(false);
		try {
			loadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls System.gc between image loads to free memory before each one, then puts the menu back
	 * on the first item with no game loaded.
	 */
	private void loadImages() throws Exception {
		setFullScreenMode(true);
		System.gc();
		System.gc();
		backgroundImage = Image.createImage("/zone/res/zone.png");
		System.gc();
		aboutImage = Image.createImage("/zone/res/ed.png");
		System.gc();
		splashImage = Image.createImage("/zone/res/z.png");
		System.gc();
		selected = 0;
		gameLoaded = false;
	}

	public void paint(Graphics g) {
		setFullScreenMode(true);
		if (showingSplash) {
			g.setColor(50, 50, 50);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(19, 19, 17);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			for (int i = 0; i <= 6; i++) {
				if (selected == i) {
					// The marker is the 16x16 tile at (192, 48) of the game canvas sheet, shown by
					// clipping to its screen spot and shifting the sheet back by that offset.
					g.setClip(20, 85 + i * 16, 16, 16);
					g.drawImage(Zone.zoneGameCanvas.tileSheet, 20 - 192,
							85 + i * 16 - 48, Graphics.TOP | Graphics.LEFT);
					g.setColor(200, 200, 200);
				} else {
					g.setColor(255, 255, 255);
				}
				// Restored to 176x220 so the item text is not cut down to the marker's tile.
				g.setClip(0, 0, 176, 220);
				g.drawString(menuItems[i], 44, 85 + i * 16, Graphics.TOP
						| Graphics.LEFT);
			}

			// Рисуем диалоги
			if (showingAbout) {
				int tx = 10, ty = 50;
				g.setColor(255, 255, 255);
				// The about page covers the whole menu that was just drawn.
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(aboutImage, 10, 10, Graphics.TOP | Graphics.LEFT);
				g.setColor(0, 0, 0);
				g.drawString("\"ЗОНА\" для Motorola V300.", tx, ty,
						Graphics.TOP | Graphics.LEFT);
				ty += Font.getDefaultFont().getHeight();
				g.drawString("Студия \"Sample Games\"", tx, ty,
						Graphics.TOP | Graphics.LEFT);
				ty += Font.getDefaultFont().getHeight();
				g.drawString("Автор Петров П.П.", tx, ty, Graphics.TOP
						| Graphics.LEFT);
				ty += Font.getDefaultFont().getHeight();
				g.drawString("2004г.", tx, ty, Graphics.TOP | Graphics.LEFT);
				ty += Font.getDefaultFont().getHeight();
				g.drawString("Назад", getWidth() - 4, getHeight() - 4,
						Graphics.BASELINE | Graphics.RIGHT);
			}
			if (showingLoading) {
				int boxY = 130, boxX = 58;
				// Рисуем окно ожидания
				g.setColor(110, 110, 70);
				g.fillRect(boxX, boxY, 60, 25);
				g.setColor(255, 255, 255);
				g.drawRect(boxX + 1, boxY + 1, 57, 22);
				// Пишем на нем текст
				g.drawString("ЖДИТЕ...", boxX + 31, boxY + 21, Graphics.BASELINE
						| Graphics.HCENTER);
				// The red text is drawn one pixel up and left of the white copy, which makes the
				// white copy show as a shadow.
				g.setColor(255, 0, 0);
				g.drawString("ЖДИТЕ...", boxX + 30, boxY + 20, Graphics.BASELINE
						| Graphics.HCENTER);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		if (showingSplash)
			return;
		System.err.println("Key pressed: " + keyCode);
		if (showingAbout) {
			if (keyCode == 22) {
				showingAbout = false;
				repaint();
				serviceRepaints();
			}
		} else {
			if (keyCode == getKeyCode(FIRE) || keyCode == KEY_NUM5) {
				if (selected == 0) {
					// The wait box is painted at once with serviceRepaints, so it is on screen
					// while the game start below runs in this same call.
					showingLoading = true;
					repaint();
					serviceRepaints();
					// These checks are plain ifs in sequence, so moving to 1 here and setting
					// gameLoaded also runs the Continue branch below, which sets the same screen
					// again.
					selected = 1;
					Display.getDisplay(Zone.instance).setCurrent(
							Zone.zoneGameCanvas);
					Zone.zoneGameCanvas.startNewGame();
					gameLoaded = true;
					showingLoading = false;
				}
				if (selected == 1 && gameLoaded) {
					selected = 1;
					Display.getDisplay(Zone.instance).setCurrent(
							Zone.zoneGameCanvas);
				}
				if (selected == 2) {
					showingLoading = true;
					repaint();
					serviceRepaints();
					// loadGame reports success; on false the wait box is removed and the menu
					// stays on Load.
					boolean ok = Zone.zoneGameCanvas.loadGame();
					if (ok) {
						selected = 1;
						gameLoaded = true;
						showingLoading = false;
						repaint();
						serviceRepaints();
						Display.getDisplay(Zone.instance).setCurrent(
								Zone.zoneGameCanvas);
					} else {
						showingLoading = false;
						repaint();
						serviceRepaints();
					}
				}
				if (selected == 3 && gameLoaded) {
					showingLoading = true;
					repaint();
					serviceRepaints();
					try {
						Zone.zoneGameCanvas.saveGame();
						// selected becomes 1 only if saveGame returns without an exception, and
						// that alone decides the switch to the game screen below.
						selected = 1;
					} catch (IOException ioe) {
						// On failure the menu stays on Save and only the wait box is removed.
					}
					showingLoading = false;
					repaint();
					serviceRepaints();
					if (selected == 1)
						Display.getDisplay(Zone.instance).setCurrent(
								Zone.zoneGameCanvas);
				}
				if (selected == 4) {
					Zone.zoneGameCanvas.showHelp();
					Display.getDisplay(Zone.instance).setCurrent(
							Zone.zoneGameCanvas);
				}
				if (selected == 5)
					showingAbout = true;
				if (selected == 6)
					Zone.quit();
			}
			if (keyCode == getKeyCode(UP) || keyCode == KEY_NUM2) {
				// With no game loaded, moving up from Load goes to 1 and is skipped to 0; from 0
				// it goes to -1 and wraps to 6.
				selected--;
				if ((selected == 1 || selected == 3) && !gameLoaded)
					selected--; // пропускаем этот пункт, если он не активен
				if (selected < 0)
					selected = 6;
			}
			if (keyCode == getKeyCode(DOWN) || keyCode == KEY_NUM8) {
				// With no game loaded, moving down from New game goes to 1 and is skipped to 2;
				// from 6 it wraps to 0.
				selected++;
				if ((selected == 1 || selected == 3) && !gameLoaded)
					selected++; // пропускаем этот пункт, если он не активен
				if (selected > 6)
					selected = 0;
			}
			repaint();
			serviceRepaints();
		}
	}
}
