/*
 * Plays the ranking flows against the HTTP server in stubs/RankingServer.java, which each test
 * launches on port 18090 and stops afterwards, so every test starts with no players. register
 * posts other players' scores straight to that server, and onMainMenuAs points the game at it with
 * a chosen stored code. loseGame ends a game with a set score, and list waits until the menu shows
 * rows. The tests answer the game's dialogs and text box through Phone, and check the rows, the
 * stored name and the states reached.
 */
package game.playw.hyperblocks;

import static game.playw.hyperblocks.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.menu.Dialog;
import app.menu.MenuScreen.RankEntry;
import app.menu.NetTask;

/** The ranking jobs against the ranking stand-in in stubs/, started afresh for each test. */
public class RankingTest {

	static final String URL = "http://localhost:18090/ranking";

	private Process server;

	@Before
	public void startServer() throws Exception {
		// Runs the single source file directly with the port as its argument; its output is
		// discarded.
		server = new ProcessBuilder("java", "stubs/RankingServer.java", "18090").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The process starts before it listens, so the tests wait until a socket connects.
		waitUntil(() -> {
			try (Socket socket = new Socket("localhost", 18090)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@After
	public void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to end frees the port for the next test's server.
		server.waitFor();
	}

	/** Another player's score, sent as the game sends it; returns the code handed out. */
	static String register(long score) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
		connection.setDoOutput(true);
		try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
			// Type 0 posts a score; the empty code makes the server create a new player with this
			// score and level 1.
			out.writeByte(0);
			out.writeUTF("");
			out.write(new byte[] {1, 1, 3});
			out.writeLong(score);
			out.writeLong(1);
			out.writeByte(10);
		}
		DataInputStream in = new DataInputStream(connection.getInputStream());
		// Status 4 carries the new player's six-letter code.
		assertEquals(4, in.readByte());
		return in.readUTF();
	}

	static void onMainMenuAs(String code) throws Exception {
		toMainMenu(true);
		// Set after the start so that the game's ranking requests reach the local server; the code
		// is appended to the name a clean start leaves empty.
		NetTask.urls[0] = URL;
		GameMIDlet.userName.append(code);
	}

	static void loseGame(long score) throws Exception {
		press(FIRE);
		// Waits for a running game, then sets a dead board, the score and the level before the
		// FIRE that ends the game.
		waitUntil(() -> GameMIDlet.gameState == 1);
		GameTest.deadBoard();
		GameMIDlet.score = score;
		GameMIDlet.level = 1;
		press(FIRE);
	}

	static RankEntry[] list() throws Exception {
		// Waits for a list state (18 or above) with no dialog open and the rows loaded.
		waitUntil(() -> GameMIDlet.menu.state >= 18 && Dialog.current == null && GameMIDlet.menu.pages != null);
		return GameMIDlet.menu.pages;
	}

	@Test
	public void aNewPlayerWhoTakesPartSeesTheBestScoresWithoutSendingAScore() throws Exception {
		register(50);
		register(40);
		register(30);
		register(20);
		onMainMenuAs("");
		// Two rights select the ranking entry, and FIRE there asks whether to take part.
		press(RIGHT, RIGHT, FIRE);
		waitState(6);
		press(FIRE);
		assertEquals(GameMIDlet.netTexts[2], dialog());
		answer(LEFT_SOFT);
		RankEntry[] rows = list();
		// With no stored code, the game only asks for the list, so the server still holds exactly
		// the four registered players.
		assertEquals("viewing sends no score", 4, rows.length);
		assertEquals(20, rows[3].score);
		assertEquals("", GameMIDlet.userName.toString());
		press(DOWN, DOWN, UP);
		// Two downs and one up leave the list one step, 10 pixels, down.
		assertEquals(-10, field(GameMIDlet.menu, "listScrollY"));
		press(RIGHT_SOFT);
		waitState(2);
	}

	@Test
	public void myPositionBeyondTheListEndsWithThePlayersRowAndPosition() throws Exception {
		// Eleven better players push the player with score 5 to position 12, past the ten rows.
		for (int i = 0; i < 11; i++) {
			register(100 + i);
		}
		String code = register(5);
		onMainMenuAs(code);
		press(RIGHT, RIGHT, FIRE);
		waitState(6);
		// The second entry asks for the list with the player's own row, which the server puts in
		// place of the tenth row.
		press(RIGHT, FIRE);
		RankEntry[] rows = list();
		assertEquals(10, rows.length);
		assertEquals(110, rows[0].score);
		assertEquals(code, rows[9].name);
		assertEquals(12, rows[9].index);
		assertEquals(1, GameMIDlet.menu.extraCount);
	}

	@Test
	public void aGameEndingWithTheRankingOnShowsItsQuestionSendsScoreAndLevelThenShowsTheBestScores() throws Exception {
		register(10);
		register(20);
		onMainMenuAs("");
		loseGame(77);
		assertEquals(GameMIDlet.netTexts[2], dialog());
		// the canvas as the phone paints it while the question is open: the box's white edge at x 4
		Image screen = Image.createImage(176, 220);
		GameMIDlet.getCanvas().paint(screen.getGraphics());
		int[] edge = new int[2];
		screen.getRGB(edge, 0, 2, 4, 110, 2, 1);
		assertEquals(0xFFFFFF, edge[0] & 0xFFFFFF);
		assertEquals(0x0F325A, edge[1] & 0xFFFFFF);
		answer(LEFT_SOFT);
		// The dialog shows netTexts[13], one separator character, and then the new code.
		String code = dialog().substring(GameMIDlet.netTexts[13].length() + 1);
		answer(LEFT_SOFT);
		RankEntry[] rows = list();
		assertEquals(18, GameMIDlet.menu.state);
		assertEquals(code, rows[0].name);
		assertEquals(77, rows[0].score);
		assertEquals(2, rows[0].level);
	}

	@Test
	public void aKnownCodeEnteredForAnUnknownStoredOneIsTakenAndStored() throws Exception {
		String code = register(10);
		onMainMenuAs("NOBODY");
		// The server does not know NOBODY and answers status 2, which the game shows as
		// netTexts[10].
		loseGame(5);
		assertEquals(GameMIDlet.netTexts[10], dialog());
		answer(LEFT_SOFT);
		// Lower case still matches, because the server compares codes ignoring case; the stored
		// name then equals the code as it was issued.
		type(code.toLowerCase());
		list();
		assertEquals(code, GameMIDlet.userName.toString());
		// The name still holds after a restart without cleaning, so it was written to the record
		// store.
		start(false);
		assertEquals(code, GameMIDlet.userName.toString());
	}

	@Test
	public void aWrongOrEmptyCodeReturnsToTheMenu() throws Exception {
		onMainMenuAs("NOBODY");
		loseGame(5);
		dialog();
		answer(LEFT_SOFT);
		// The server answers status 5 for an unknown code, which the game shows as netTexts[12].
		type("WRONG1");
		assertEquals(GameMIDlet.netTexts[12], dialog());
		answer(LEFT_SOFT);
		waitState(2);
		loseGame(5);
		dialog();
		answer(LEFT_SOFT);
		// Cancelling the box also returns to the menu and keeps the stored name.
		type(null);
		waitState(2);
		assertEquals("NOBODY", GameMIDlet.userName.toString());
	}

	@Test
	public void withTheServerStoppedTheErrorAsksToRetryAndCancelReturnsToTheMenu() throws Exception {
		onMainMenuAs(register(10));
		// Stopped after registering, so the stored code is valid but every request now fails.
		stopServer();
		press(RIGHT, RIGHT, FIRE);
		waitState(6);
		press(FIRE);
		assertEquals(GameMIDlet.netTexts[7] + ". " + GameMIDlet.netTexts[14], dialog());
		Dialog first = Dialog.current;
		answer(LEFT_SOFT);
		dialog();
		// Retry opens a new dialog object rather than keeping the first.
		assertNotSame("retry asks again", first, Dialog.current);
		answer(RIGHT_SOFT);
		waitState(2);
	}
}
