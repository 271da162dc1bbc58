/*
 * Starts the game: reads the stored language and player code, loads the texts, images, fonts and
 * music, and copies the JAD attributes into NetTask. It then starts one thread whose loop takes at
 * most one queued key every 40 ms. While gameState is PLAYING the key goes to the board; otherwise
 * it goes to the menu together with the elapsed time. The menu hands control back through
 * changeScreen and nextScreen, which leaveMenu turns into a new, loaded or continued game. The
 * settings and a saved game each live in a record store of one record, written and read field by
 * field in a fixed order.
 */
package game.playw.hyperblocks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import app.menu.Font;
import app.menu.MenuScreen;
import app.menu.NetTask;
import app.menu.SoftKeys;

/**
 * The MIDlet: loads the texts, art and sounds, then runs the loop that feeds the keys and the time
 * to the menu or to the game and paints the canvas.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

	// The player's language and code, kept between starts
	private static final String SETTINGS = "settings";
	/**
	 * Holds level, score, playCount and then the board column by column, 4 + 8 + 4 + 8 × 9 = 88
	 * bytes in all.
	 */
	private static final String SAVED_GAME = "savedhyperblocks";

	// gameState: no game on, a game on the board, a new game asked for by the menu
	private static final int STOPPED = 0;
	private static final int PLAYING = 1;
	private static final int NEW_GAME = 3;

	public static Image logoImage;
	public static Image splashImage;
	public static Image titleImage;
	public static Image subtitleImage;
	public static Image backgroundImage;
	public static Image[] adFrames;
	public static SpriteSet heroSprites;
	public static SpriteSet creditIcons;

	public static Font font;
	public static Font rankFont;
	public static Font scoreFont;
	public static SoftKeys softKeys;
	public static Player music;
	public static Keyboard keyboard;
	public static Display display;

	// In the order ENGLISH, FRANCAIS, DEUTSCH, ITALIANO, ESPANOL
	public static final String[] textFiles = {"/lang/en.txt", "/lang/fr.txt", "/lang/de.txt", "/lang/it.txt", "/lang/es.txt"};
	public static final String[] netTextFiles = {"/lang/en_net.txt", "/lang/fr_net.txt", "/lang/de_net.txt", "/lang/it_net.txt", "/lang/es_net.txt"};
	public static String[] texts;
	public static String[] netTexts;
	public static byte language;

	public static String version;
	public static boolean introShown;
	public static StringBuffer userName = new StringBuffer();

	public static int gameState;
	public static int level;
	public static long score;
	public static int playCount;
	public static boolean hasSavedGame;

	static MenuScreen menu;
	static Board board;
	private static MainCanvas canvas;

	private boolean running;

	protected void startApp() throws MIDletStateChangeException {
		// A second startApp, for example after pauseApp, keeps everything loaded and the loop
		// already running.
		if (running) {
			return;
		}
		try {
			language = 0;
			userName = new StringBuffer();
			// The record holds the language byte and then the code as writeUTF, in saveSettings'
			// order. Without a record, language 0 and an empty code stand. The stored byte indexes
			// textFiles, so it must stay within 0 to 4.
			DataInputStream settings = readRecord(SETTINGS);
			if (settings != null) {
				language = settings.readByte();
				userName.append(settings.readUTF());
			}
			texts = loadTexts(textFiles[language]);
			netTexts = loadTexts(netTextFiles[language]);

			logoImage = Image.createImage("/img/logo.png");
			splashImage = Image.createImage("/img/splash.png");
			titleImage = Image.createImage("/img/title.png");
			subtitleImage = Image.createImage("/img/subtitle.png");
			backgroundImage = Image.createImage("/img/background.png");
			adFrames = new Image[] {Image.createImage("/img/ad.png")};
			// Each number is an animation's last frame: animation 0 uses frames 0 to 2, animation
			// 1 frames 3 to 5, and animation 3 frames 9 and 10. In creditIcons every animation has
			// two frames, 0 and 1, then 2 and 3, and so on.
			heroSprites = new SpriteSet(Image.createImage("/img/heroes.png"), new byte[] {2, 5, 8, 10, 13, 16, 19, 21, 24, 26});
			creditIcons = new SpriteSet(Image.createImage("/img/credits.png"), new byte[] {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25});
			softKeys = new SoftKeys(Image.createImage("/img/softkeys.png"));
		} catch (IOException e) {
			// A missing resource or an unreadable settings record stops the start.
			throw new MIDletStateChangeException(e.toString());
		}
		font = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM, 2, 0xFFFFFF);
		rankFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL, 6, 0xFFFFFF);
		scoreFont = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, 2, 0xFFE040);
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
		} catch (Exception e) {
			// No sound device: the game plays silent.
			music = null;
		}

		version = getAppProperty("MIDlet-Version");
		// getAppProperty gives null for a missing attribute, so only the exact value "true" turns
		// a menu entry on.
		NetTask.rankingEnabled = "true".equals(getAppProperty("Ranking-Enabled"));
		NetTask.updateEnabled = "true".equals(getAppProperty("Update-Enabled"));
		NetTask.updateInfo = getAppProperty("Update-Info");
		NetTask.urls = new String[] {getAppProperty("Ranking-URL"), getAppProperty("Update-URL")};

		keyboard = new Keyboard();
		board = new Board();
		gameState = STOPPED;
		menu = new MenuScreen(this);
		canvas = new MainCanvas();
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		menu.setState((byte) 1);
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void run() {
		// last starts at now, so the first menu update gets about 0 ms.
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// At most one key is taken per tick. The 0 returned for an empty queue matches no case
			// in either switch.
			int key = keyboard.next();
			if (gameState == PLAYING) {
				playKey(key);
			} else {
				menuKey(key);
				menu.update(now - last);
				if (menu.changeScreen) {
					leaveMenu();
				}
			}
			// last moves on during play too, so a menu returned to after a game gets one tick's
			// time and not the game's whole length.
			last = now;
			canvas.repaint();
			// serviceRepaints blocks until paint has run, so the next tick does not change the
			// board or the menu while it is being drawn.
			canvas.serviceRepaints();
			try {
				// With a 40 ms sleep the loop runs at most 25 ticks a second, and fewer when a
				// tick itself takes time.
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	private static void menuKey(int key) {
		switch (key) {
			case Keyboard.LEFT_SOFT:
			case Canvas.FIRE:
				menu.activate();
				break;
			case Keyboard.RIGHT_SOFT:
				menu.back();
				break;
			case Canvas.LEFT:
				menu.selectPrevious();
				break;
			case Canvas.RIGHT:
				menu.selectNext();
				break;
			case Canvas.UP:
				menu.scrollUp();
				break;
			case Canvas.DOWN:
				menu.scrollDown();
				break;
		}
	}

	// The menu hands over: nextScreen 1 ends the MIDlet, 0 starts or continues a game.
	private void leaveMenu() {
		// Cleared first, so each request from the menu is handled only once.
		menu.changeScreen = false;
		if (menu.nextScreen == 1) {
			running = false;
			notifyDestroyed();
			return;
		}
		// NEW_GAME deals level 0, STOPPED restores the saved record, and PLAYING keeps the board
		// as it is.
		if (gameState == NEW_GAME) {
			newGame();
		} else if (gameState != PLAYING) {
			loadGame();
		}
		// Layer 0 makes the canvas paint the board instead of the menu.
		canvas.setLayer((byte) 0);
	}

	private static void playKey(int key) {
		switch (key) {
			case Canvas.LEFT:
				board.move(-1, 0);
				break;
			case Canvas.RIGHT:
				board.move(1, 0);
				break;
			case Canvas.UP:
				board.move(0, -1);
				break;
			case Canvas.DOWN:
				board.move(0, 1);
				break;
			case Canvas.FIRE:
				int removed = board.removeGroup();
				// A group of n blocks scores n × n, so 4 blocks give 16. A lone block removes
				// nothing and scores 0.
				score += removed * removed;
				// This check runs after every FIRE, including one that removed nothing.
				if (!board.hasGroup()) {
					endLevel();
				}
				break;
			case Keyboard.RIGHT_SOFT:
				// Saved before leaving, so a later continue can restore this board through
				// loadGame.
				saveGame();
				gameState = STOPPED;
				menu.setState((byte) 2);
				canvas.setLayer((byte) 4);
				break;
		}
	}

	// With no group left, fewer than 10 blocks win the level; more end the game.
	private static void endLevel() {
		if (board.blocks() < 10) {
			// Score and playCount carry over, and the next board gets one more colour, up to five.
			prepareLevel(level + 1);
			return;
		}
		// Once the game is lost, it can no longer be continued.
		deleteRecord(SAVED_GAME);
		gameState = STOPPED;
		// The board stays on the canvas until the menu's state is set up: state 17 has no items to
		// paint while its boxes are open.
		if (NetTask.rankingEnabled) {
			prepareNetwork();
			menu.setState((byte) 17);
		} else {
			menu.setState((byte) 16);
		}
		canvas.setLayer((byte) 4);
	}

	public static void prepareLevel(int n) {
		level = n;
		board.deal(n);
	}

	// A new run on the dealt board
	public static void startGame() {
		// Only this method resets the score, so prepareLevel on its own keeps the score across
		// levels.
		score = 0;
		gameState = PLAYING;
	}

	public static void newGame() {
		playCount = 1;
		prepareLevel(0);
		startGame();
	}

	// The menu's ranking lists start empty, so a failed fetch leaves no earlier list behind.
	public static void prepareNetwork() {
		menu.pages = null;
		menu.extraCount = 0;
	}

	public static MainCanvas getCanvas() {
		return canvas;
	}

	// Lines of UTF-8 text; the two characters \n in a line stand for a line break.
	public static String[] loadTexts(String name) {
		try {
			InputStream in = GameMIDlet.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end of the resource, which ends the copy.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < all.length(); i++) {
				char c = all.charAt(i);
				// A line is kept only when a '\n' ends it, so text after the file's last newline
				// is dropped: "A\nB" gives just ["A"].
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
					line.append('\n');
					i++;
				} else if (c != '\r') {
					line.append(c);
				}
			}
			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		} catch (IOException e) {
			return null;
		}
	}

	// Keeps the language chosen
	public static void applyLanguage() {
		saveSettings();
	}

	public static boolean hasLanguage() {
		// Any settings record counts, because every record saveSettings writes holds a language.
		return readRecord(SETTINGS) != null;
	}

	public static void saveUser() {
		saveSettings();
	}

	/**
	 * The whole record is rewritten each time, with both the language and the current code.
	 */
	private static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(language);
			out.writeUTF(userName.toString());
			writeRecord(SETTINGS, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	public static void checkSavedGame() {
		hasSavedGame = readRecord(SAVED_GAME) != null;
	}

	private static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeLong(score);
			out.writeInt(playCount);
			for (int x = 0; x < Board.COLUMNS; x++) {
				// Each column writes its ROWS bytes, top row first. loadGame reads them back in
				// the same order, right after the three numbers.
				out.write(board.cells[x]);
			}
			writeRecord(SAVED_GAME, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	private static void loadGame() {
		try {
			DataInputStream in = readRecord(SAVED_GAME);
			level = in.readInt();
			score = in.readLong();
			playCount = in.readInt();
			for (int x = 0; x < Board.COLUMNS; x++) {
				in.readFully(board.cells[x]);
			}
			// gameState becomes PLAYING only after the whole record has been read without an
			// IOException.
			gameState = PLAYING;
		} catch (IOException e) {
		}
	}

	// A record store of one record
	private static void writeRecord(String name, byte[] data) {
		// Deleting the store first means the new record is the first one in a fresh store and gets
		// id 1, the id readRecord asks for.
		deleteRecord(name);
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// null when the record store does not exist
	private static DataInputStream readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteRecord(String name) {
		try {
			// A store that does not exist is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
