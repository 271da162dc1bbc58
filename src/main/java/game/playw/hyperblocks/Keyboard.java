package game.playw.hyperblocks;

import java.util.Vector;

/**
 * The keys pressed on the canvas, kept for the game loop: the soft keys as the phone reports them,
 * any other key as its game action.
 */
public final class Keyboard {

	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	private final Vector keys = new Vector();

	synchronized void press(int key) {
		keys.addElement(new Integer(key));
	}

	// The oldest key waiting, or 0
	synchronized int next() {
		if (keys.isEmpty()) {
			return 0;
		}
		Integer key = (Integer) keys.firstElement();
		keys.removeElementAt(0);
		return key.intValue();
	}

	public synchronized void reset() {
		keys.removeAllElements();
	}
}
