/*
 * Runs a small alien-shooting minigame on a full-screen canvas. startGame shows the menu and
 * starts a thread whose run loop, only while state is 20, moves the ship, the alien block and the
 * single shot, resolves hits, checks for a win or loss and repaints. The loop thread, the key
 * handlers and paint all share these fields: the handlers change state, moveDir and the shot, and
 * paint draws whatever state currently holds. cells keeps 24 aliens in three rows of eight, where
 * 5 is alive, 4 down to 1 are explosion steps and 0 is gone. The loop ends after the pause in
 * which state drops to 0 or below.
 */
package zone;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * На этом объекте будет происходить игра.
 */
public class GameScreen extends GameCanvas implements Runnable {
	public Thread thread;
	/**
	 * The loop thread reads this and the key handlers set it; the run loop exits after its next
	 * pause once the value is 0 or less.
	 */
	public int state = 0; // 0 : игра остановлена
												// 10 : отображается меню
												// 20 : игра
												// 90 : проигрыш
												// 100 : выигрыш

	// X и Y координаты элементов игрового процесса
	private int playerX;
	private int shotX;
	private int shotY;
	/**
	 * Ship step per tick, either -4, 0 or 4; a key press sets it and releasing a direction key
	 * clears it.
	 */
	private int moveDir;
	/**
	 * gridX and gridY are the top-left corner of the alien block in field coordinates; gridDir is
	 * its horizontal step per tick.
	 */
	private int gridX, gridY, gridDir;

