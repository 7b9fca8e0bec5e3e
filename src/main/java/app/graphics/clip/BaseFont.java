package app.graphics.clip;

import app.render2.SoftCanvas;

/**
 * A bitmap font of up to 256 glyphs drawn into {@link SoftCanvas}. Each glyph is a row-major byte
 * mask of width by height, where a nonzero byte is inked. Subclasses decide how a glyph mask is
 * clipped before it is blitted.
 *
 * <p>Text may carry markup in angle brackets: {@code <col=rrggbb>} switches the colour and
 * {@code </col>} switches back to the one passed in; any other tag is skipped. A '<' with no
 * closing '>' is drawn as a character.
 */
public abstract class BaseFont {

	/** Glyph masks, indexed by character; an entry may be null for a blank character. */
	protected final byte[][] glyphs;
	/** Left offset of each glyph from the pen position. */
	protected final int[] offsetX;
	/** Top offset of each glyph from the top of the line. */
	protected final int[] offsetY;
	/**
	 * Mask size in pixels; drawString draws no glyph where either is 0 or less.
	 */
	protected final int[] widths;
	protected final int[] heights;
	/** How far the pen moves after each character. */
	protected final int[] advances = new int[256];
	/** Distance from the top of the line down to the baseline. */
	protected int ascent;

	/**
	 * The first 256 bytes of data are the advance of each character. A 257th byte, when present,
	 * is the ascent; otherwise the ascent is the lowest glyph bottom among the digits and capital
	 * letters, which sit on the baseline. Characters past the end of data advance by their glyph's
	 * offset and width plus one.
	 */
	public BaseFont(byte[] data, int[] ox, int[] oy, int[] w, int[] h, byte[][] glyphs) {
		this.glyphs = glyphs;
		this.offsetX = ox;
		this.offsetY = oy;
		this.widths = w;
		this.heights = h;

		// Null data, or data shorter than 256 bytes, leaves the later advances to the glyphs.
		int known = data == null ? 0 : Math.min(data.length, 256);
		for (int c = 0; c < 256; c++) {
			if (c < known) {
				advances[c] = data[c] & 0xff;
			} else if (c < glyphs.length && glyphs[c] != null) {
				// For example, offset 1 and width 5 give an advance of 7; a character with neither
				// a data entry nor a glyph advances 0.
				advances[c] = ox[c] + w[c] + 1;
			}
		}

		if (data != null && data.length > 256) {
			ascent = data[256] & 0xff;
		} else {
			// Only digits and capitals count here, since they sit on the baseline and descenders
			// would push the ascent too low.
			for (int c = 0; c < glyphs.length && c < 256; c++) {
				boolean onBaseline = c >= '0' && c <= '9' || c >= 'A' && c <= 'Z';
				if (onBaseline && glyphs[c] != null && oy[c] + h[c] > ascent) {
					ascent = oy[c] + h[c];
				}
			}
			// No digit or capital has a glyph, so the lowest bottom of any glyph is used; with no
			// glyphs at all the ascent stays 0.
			if (ascent == 0) {
				for (int c = 0; c < glyphs.length && c < 256; c++) {
					if (glyphs[c] != null && oy[c] + h[c] > ascent) {
						ascent = oy[c] + h[c];
					}
				}
			}
		}
	}

	/**
	 * Draws a glyph mask of width by height with its top-left at (x, y) in one colour.
	 */
	public abstract void drawClipped(byte[] glyph, int x, int y, int width, int height, int color);

	/**
	 * Like drawClipped, with the colour weighted by scale out of 256 over what is already there.
	 */
	public abstract void drawClippedScaled(byte[] glyph, int x, int y, int width, int height, int color, int scale);

	/**
	 * Writes color into pixels wherever the mask byte is nonzero. srcOff and dstOff are the first
	 * mask byte and pixel; after each row of w, dstSkip pixels and srcSkip mask bytes are passed
	 * over.
	 */
	public static void blit(int[] pixels, byte[] glyph, int color, int srcOff, int dstOff, int w, int h, int dstSkip, int srcSkip) {
		// Nothing is bounds-checked: over all h rows, srcOff and dstOff must stay inside glyph and
		// pixels.
		for (int row = -h; row < 0; row++) {
			for (int col = -w; col < 0; col++) {
				if (glyph[srcOff++] != 0) {
					// 255 is full coverage, so the colour replaces the pixel.
					SoftCanvas.blendPixel(pixels, dstOff, color, 255);
				}
				dstOff++;
			}
			dstOff += dstSkip;
			srcOff += srcSkip;
		}
	}

