package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A game font. Its glyph art is missing, so it draws an lcdui system font in its own colour with a
 * black outline, which reads both on the dark panels and on the white selected rows.
 */
public final class Font {

	public int height;
	public int spacing;

	private final javax.microedition.lcdui.Font face;
	private final int color;

	public Font(int style, int size, int spacing, int color) {
		face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
		height = face.getHeight();
		this.spacing = spacing;
		this.color = color;
	}

	public int stringWidth(char[] text) {
		return face.charsWidth(text, 0, text.length);
	}

	/**
	 * Breaks the text into lines no wider than width, at the spaces, and always at '\n'. A word
	 * wider than the width keeps a line of its own. Each row holds a line's start and length.
	 */
	public short[][] wrap(char[] text, int width) {
		Vector rows = new Vector();
		int start = 0;
		int lastSpace = -1;
		for (int i = 0; i <= text.length; i++) {
			boolean end = i == text.length || text[i] == '\n';
			if (end || text[i] == ' ') {
				if (face.charsWidth(text, start, i - start) > width && lastSpace > start) {
					rows.addElement(new short[] {(short) start, (short) (lastSpace - start)});
					start = lastSpace + 1;
				}
				if (end) {
					rows.addElement(new short[] {(short) start, (short) (i - start)});
					start = i + 1;
				} else {
					lastSpace = i;
				}
			}
		}
		short[][] lines = new short[rows.size()][];
		rows.copyInto(lines);
		return lines;
	}

	// Draws count lines from first on, each centred between x and x + width (anchor 17, the only
	// one used). Rows outside the text stay empty.
	public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		for (int i = first; i < first + count; i++) {
			if (i >= 0 && i < lines.length) {
				drawChars(g, text, lines[i][0], lines[i][1],
					x + ((width - face.charsWidth(text, lines[i][0], lines[i][1])) >> 1), y);
			}
			y += height + spacing;
		}
	}

	// Centres the wrapped text in the box (anchor 3, the only one used)
	public void drawBoxed(Graphics g, String text, int x, int y, int w, int h, int anchor) {
		char[] chars = text.toCharArray();
		short[][] lines = wrap(chars, w);
		int total = lines.length * (height + spacing) - spacing;
		drawLines(g, chars, lines, x, y + ((h - total) >> 1), w, 17, 0, lines.length);
	}

	// Anchors as in lcdui, with VCENTER allowed for text too
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(chars) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(chars);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		}
		drawChars(g, chars, 0, chars.length, x, y);
	}

	private void drawChars(Graphics g, char[] text, int offset, int length, int x, int y) {
		g.setFont(face);
		g.setColor(0);
		g.drawChars(text, offset, length, x - 1, y, 20);
		g.drawChars(text, offset, length, x + 1, y, 20);
		g.drawChars(text, offset, length, x, y - 1, 20);
		g.drawChars(text, offset, length, x, y + 1, 20);
		g.setColor(color);
		g.drawChars(text, offset, length, x, y, 20);
	}
}
