package app.menu;

import javax.microedition.lcdui.Graphics;

public final class Screen {

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 176, 220);
	}

	// Wipes the area to black
	public static void clearArea(Graphics g, int x, int y, int w, int h) {
		fillArea(g, x, y, w, h, -16777216);
	}

	// The alpha byte is ignored: MIDP fills opaque
	public static void fillArea(Graphics g, int x, int y, int w, int h, int argb) {
		g.setColor(argb);
		g.fillRect(x, y, w, h);
	}
}
