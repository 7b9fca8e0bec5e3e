package app.graphics.clip;

import app.render2.SoftCanvas;

public final class ClippedFont extends BaseFont {
	public ClippedFont(final byte[] data, final int[] ox, final int[] oy, final int[] wd, final int[] ht, final int[] adv, final byte[][] glyphs) {
		super(data, ox, oy, wd, ht, glyphs);
		// A given advance table sets how far the pen moves after each character.
		if (adv != null) {
			System.arraycopy(adv, 0, advances, 0, Math.min(adv.length, advances.length));
		}
	}

	/**
	 * Draws a glyph bitmap, clipping it to the current draw area.
	 */
	@Override
	public final void drawClipped(final byte[] glyph, int x, int y, int width, int height, final int color) {
		// The glyph is a row-major bitmap of width by height; src indexes it, sp indexes the
		// canvas, and both advance by dw per row plus their own skip.
		int src = 0,		// source pixel offset
			dw = width,		// source width
			dh = height,	// source height
			sx = x,			// target x offset
			sy = y,			// target y offset
			sp = y * SoftCanvas.width + x; // starting pixel offset

		int skip = SoftCanvas.width - dw, mskip = 0, dskip = 0;

		// must be visible on the y-axis
		if (sy < SoftCanvas.clipTop) {
			// Rows above clipTop are dropped: e.g. sy 3, clipTop 5 drops 2 rows, so src moves 2*dw
			// bytes and sp moves 2 canvas rows.
			dskip = SoftCanvas.clipTop - sy;
			dh -= dskip;
			src += dskip * dw;	// flatten from 2d to 1d array
			sy = SoftCanvas.clipTop;
			sp += dskip * SoftCanvas.width;
		}

		if (sy + dh > SoftCanvas.clipBottom) {
			// Only the row count shrinks here; start offsets stay as they are because rows are cut
			// from the bottom.
			dh -= sy + dh - SoftCanvas.clipBottom;
		}

		// must be visible on the x-axis
		if (sx < SoftCanvas.clipLeft) {
			// A left cut moves both start offsets right and widens both row skips by the same
			// amount, so the next row still starts at the correct column.
			dskip = SoftCanvas.clipLeft - sx;
			dw -= dskip;
			src += dskip;
			sx = SoftCanvas.clipLeft;
			sp += dskip;
			mskip += dskip;
			skip += dskip;
		}

		if (sx + dw > SoftCanvas.clipRight) {
			// A right cut keeps the start offsets; the dropped columns only join the per-row
			// skips.
			dskip = (sx + dw) - SoftCanvas.clipRight;
			dw -= dskip;
			mskip += dskip;
			skip += dskip;
		}

		// A glyph fully outside the clip area ends with dw or dh at zero or below, and nothing is
		// drawn.
		if (dw > 0 && dh > 0) {
			BaseFont.blit(SoftCanvas.pixels, glyph, color, src, sp, dw, dh, skip, mskip);
		}
	}

	/**
	 * Same clipping as drawClipped, with the scale passed through to blitScaled.
	 */
	@Override
	public final void drawClippedScaled(byte[] glyph, int x, int y, int w, int h, int color, int scale) {
		int src = 0, dw = w, dh = h, mskip = 0, dskip = 0;
		int sx = x;
		int sy = y;
		int sp = y * SoftCanvas.width + x;

		int skip = SoftCanvas.width - dw;
		if (sy < SoftCanvas.clipTop) {
			dskip = SoftCanvas.clipTop - sy;
			dh -= dskip;
			sy = SoftCanvas.clipTop;
			src += dskip * dw;
			sp += dskip * SoftCanvas.width;
		}

		if (sy + dh > SoftCanvas.clipBottom) {
			dskip = (sy + dh) - SoftCanvas.clipBottom;
			dh -= dskip;
		}

		if (sx < SoftCanvas.clipLeft) {
			dskip = SoftCanvas.clipLeft - sx;
			dw -= dskip;
			sx = SoftCanvas.clipLeft;
			src += dskip;
			sp += dskip;
			mskip += dskip;
			skip += dskip;
		}

		if (sx + dw > SoftCanvas.clipRight) {
			dskip = (sx + dw) - SoftCanvas.clipRight;
			dw -= dskip;
			mskip += dskip;
			skip += dskip;
		}

		if (dw > 0 && dh > 0) {
			blitScaled(SoftCanvas.pixels, glyph, color, src, sp, dw, dh, skip, mskip, scale);
		}
	}

	/**
	 * Draws right-aligned text.
	 * @param text The string to be drawn.
	 * @param x The x position of the right side of the text area.
	 * @param y The y position of the bottom side of the text area.
	 * @param color The main color of the text.
	 * @param shadow The color of the shadow of the text, if any.
	 */
	public final void drawStringRight(String text, int x, int y, int color, int shadow) {
		drawString(text, x - stringWidth(text), y, color, shadow);
	}

	/**
	 * Draws centered text.
	 * @param text The string to be drawn.
	 * @param x The x position of the center of the text area.
	 * @param y The y position of the bottom side of the text area.
	 * @param color The main color of the text.
	 */
	public final void drawStringCentered(String text, int x, int y, int color) {
		drawString(text, x - stringWidth(text) / 2, y, color, -1);
	}

	/**
	 * Draws word-wrapped text.
	 * @param text The string to be drawn.
	 * @param x The x position of the left side of the text area.
	 * @param y The y position of the bottom side of the text area.
	 * @param color The main color of the text.
	 * @param shadow The color of the shadow of the text, if any.
	 */
	public final void drawWrappedString(String text, int x, int y, int color, int shadow) {
		final String[] strings = text.split(" ");
		int sx = x;
		int sy = y;

		for (int i = 0; i < strings.length; i++) {
			// A word wraps once it would pass 215 pixels right of x; each line sits 11 pixels
			// below the previous one. A word that starts a line stays on it even when too wide.
			if (sx > x && sx + stringWidth(strings[i]) > 215 + x) {
				sx = x;
				sy += 11;
			}

			drawString(strings[i], sx, sy, color, shadow);
			// The advance includes one trailing space, so words drawn on one line keep a gap
			// between them.
			sx += stringWidth(strings[i] + " ");
		}
	}
}
