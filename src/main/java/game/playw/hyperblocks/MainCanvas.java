package game.playw.hyperblocks;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.menu.Dialog;

/**
 * The full-screen canvas. Layer 0 paints the game; the menu's layers (4, and 5 for a question over
 * it) paint the menu. An open dialog is painted on top and takes the keys.
 */
public final class MainCanvas extends Canvas {

	private byte layer = 4;

	MainCanvas() {
		setFullScreenMode(true);
	}

	public void setLayer(byte layer) {
		this.layer = layer;
		repaint();
	}

	protected void paint(Graphics g) {
		if (layer == 0) {
			GameMIDlet.board.paint(g);
		} else {
			GameMIDlet.menu.paint(g);
		}
		Dialog dialog = Dialog.current;
		if (dialog != null) {
			dialog.paint(g);
		}
	}

	protected void keyPressed(int code) {
		int key = code == Keyboard.LEFT_SOFT || code == Keyboard.RIGHT_SOFT ? code : getGameAction(code);
		Dialog dialog = Dialog.current;
		if (dialog != null) {
			dialog.press(key);
		} else {
			GameMIDlet.keyboard.press(key);
		}
	}
}
