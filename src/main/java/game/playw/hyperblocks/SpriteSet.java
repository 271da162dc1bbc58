package game.playw.hyperblocks;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Square frames side by side in one strip. Animation n runs from the frame after animation n - 1's
 * last frame to its own last frame.
 */
public final class SpriteSet {

	private static final int FRAME_TIME = 100;

	private final Image frames;
	private final int size;
	private final byte[] lastFrames;

	public SpriteSet(Image frames, byte[] lastFrames) {
		this.frames = frames;
		this.size = frames.getHeight();
		this.lastFrames = lastFrames;
	}

	// time is the animation's age in ms; without loop it stays on its last frame
	public void drawAnimation(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {
		int first = anim == 0 ? 0 : lastFrames[anim - 1] + 1;
		int count = lastFrames[anim] - first + 1;
		long frame = time / FRAME_TIME;
		if (loop) {
			frame %= count;
		} else if (frame >= count) {
			frame = count - 1;
		}
		drawFrame(g, first + (int) frame, x, y, transform);
	}

	// Centred on x, y
	public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
		g.drawRegion(frames, frame * size, 0, size, size, transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public int frameHeight(int anim) {
		return size;
	}
}
