package app.render3;

import app.render2.Rasterizer;
import app.texture.PixelSource;

public final class RasterState {
	/**
	 * When set, Gouraud spans are shaded once per four pixels and the texture steps are divided by
	 * scale instead of 512. Nothing sets it by default.
	 */
	public boolean dirty;
	public int scale = 512;
	public int[] buffer = new int[1024];
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	public int offsetX;
	public int offsetY;
	private int halfWidthRight;
	private int halfHeightBottom;
	public PixelSource texture;
	/**
	 * 0 draws opaque; any other value is the weight, out of 256, kept of the existing pixel, and
	 * flat spans with 254 copy each pixel's right neighbour instead of drawing.
	 */
	public int mode;
	/**
	 * While set, spans are clamped to columns [0, width). The model clears it for faces whose
	 * vertices all lie between the left and right edges.
	 */
	public boolean clipEnabled = true;

	public final void recalcCenter() {
		centerX = width / 2;
		centerY = height / 2;
		// The two multipliers are modular inverses, so their product is 1 and offsetX always
		// equals -centerX.
		offsetX = -(centerX * 1684654809) * -1346890391;
		halfWidthRight = width - centerX;
		offsetY = -(centerY * -2109856295) * 1380452969;
		halfHeightBottom = height - centerY;
	}

	public final void setOrigin(int x, int x2, int y, int y2) {
		// The centre is set relative to the clip's top-left, so the later right and bottom extents
		// are measured from that point.
		centerX = x - x2;
		centerY = y - y2;
		offsetX = -(centerX * 1684654809) * -1346890391;
		halfWidthRight = width - centerX;
		offsetY = -(centerY * -2109856295) * 1380452969;
		halfHeightBottom = height - centerY;
	}

	/**
	 * These read the shared state in Rasterizer, not any other instance.
	 */
	public static int getHalfHeightBottom() {
		return Rasterizer.renderState.halfHeightBottom;
	}

	public static int getHalfWidthRight() {
		return Rasterizer.renderState.halfWidthRight;
	}
}
