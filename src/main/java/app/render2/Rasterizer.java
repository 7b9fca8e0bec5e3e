/*
 * Holds the software renderer's shared lookup tables and clip state, and forwards triangle draws
 * to whichever RasterBase is current. Static setup fills the reciprocal and trigonometry tables,
 * then builds one RasterState shared by both renderers. updateClip copies SoftCanvas's clip into
 * that state and caches each row's start offset, and drawRow moves the projection centre relative
 * to that clip.
 */
package app.render2;

import app.render3.AltRasterizer;
import app.render3.RasterBase;
import app.render3.RasterState;
import app.render3.TriangleRasterizer;

public final class Rasterizer {
	/**
	 * Indexed by a 16-bit packed colour (6 bits hue, 3 saturation, 7 lightness, high to low) and
	 * holding 0xRRGGBB; every entry is 0 until buildColorTable fills it.
	 */
	public static int colorTable[] = new int[65536];
	private static int reciprocalSmall[] = new int[512];
	public static int reciprocalLarge[] = new int[2048];
	public static int sinTable[] = new int[2048];
	public static int cosTable[] = new int[2048];

	static {
		// Both reciprocal loops start at 1, so index 0 stays 0 and no division by zero occurs.
		for (int i = 1; i < 512; ++i) {
			reciprocalSmall[i] = '耀' / i;
		}

		for (int i = 1; i < 2048; ++i) {
			reciprocalLarge[i] = 65536 / i;
		}

		// Sine and cosine over 2048 equal steps, scaled by 65536 and truncated, so a product with
		// an entry needs a >> 16 shift to return to plain units.
		for (int i = 0; i < 2048; ++i) {
			sinTable[i] = (int) (65536.0D * Math.sin(0.0030679615D * (double) i));
			cosTable[i] = (int) (65536.0D * Math.cos(0.0030679615D * (double) i));
		}

	}

	/**
	 * Static fields initialise in textual order, so this must come before the two renderers, which
	 * each keep this instance and so share one clip and centre.
	 */
	public static RasterState renderState = new RasterState();
	public static RasterBase renderer;
	public static final RasterBase scanlineRenderer = new TriangleRasterizer(renderState);
	public static final RasterBase altRenderer = new AltRasterizer(renderState);

	static {
		renderer = scanlineRenderer;
	}

	public static void updateClip() {
		int left = SoftCanvas.clipLeft;
		int top = SoftCanvas.clipTop;
		int right = SoftCanvas.clipRight;
		int bottom = SoftCanvas.clipBottom;
		renderState.width = right - left;
		renderState.height = bottom - top;
		renderState.recalcCenter();
		// The row table only grows; a smaller clip keeps the larger array and rewrites only the
		// first height entries.
		if (renderState.buffer.length < renderState.height) {
			// round the height up to the next power of two
			int size = renderState.height - 1;
			// For height 600, size starts at 599 and the shifts spread its top bit down to 1023,
			// giving 1024 entries; a height of 512 stays 512.
			size |= size >>> 1;
			size |= size >>> 2;
			size |= size >>> 4;
			size |= size >>> 8;
			size |= size >>> 16;
			renderState.buffer = new int[size + 1];
		}

		// Each entry is the offset of that clip row's left pixel in the flat canvas array; for
		// left 4, top 2 and canvas width 765, row 0 is 1534.
		int index = left + top * SoftCanvas.width;

		for (int row = 0; row < renderState.height; ++row) {
			renderState.buffer[row] = index;
			index += SoftCanvas.width;
		}

	}

	/**
	 * Recovers the clip's top row and left column from buffer[0] and sets the centre relative to
	 * them: buffer[0] 1534 on a 765-wide canvas gives row 2, column 4, so drawRow(300, 200) sets
	 * centerX 296 and centerY 198.
	 */
	public static void drawRow(int left, int right) {
		int row = renderState.buffer[0];
		int height = row / SoftCanvas.width;
		int width = row - height * SoftCanvas.width;
		renderState.setOrigin(left, width, right, height);
	}

	/**
	 * Lightness 100 with shade 64 gives 100 * 64 >> 7 = 50; bits 7 to 15 of color are kept and
	 * bits above 15 dropped.
	 */
	public static final int shade(int color, int shade) {
		int lightness = (color & 127) * shade >> 7;
		if (lightness < 2) {
			lightness = 2;
		} else if (lightness > 126) {
			lightness = 126;
		}

		return color & '\uff80' | lightness;
	}

