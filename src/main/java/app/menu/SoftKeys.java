package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The soft-key and arrow icons, side by side in one strip of square icons: 0 accept, 1 back,
 * 2 cancel, 3 left, 4 right, 5 down, 6 up.
 */
public final class SoftKeys {

	private final Image icons;
	private final int size;

	public SoftKeys(Image icons) {
		this.icons = icons;
		this.size = icons.getHeight();
	}

	public int width(int icon) {
		return size;
	}

	public int height(int icon) {
		return size;
	}

	// w and h are the area the icon may cover; drawRegion needs no clip for it
	public void draw(Graphics g, byte icon, int x, int y, int w, int h, int anchor) {
		g.drawRegion(icons, icon * size, 0, size, size, Sprite.TRANS_NONE, x, y, anchor);
	}
}
