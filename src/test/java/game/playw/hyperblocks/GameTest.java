/*
 * Drives the running game with key presses and checks the outcome in GameMIDlet's static fields
 * and the board's cells. It covers starting a game, scoring and going up a level, saving on the
 * right soft key and continuing, a new game over a save, and a lost game. Several tests overwrite
 * the board, score or level between presses to set up a case. play waits until gameState reaches
 * 1, PLAYING.
 */
package game.playw.hyperblocks;

import static game.playw.hyperblocks.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.menu.MenuScreen;
import app.menu.NetTask;

public class GameTest {

	static Board board() {
		return GameMIDlet.board;
	}

	static void play() throws Exception {
		press(FIRE);
		waitUntil(() -> GameMIDlet.gameState == 1);
	}

	// Columns of two colours in turn: no group anywhere
	static void deadBoard() {
		for (int x = 0; x < Board.COLUMNS; x++) {
			for (int y = 0; y < Board.ROWS; y++) {
				// A cell's right and lower neighbours differ from it by one in x + y, so they
				// always hold the other colour and hasGroup finds nothing.
				board().cells[x][y] = (byte) (1 + (x + y) % 2);
			}
		}
	}

	static int colors() {
		// Gives the highest colour value on the board. deal uses the values 1 to colours, so this
		// equals the number of colours dealt when the top one appears.
		int most = 0;
		for (byte[] column : board().cells) {
			for (byte cell : column) {
				most = Math.max(most, cell);
			}
		}
		return most;
	}

	@Test
	public void playWithNoSaveStartsANewGameAtLevelZero() throws Exception {
		toMainMenu(true);
		play();
		assertEquals(0, GameMIDlet.level);
		assertEquals(0, GameMIDlet.score);
		assertEquals(1, GameMIDlet.playCount);
		assertEquals(Board.COLUMNS * Board.ROWS, board().blocks());
		assertEquals(3, colors());
	}

	@Test
	public void aGroupScoresNSquaredAndABoardClearedToUnderTenGoesUpALevel() throws Exception {
		toMainMenu(true);
		play();
		board().cells = new byte[Board.COLUMNS][Board.ROWS];
		// Colour 1 fills column 0, rows 6 to 8, and touches (1, 8), which makes a group of four.
		board().cells[0][6] = 1;
		board().cells[0][7] = 1;
		board().cells[0][8] = 1;
		board().cells[1][8] = 1;
		board().cells[1][7] = 2;
		board().cells[2][8] = 3;
		board().cells[3][8] = 2;
		board().cells[3][7] = 2;
		// The cursor starts on the lone 3, whose FIRE must score nothing.
		board().cursorX = 2;
		board().cursorY = 8;
		press(FIRE);
		assertEquals("a lone block stays", 0, GameMIDlet.score);
		press(LEFT, LEFT, FIRE);
		// The four blocks score 4 × 4 = 16. Column 0 empties, so the old columns 1 to 3 shift to
		// columns 0 to 2.
		assertEquals(16, GameMIDlet.score);
		assertEquals("the 2 fell into the gap", 2, board().cells[0][8]);
		assertEquals("the empty column closed up", 3, board().cells[1][8]);
		assertEquals(0, GameMIDlet.level);
		// The cursor is now at (2, 8), on the two 2s that were column 3; they score 4, for 20 in
		// all. Two blocks are left with no group, fewer than 10, so level 1 is dealt with four
		// colours.
		press(RIGHT, RIGHT, FIRE);
		waitUntil(() -> GameMIDlet.level == 1);
		assertEquals(20, GameMIDlet.score);
		assertEquals(4, colors());
	}

	@Test
	public void backSavesAndContinueResumesTheSameBoardScoreAndLevel() throws Exception {
		toMainMenu(true);
		play();
		GameMIDlet.score = 5;
		GameMIDlet.level = 2;
		byte[][] saved = new byte[Board.COLUMNS][];
		for (int x = 0; x < Board.COLUMNS; x++) {
			saved[x] = board().cells[x].clone();
		}
		press(RIGHT_SOFT);
		waitState(2);
		// The live board and score are overwritten, so the asserts can pass only if continuing
		// reads the saved record.
		board().deal(0);
		GameMIDlet.score = 0;
		press(FIRE);
		waitState(15);
		press(FIRE);
		waitUntil(() -> GameMIDlet.gameState == 1);
		assertArrayEquals(saved, board().cells);
		assertEquals(5, GameMIDlet.score);
		assertEquals(2, GameMIDlet.level);
	}

	@Test
	public void newGameOverASaveAsksFirstAndYesDeletesTheSave() throws Exception {
		toMainMenu(true);
		play();
		GameMIDlet.score = 9;
		press(RIGHT_SOFT);
		waitState(2);
		press(FIRE);
		waitState(15);
		press(RIGHT, FIRE);
		waitState(20);
		press(RIGHT_SOFT);
		waitState(2);
		GameMIDlet.checkSavedGame();
		assertTrue("back keeps the save", GameMIDlet.hasSavedGame);
		press(FIRE);
		waitState(15);
		press(RIGHT, FIRE);
		waitState(20);
		press(FIRE);
		waitUntil(() -> GameMIDlet.gameState == 1);
		assertEquals(0, GameMIDlet.score);
		GameMIDlet.checkSavedGame();
		assertFalse(GameMIDlet.hasSavedGame);
	}

	@Test
	public void aLostGameWithTheRankingOffOffersPlayAgainAndDeletesTheSave() throws Exception {
		toMainMenu(true);
		NetTask.rankingEnabled = false;
		play();
		press(RIGHT_SOFT);
		waitState(2);
		press(FIRE, FIRE);
		waitUntil(() -> GameMIDlet.gameState == 1);
		deadBoard();
		GameMIDlet.level = 3;
		// On the dead board FIRE removes nothing. With 72 blocks left and no group, endLevel ends
		// the game.
		press(FIRE);
		waitState(16);
		GameMIDlet.checkSavedGame();
		assertFalse(GameMIDlet.hasSavedGame);
		// the splash at its last millisecond (20000 ms, begun at a fresh one) still shows its last frame
		Field start = MenuScreen.class.getDeclaredField("stateStart");
		start.setAccessible(true);
		long now = System.currentTimeMillis();
		while (System.currentTimeMillis() == now);
		start.setLong(GameMIDlet.menu, System.currentTimeMillis() - 20000);
		GameMIDlet.menu.update(0);
		Object frame = field(GameMIDlet.menu, "splashFrame");
		start.setLong(GameMIDlet.menu, System.currentTimeMillis());
		assertEquals((byte) 0, frame);
		press(FIRE);
		waitUntil(() -> GameMIDlet.gameState == 1);
		assertEquals(0, GameMIDlet.level);
		assertEquals(0, GameMIDlet.score);
		assertEquals(2, GameMIDlet.playCount);
	}
}