	// Остальные переменные и константы
	final int fieldWidth = 132;
	final int fieldHeight = 132;
	final int playerWidth = 14;
	/**
	 * The index is column + row * 8, so cells 0-7 are the top row, 8-15 the middle row and 16-23
	 * the bottom row.
	 */
	private int cells[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	/**
	 * One sheet holds the ship and all alien frames; paint clips it so that only one piece shows
	 * at a time.
	 */
	private Image sprites;

	private int sleepTime;
	private int column, row;
	private int frame;
	private int score;

	public GameScreen() {
		super(false);
		setFullScreenMode(true);
		try {
			sprites = Image.createImage("/zone/res/game.png");
		} catch (IOException ioe) {
		}
		System.gc();
	}

	public void run() {
		long startTime;
		try {
			while (true) {
				startTime = System.currentTimeMillis();

				if (state == 20) {
					// Двигаем корабль
					playerX += moveDir;
					// Keeps the 14-pixel ship inside the 132-pixel field, so its left edge never
					// passes x 118.
					if (playerX > fieldWidth - playerWidth)
						playerX = fieldWidth - playerWidth;
					if (playerX < 3)
						playerX = 0;
					// Двигаем сетку с инопланетянами
					gridX += gridDir;
					// The 96-pixel-wide block bounces between x 2 and x 36 and drops one pixel at
					// each turn; from its start at y 20 it needs 80 turns to reach 100.
					if (gridX > 36) {
						gridDir = -2;
						if (gridY < 100)
							gridY++;
					}
					if (gridX < 2) {
						gridDir = 2;
						if (gridY < 100)
							gridY++;
					}
					// Двигаем пулю
					if (shotX != 0)
						shotY -= 2;
					// A shot that climbs above y 8 is cleared; shotX 0 means no shot is in flight.
					if (shotY < 8) {
						shotX = 0;
						shotY = 0;
					}
					// Проверка столкновений с пулей
					if ((shotX > gridX) && (shotX < (gridX + 96))
							&& (shotY > gridY) && (shotY < (gridY + 24))) {
						// With shotX strictly inside the 96-pixel block, column is 0..7, and with
						// shotY inside its 24-pixel height, row is 0..2; for example shotX 50 with
						// gridX 10 gives column 3.
						column = (shotX - gridX) / 12;
						row = (shotY - gridY) / 8;
						if (cells[column + row * 8] == 5) {
							cells[column + row * 8] = 4;
							shotY = 0;
							shotX = 0;
							// Upper rows pay more: row 0 scores 300, row 1 scores 200 and row 2
							// scores 100.
							score += 100 * (3 - row);
						}
					}
					// Проверка проигрыша или выигрыша
					int aliveCount = 0;
					for (int i = 0; i < cells.length; i++) {
						if (cells[i] == 5)
							aliveCount++;
						// A cell hit this tick drops from 4 to 3 at once, so its explosion shows
						// as frames 3, 2 and 1 before the cell is empty.
						if (cells[i] < 5 && cells[i] > 0)
							cells[i]--; // анимируем взрывы
					}
					// The win check comes first, so shooting the last alien on the tick the block
					// lands still counts as a win.
					if (aliveCount == 0)
						state = 100;
					else if (gridY == 100)
						state = 90;

					// Перерисовка экрана
					repaint();
					serviceRepaints();
				}

				// Пауза...
				sleepTime = (int) (50 - (System.currentTimeMillis() - startTime));
				if (sleepTime > 20)
					Thread.sleep(sleepTime);
				else
					Thread.sleep(20);
				if (state <= 0)
					break;
			}
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Paints the menu first, then resets and starts a new loop thread; the loop idles until
	 * keyPressed switches state to 20.
	 */
	public void startGame() {
		state = 10;
		repaint();
		serviceRepaints();
		resetGame();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Sets every cell to 5 and places the block at (4, 20), moving right by 1 until its first
	 * bounce; playerX and moveDir keep their old values.
	 */
	private void resetGame() {
		gridDir = 1;
		for (int i = 0; i < cells.length; i++)
			cells[i] = 5;
		gridX = 4;
		gridY = 20;
		shotY = 0;
		shotX = 0;
		score = 0;
	}

	// Само рисование
	public void paint(Graphics g) {
		setFullScreenMode(true);

		final int fieldX = 18, fieldY = 40;
		final int textX = fieldX + 70, textY = fieldY + 24;
		int textDy = g.getFont().getHeight();

		// Сбрасываем область отсечения
		g.setClip(0, 0, getWidth(), getHeight());

		// Рисуем игровое поле...
		g.setColor(0, 0, 70);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(99, 110, 70);

		if (state == 20)
			g.setColor(100, 100, 150);
		g.fillRect(fieldX, fieldY, 140, 140);
		g.setColor(255, 255, 200);
		g.drawRect(fieldX + 2, fieldY + 2, 135, 135);

		if (state == 10) {
			// Меню игры...
			g.setColor(255, 0, 200);
			g.drawString("КОСМИЧЕСКОЕ", textX, textY, Graphics.BASELINE
					| Graphics.HCENTER);
			g.drawString("ВТОРЖЕНИЕ", textX, textY + textDy, Graphics.BASELINE
					| Graphics.HCENTER);
			g.setColor(255, 255, 200);
			g.drawString("Управление:", textX, textY + 5 + (textDy << 1),
					Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("Влево:(4),Вправо:(6)", textX, textY + 5
					+ (textDy << 1) + textDy, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("Огонь:(5)", textX, textY + 5 + (textDy << 1)
					+ (textDy << 1), Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("Старт", fieldX + 5, fieldY + 137, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		if (state == 100) {
			g.setColor(0, 255, 0);
			g.drawString("ВЫИГРЫШ", textX, textY + 8, Graphics.BASELINE
					| Graphics.HCENTER);
			g.drawString("Счет:" + score, textX, textY + 8 + 8 + textDy,
					Graphics.BASELINE | Graphics.HCENTER);
		}
		if (state == 90) {
			g.setColor(255, 0, 0);
			g.drawString("ПРОИГРЫШ", textX, textY + 8, Graphics.BASELINE
					| Graphics.HCENTER);
			g.drawString("Счет:" + score, textX, textY + 8 + 8 + textDy,
					Graphics.BASELINE | Graphics.HCENTER);
		}
		if (state == 100 || state == 90 || state == 10) {
			g.setColor(255, 255, 200);
			g.drawString("Назад", fieldX + 135, fieldY + 137, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
		if (state == 20) {
			// Основные элементы игры...
			// Рисуем корабль игрока и пули...
			int insetX = 4, insetY = 4;
			g.setColor(255, 255, 0);
			if (shotX != 0) {
				g.drawLine(fieldX + insetX + shotX, fieldY + insetY + shotY,
						fieldX + insetX + shotX, fieldY + insetY + shotY + 5);
				g.drawLine(fieldX + insetX + shotX - 1, fieldY + insetY + shotY,
						fieldX + insetX + shotX - 1, fieldY + insetY + shotY + 5);
			}
			// The ship is the 14x8 piece 72 pixels into the sheet: the clip shows only that
			// window, and the image is shifted left by 72.
			g.setClip(fieldX + insetX + playerX, fieldY + insetY + fieldHeight
					- 10, playerWidth, 8);
			g.drawImage(sprites, fieldX + insetX + playerX - 72, fieldY + insetY
					+ fieldHeight - 10, Graphics.TOP | Graphics.LEFT);

			// Рисуем сетку с инопланетянами...
			for (int i = 0; i <= 7; i++) {
				// 1ый ряд
				if (cells[i] > 0) {
					// Rows use sheet columns 0, 12 and 24 for living aliens and columns 36, 48 and
					// 60 for explosion values 3, 2 and 1; the sheet is shifted left by frame so
					// that the 12x8 clip shows that piece.
					frame = 0;
					if (cells[i] == 3)
						frame = 36;
					else if (cells[i] == 2)
						frame = 48;
					else if (cells[i] == 1)
						frame = 60;
					g.setClip(fieldX + insetX + gridX + i * 12, fieldY + insetY
							+ gridY, 12, 8);
					g.drawImage(sprites,
							fieldX + insetX + gridX + i * 12 - frame, fieldY + insetY
									+ gridY, Graphics.TOP | Graphics.LEFT);
				}
				// 2ой ряд
				if (cells[i + 8] > 0) {
					frame = 12;
					if (cells[i + 8] == 3)
						frame = 36;
					else if (cells[i + 8] == 2)
						frame = 48;
					else if (cells[i + 8] == 1)
						frame = 60;
					g.setClip(fieldX + insetX + gridX + i * 12, fieldY + insetY
							+ gridY + 8, 12, 8);
					g.drawImage(sprites, fieldX + insetX + gridX + i * 12 - frame,
							fieldY + insetY + gridY + 8, Graphics.TOP
									| Graphics.LEFT);
				}
				// 3ий ряд
				if (cells[i + 16] > 0) {
					frame = 24;
					if (cells[i + 16] == 3)
						frame = 36;
					else if (cells[i + 16] == 2)
						frame = 48;
					else if (cells[i + 16] == 1)
						frame = 60;
					g.setClip(fieldX + insetX + gridX + i * 12, fieldY + insetY
							+ gridY + 16, 12, 8);
					g.drawImage(sprites, fieldX + insetX + gridX + i * 12 - frame,
							fieldY + insetY + gridY + 16, Graphics.TOP
									| Graphics.LEFT);
				}
			}

			// The clip is restored here so the score text is not cut down to the last alien cell.
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 0);
			g.drawString("Счет:" + score, fieldX + insetX, fieldY + insetY,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		// Обрабатываем нажатия кнопок
		if (state == 10) {
			// Key code 22 leaves for the main game canvas; setting state to 0 lets the loop thread
			// end after its current pause.
			if (keyCode == 22) {
				// Возврат в главное меню
				state = 0;
				thread = null;
				System.gc();
				Display.getDisplay(Zone.instance).setCurrent(Zone.zoneGameCanvas);
			}
			// Key 21 always starts from a fresh resetGame, so a round left with key 22 is
			// restarted, not resumed.
			if (keyCode == 21) {
				// Старт игры
				state = 20;
				resetGame();
			}
			repaint();
			serviceRepaints();
		} else if (state == 90 || state == 100) {
			if (keyCode == 22)
				state = 10;
			repaint();
			serviceRepaints();
		} else if (state == 20) {
			if (keyCode == 22) {
				// Пауза, возврат в меню
				state = 10;
				repaint();
				serviceRepaints();
			}
			// Both the mapped game keys and the number keys move the ship or fire.
			if (keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4)
				moveDir = -4;
			if (keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6)
				moveDir = 4;
			if (keyCode == getKeyCode(UP) || keyCode == KEY_NUM5) {
				// Only one shot can fly at a time; it starts at the ship's centre, 7 pixels in, at
				// y 117, just above the ship.
				if (shotX == 0) {
					shotX = playerX + 7;
					shotY = fieldHeight - 15;
				}
			}
		}
	}

	protected void keyReleased(int keyCode) {
		// Releasing any direction key stops the ship, even if the other direction is still held.
		if (keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4
				|| keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6)
			moveDir = 0;
	}
}