	// fills the HSL to RGB lookup table, gamma corrected
	public static void buildColorTable(double gamma) {
		// Lightness runs fastest, so entry hslValue * 128 + l matches the packed layout mixColor
		// builds.
		int paletteIndex = 0;
		double deltaHue = gamma;

		for (int hslValue = 0; hslValue < 512; ++hslValue) {
			double h = (double) (hslValue >> 3) / 64.0D + 0.0078125D;
			double s = (double) (hslValue & 7) / 8.0D + 0.0625D;

			for (int l = 0; l < 128; ++l) {
				double light = (double) l / 128.0D;
				double red = light;
				double green = light;
				double blue = light;
				if (s != 0.0D) {
					double high = 0;
					if (light < 0.5D) {
						high = light * (1.0D + s);
					} else {
						high = light + s - light * s;
					}

					double low = 2.0D * light - high;
					double r2 = h + 0.3333333333333333D;
					double g2 = h;
					double b = h - 0.3333333333333333D;
					if (r2 > 1.0D) {
						--r2;
					}

					if (b < 0.0D) {
						++b;
					}

					if (6.0D * r2 < 1.0D) {
						red = r2 * 6.0D * (high - low) + low;
					} else if (2.0D * r2 < 1.0D) {
						red = high;
					} else if (3.0D * r2 < 2.0D) {
						red = low + 6.0D * (2.0D / 3.0D - r2) * (high - low);
					} else {
						red = low;
					}

					if (6.0D * g2 < 1.0D) {
						green = low + (high - low) * 6.0D * g2;
					} else if (2.0D * g2 < 1.0D) {
						green = high;
					} else if (3.0D * g2 < 2.0D) {
						green = low + (high - low) * (2.0D / 3.0D - g2) * 6.0D;
					} else {
						green = low;
					}

					if (6.0D * b < 1.0D) {
						blue = b * (high - low) * 6.0D + low;
					} else if (2.0D * b < 1.0D) {
						blue = high;
					} else if (3.0D * b < 2.0D) {
						blue = 6.0D * (high - low) * (2.0D / 3.0D - b) + low;
					} else {
						blue = low;
					}
				}

				int r = (int) (red * 256.0D);
				int g = (int) (green * 256.0D);
				int b = (int) (blue * 256.0D);
				int rgb = r << 16 | g << 8 | b;
				rgb = gammaCorrect(rgb, deltaHue);
				// A colour that comes out pure black is stored as 1, so no entry is 0.
				if (rgb == 0) {
					rgb = 1;
				}

				colorTable[paletteIndex++] = rgb;
			}
		}

	}

	/**
	 * With gamma 0.8, a channel of 128 becomes (int)(0.5^0.8 * 256) = 147.
	 */
	public static int gammaCorrect(int rgb, double gamma) {
		double r = (double) (rgb >> 16) / 256.0D;
		double g = (double) (rgb >> 8 & 255) / 256.0D;
		double b = (double) (rgb & 255) / 256.0D;
		r = Math.pow(r, gamma);
		g = Math.pow(g, gamma);
		b = Math.pow(b, gamma);
		int gr = (int) (r * 256.0D);
		int gg = (int) (g * 256.0D);
		int gb = (int) (b * 256.0D);
		return gr << 16 | gg << 8 | gb;
	}

	/**
	 * Each rotate helper adds or subtracts two products and shifts by 16, matching factors taken
	 * from sinTable or cosTable.
	 */
	public static int rotateX(int sin, int x, int zoom, int cos) {
		return sin * zoom - cos * x >> 16;
	}

	public static int rotateY(int sin, int x, int zoom, int cos) {
		return zoom * x + sin * cos >> 16;
	}

	public static int rotateXInverse(int sin, int x, int zoom, int cos) {
		return sin * zoom + cos * x >> 16;
	}

	public static int rotateYInverse(int sin, int x, int zoom, int cos) {
		return zoom * x - sin * cos >> 16;
	}

	public static void drawFlatTriangle(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int color) {
		renderer.drawFlatSpan(x0, y0, x1, y1, x2, y2, v0, v1, v2, color);
	}

	public static void drawShadedTriangle(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int color0, int color1, int color2) {
		renderer.drawFlatTriangle(x0, y0, x1, y1, x2, y2, v0, v1, v2, color0, color1, color2);
	}

	public static void drawTexturedTriangle(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int shade0, int shade1, int shade2, int tx0, int ty0, int tx1, int ty1, int tx2, int ty2, int xDelta, int xSteps, int yDelta, int ySteps) {
		renderer.drawTexturedTriangle(x0, y0, x1, y1, x2, y2, v0, v1, v2, shade0, shade1, shade2, tx0, ty0, tx1, ty1, tx2, ty2, xDelta, xSteps, yDelta, ySteps);
	}

	public static void drawTexturedTriangleBlend(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int shade0, int shade1, int shade2, int tx0, int ty0, int tx1, int ty1, int tx2, int ty2, int xDelta, int xSteps, int yDelta, int ySteps) {
		renderer.drawTexturedTriangleBlend(x0, y0, x1, y1, x2, y2, v0, v1, v2, shade0, shade1, shade2, tx0, ty0, tx1, ty1, tx2, ty2, xDelta, xSteps, yDelta, ySteps);
	}

	public static float toDepth(int y) {
		// At y = 0 this returns 1.0000563, just above 1.0; it falls to 0 at y = 10000 and is
		// negative past it.
		float d = 10075.0F - y;
		return (d * 1.0075567F - 75.56675F) / d;
	}

	/**
	 * Both renderers share renderState, so switching keeps the current clip and centre.
	 */
	public static void useAlternateRenderer(boolean b) {
		if (!b || SoftCanvas.depth == null) {
			renderer = scanlineRenderer;
		} else {
			renderer = altRenderer;
		}
	}

}
