package game.playw.hyperblocks;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game's board: coloured blocks under a line with the score and the level. A group of two or
 * more touching blocks of one colour can be removed; the blocks above fall, and empty columns
 * close up to the left.
 */
public final class Board {

	public static final int COLUMNS = 8;
	public static final int ROWS = 9;
	private static final int CELL = 22;
	private static final int TOP = 22;
	private static final int[] COLORS = {0xE03030, 0x30B040, 0x3070F0, 0xF0D020, 0xB040D0};

	// cells[column][row], row 0 at the top: 0 is empty, 1 to 5 a colour
	public byte[][] cells = new byte[COLUMNS][ROWS];
	public int cursorX;
	public int cursorY;

	private final Random random = new Random();

	// Level n's board has 3 colours at level 0, one more each level, at most 5.
	void deal(int level) {
		int colors = Math.min(3 + level, COLORS.length);
		for (int x = 0; x < COLUMNS; x++) {
			for (int y = 0; y < ROWS; y++) {
				cells[x][y] = (byte) (1 + random.nextInt(colors));
			}
		}
	}

	void move(int dx, int dy) {
		cursorX = Math.max(0, Math.min(COLUMNS - 1, cursorX + dx));
		cursorY = Math.max(0, Math.min(ROWS - 1, cursorY + dy));
	}

	// Removes the cursor's group when it holds two or more blocks; returns how many went.
	int removeGroup() {
		boolean[][] group = new boolean[COLUMNS][ROWS];
		int count = fill(cursorX, cursorY, cells[cursorX][cursorY], group);
		if (count < 2) {
			return 0;
		}
		int next = 0;
		for (int x = 0; x < COLUMNS; x++) {
			byte[] column = new byte[ROWS];
			int bottom = ROWS;
			for (int y = ROWS - 1; y >= 0; y--) {
				if (!group[x][y] && cells[x][y] != 0) {
					column[--bottom] = cells[x][y];
				}
			}
			if (bottom < ROWS) {
				cells[next++] = column;
			}
		}
		while (next < COLUMNS) {
			cells[next++] = new byte[ROWS];
		}
		return count;
	}

	private int fill(int x, int y, byte color, boolean[][] group) {
		if (x < 0 || y < 0 || x >= COLUMNS || y >= ROWS || color == 0 || group[x][y] || cells[x][y] != color) {
			return 0;
		}
		group[x][y] = true;
		return 1 + fill(x - 1, y, color, group) + fill(x + 1, y, color, group)
			+ fill(x, y - 1, color, group) + fill(x, y + 1, color, group);
	}

	boolean hasGroup() {
		for (int x = 0; x < COLUMNS; x++) {
			for (int y = 0; y < ROWS; y++) {
				byte color = cells[x][y];
				if (color != 0 && (x + 1 < COLUMNS && cells[x + 1][y] == color || y + 1 < ROWS && cells[x][y + 1] == color)) {
					return true;
				}
			}
		}
		return false;
	}

	int blocks() {
		int count = 0;
		for (int x = 0; x < COLUMNS; x++) {
			for (int y = 0; y < ROWS; y++) {
				if (cells[x][y] != 0) {
					count++;
				}
			}
		}
		return count;
	}

	void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		GameMIDlet.font.drawString(g, GameMIDlet.texts[15] + " " + GameMIDlet.score, 3, 3, Graphics.TOP | Graphics.LEFT);
		GameMIDlet.font.drawString(g, GameMIDlet.texts[16] + " " + (GameMIDlet.level + 1), 173, 3, Graphics.TOP | Graphics.RIGHT);
		for (int x = 0; x < COLUMNS; x++) {
			for (int y = 0; y < ROWS; y++) {
				if (cells[x][y] != 0) {
					g.setColor(COLORS[cells[x][y] - 1]);
					g.fillRect(x * CELL + 1, TOP + y * CELL + 1, CELL - 2, CELL - 2);
				}
			}
		}
		g.setColor(0xFFFFFF);
		g.drawRect(cursorX * CELL, TOP + cursorY * CELL, CELL - 1, CELL - 1);
	}
}
