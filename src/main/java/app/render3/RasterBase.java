/*
 * Base for the triangle renderers: each keeps the shared RasterState and uses
 * Rasterizer.colorTable as its palette. The two final methods tint packed HSL colours through
 * mixColor, then pass them to the abstract draws. drawBlendedTriangle passes three HSL values,
 * while drawPaletteTriangle converts one to RGB through the palette first.
 */
package app.render3;

import app.render2.SoftCanvas;
import app.render2.Rasterizer;

public abstract class RasterBase extends SoftCanvas {

	public boolean transparent = false;
	public boolean smooth = false;
	public int[] palette;
	public RasterState state;

	public RasterBase(RasterState state) {
		// The palette refers to the same array that buildColorTable fills in place, so rebuilding
		// it after construction still reaches this renderer.
		palette = Rasterizer.colorTable;
		this.state = state;
	}

	public final void drawBlendedTriangle(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int hsl0, int hsl1, int hsl2, byte r, byte g, byte b, byte a) {
		hsl0 = mixColor(hsl0, r, g, b, a);
		hsl1 = mixColor(hsl1, r, g, b, a);
		hsl2 = mixColor(hsl2, r, g, b, a);
		drawFlatTriangle(x0, y0, x1, y1, x2, y2, v0, v1, v2, hsl0, hsl1, hsl2);
	}

	public final void drawPaletteTriangle(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int hsl, byte r, byte g, byte b, byte a) {
		hsl = mixColor(hsl, r, g, b, a);
		// The mask in mixColor keeps hsl within 16 bits, so it always indexes inside the
		// 65536-entry palette.
		drawFlatSpan(x0, y0, x1, y1, x2, y2, v0, v1, v2, palette[hsl]);
	}

	public abstract void drawFlatTriangle(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int hsl0, int hsl1, int hsl2);

	public abstract void drawFlatSpan(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int hsl);

	public abstract void drawTexturedTriangle(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int shade0, int shade1, int shade2, int tx0, int ty0, int tx1, int ty1, int tx2, int ty2, int xDelta, int xSteps, int yDelta, int ySteps);

	public abstract void drawTexturedTriangleBlend(int x0, int y0, int x1, int y1, int x2, int y2, float v0, float v1, float v2, int shade0, int shade1, int shade2, int tx0, int ty0, int tx1, int ty1, int tx2, int ty2, int xDelta, int xSteps, int yDelta, int ySteps);

	// blends each HSL component towards the given one (-1 leaves it unchanged) by the amount in a
	private static int mixColor(int hsl, byte r, byte g, byte b, byte a) {
		// With lightness 100, b 20 and a 64: 100 + (64 * (20 - 100) >> 7) = 100 - 40 = 60; a of
		// -128 reads as alpha 128 and moves the value fully to 20.
		int hue = hsl >> 10 & 63;
		int saturation = hsl >> 7 & 7;
		int lightness = hsl & 127;
		int alpha = a & 255;
		if (r != -1) {
			hue += alpha * (r - hue) >> 7;
		}

		if (g != -1) {
			saturation += alpha * (g - saturation) >> 7;
		}

		if (b != -1) {
			lightness += alpha * (b - lightness) >> 7;
		}

		return (hue << 10 | saturation << 7 | lightness) & '\uffff';
	}

}