	/**
	 * Same walk as blit, but each inked pixel becomes color weighted by scale out of 256 plus the
	 * old pixel weighted by the rest.
	 */
	public static void blitScaled(int[] pixels, byte[] glyph, int color, int srcOff, int dstOff, int w, int h, int dstSkip, int srcSkip, int scale) {
		// A scale of 0 or less draws nothing. A scale above 256 is capped, so keep is never
		// negative.
		if (scale <= 0) {
			return;
		}
		if (scale > 256) {
			scale = 256;
		}
		int keep = 256 - scale;
		// red and blue share one multiply and green has its own, so no channel carries into the next
		int source = ((color & 0xff00ff) * scale >> 8 & 0xff00ff) + ((color & 0xff00) * scale >> 8 & 0xff00);
		// Full scale 256 is passed as 255, the value blit uses for full ink.
		int coverage = scale > 255 ? 255 : scale;
		for (int row = -h; row < 0; row++) {
			for (int col = -w; col < 0; col++) {
				if (glyph[srcOff++] != 0) {
					int old = pixels[dstOff];
					// Each channel rounds down. With scale 192, a red of 200 over an old red of
					// 100 gives 150 + 25 = 175.
					int rgb = source + ((old & 0xff00ff) * keep >> 8 & 0xff00ff) + ((old & 0xff00) * keep >> 8 & 0xff00);
					SoftCanvas.blendPixel(pixels, dstOff, rgb, coverage);
				}
				dstOff++;
			}
			dstOff += dstSkip;
			srcOff += srcSkip;
		}
	}

	/**
	 * The width in pixels the text takes when drawn, markup excluded.
	 */
	public int stringWidth(String text) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A '<' with no '>' after it falls through and is measured as a character.
			if (c == '<') {
				int end = text.indexOf('>', i + 1);
				if (end != -1) {
					i = end;
					continue;
				}
			}
			// Characters above 255 have no advance; drawString skips them too.
			if (c < 256) {
				width += advances[c];
			}
		}
		return width;
	}

	/**
	 * Draws text with its left edge at x and its baseline at y. A shadow of -1 draws none;
	 * otherwise the text is first drawn one pixel right and down in the shadow colour. A colour
	 * whose top byte is 1 to 254 is drawn translucent at that alpha; 0 and 255 draw opaque.
	 */
	public void drawString(String text, int x, int y, int color, int shadow) {
		if (text == null) {
			return;
		}
		// base keeps the alpha byte, and it is the colour that </col> returns to.
		int base = color;
		// The line's top sits ascent above the baseline, and glyph offsetY counts down from it.
		int top = y - ascent;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<') {
				int end = text.indexOf('>', i + 1);
				if (end != -1) {
					String tag = text.substring(i + 1, end);
					if (tag.startsWith("col=")) {
						try {
							// Only the low 24 bits of the tag are used, and the alpha stays
							// base's. For example, <col=ff0000> with base 0x80ffffff gives
							// 0x80ff0000.
							color = base & 0xff000000 | Integer.parseInt(tag.substring(4), 16) & 0xffffff;
						} catch (NumberFormatException e) {
							// an unreadable colour keeps the current one
						}
					} else if (tag.equals("/col")) {
						color = base;
					}
					i = end;
					continue;
				}
			}
			if (c >= 256) {
				continue;
			}
			if (c < glyphs.length && glyphs[c] != null && widths[c] > 0 && heights[c] > 0) {
				// The shadow goes first so the text lies over it; its alpha byte is honoured the
				// same way.
				if (shadow != -1) {
					drawGlyph(glyphs[c], x + offsetX[c] + 1, top + offsetY[c] + 1, widths[c], heights[c], shadow);
				}
				drawGlyph(glyphs[c], x + offsetX[c], top + offsetY[c], widths[c], heights[c], color);
			}
			// The pen moves even for a blank or missing glyph, so a space still takes its width.
			x += advances[c];
		}
	}

	private void drawGlyph(byte[] glyph, int x, int y, int width, int height, int color) {
		// Unsigned shift, so alpha is 0 to 255 and never negative.
		int alpha = color >>> 24;
		if (alpha == 0 || alpha == 255) {
			drawClipped(glyph, x, y, width, height, color & 0xffffff);
		} else {
			drawClippedScaled(glyph, x, y, width, height, color & 0xffffff, alpha);
		}
	}

	/**
	 * The text with its {@code <...>} tags taken out, except the colour and image tags
	 * ({@code <col=..>}, {@code </col>}, {@code <img=..>}) that text shown elsewhere turns into its own
	 * markup; a '<' with no closing '>' is kept with the rest of the text. null gives an empty string.
	 */
	public static String stripTags(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '<') {
				int end = text.indexOf('>', i + 1);
				// The tag name must follow the '<' directly. A kept tag is copied character by
				// character, its '>' included.
				if (end != -1 && !text.startsWith("col=", i + 1) && !text.startsWith("/col>", i + 1)
						&& !text.startsWith("img=", i + 1)) {
					i = end + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}
}
