package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import game.playw.hyperblocks.GameMIDlet;
import game.playw.hyperblocks.Keyboard;

/**
 * A modal box over the canvas. show and input return only when the player has answered, and
 * waitFor when a thread has ended; the caller's thread waits meanwhile. The canvas paints the
 * open box and hands it the keys. A closed box goes at the next paint that the caller asks for:
 * a paint at once would meet the menu's state while the caller is still changing it.
 */
public final class Dialog implements CommandListener {

	public static Dialog current;

	private final String text;
	private final Font font;
	private final int color;
	// 0 no button (waitFor), 1 one accept button, 2 one other button, 3 two buttons
	private final byte type;
	private final SoftKeys keys;
	private final byte[] buttons;
	private final int minLength;

	private int answer;
	private String entry;

	private Dialog(String text, Font font, int color, byte type, SoftKeys keys, byte[] buttons, int minLength) {
		this.text = text;
		this.font = font;
		this.color = color;
		this.type = type;
		this.keys = keys;
		this.buttons = buttons;
		this.minLength = minLength;
	}

	/**
	 * Returns 1 for the first button (yes, retry, open) and 2 for the second (no, cancel).
	 * buttons holds the SoftKeys icons of the two buttons. option and icon have no use here.
	 */
	public static int show(String text, Font font, int color, int option, byte type, SoftKeys keys, byte[] buttons, Image icon, Canvas canvas) {
		Dialog dialog = new Dialog(text, font, color, type, keys, buttons, 0);
		current = dialog;
		canvas.repaint();
		dialog.await();
		current = null;
		return dialog.answer;
	}

	public static void waitFor(String text, Font font, int color, Thread thread, Canvas canvas) {
		current = new Dialog(text, font, color, (byte) 0, null, null, 0);
		canvas.repaint();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
		current = null;
	}

	/**
	 * Asks for a text of minLength to maxLength characters in the phone's own text box and
	 * returns it in capitals; "" means cancel.
	 */
	public static String input(String prompt, Font font, int color, byte type, SoftKeys keys, byte[] buttons, Image icon, Canvas canvas, int minLength, int maxLength) {
		Dialog dialog = new Dialog(prompt, font, color, type, keys, buttons, minLength);
		TextBox box = new TextBox(prompt, "", maxLength, TextField.ANY);
		box.addCommand(new Command(GameMIDlet.netTexts[3], Command.OK, 1));
		box.addCommand(new Command(GameMIDlet.netTexts[4], Command.CANCEL, 1));
		box.setCommandListener(dialog);
		GameMIDlet.display.setCurrent(box);
		dialog.await();
		GameMIDlet.display.setCurrent(canvas);
		return dialog.entry;
	}

	// Until a button (show) or an entry (input) answers
	private synchronized void await() {
		while (answer == 0 && entry == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	// An entry shorter than minLength is not taken: the box stays.
	public synchronized void commandAction(Command command, Displayable box) {
		String typed = ((TextBox) box).getString();
		if (command.getCommandType() == Command.CANCEL) {
			entry = "";
		} else if (typed.length() >= minLength) {
			entry = typed.toUpperCase();
		}
		notifyAll();
	}

	// The left soft key and fire answer the left button, the right soft key the right one.
	public synchronized void press(int key) {
		boolean left = key == Keyboard.LEFT_SOFT || key == Canvas.FIRE;
		if (left && (type == 1 || type == 3)) {
			answer = 1;
		} else if (key == Keyboard.RIGHT_SOFT && type == 2) {
			answer = 1;
		} else if (key == Keyboard.RIGHT_SOFT && type == 3) {
			answer = 2;
		}
		notifyAll();
	}

	public void paint(Graphics g) {
		Screen.resetClip(g);
		char[] chars = text.toCharArray();
		short[][] lines = font.wrap(chars, 156);
		int h = lines.length * (font.height + font.spacing) + 12;
		if (type != 0) {
			h += keys.height(buttons[0]) + 4;
		}
		int y = (220 - h) >> 1;
		Screen.fillArea(g, 4, y - 1, 168, h + 2, -1);
		Screen.fillArea(g, 5, y, 166, h, color);
		font.drawLines(g, chars, lines, 5, y + 6, 166, 17, 0, lines.length);
		int bottom = y + h - 4;
		if (type == 1 || type == 3) {
			keys.draw(g, buttons[0], 9, bottom, 176, 220, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (type == 2) {
			keys.draw(g, buttons[0], 167, bottom, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
		}
		if (type == 3) {
			keys.draw(g, buttons[1], 167, bottom, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
