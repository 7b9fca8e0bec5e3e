package app.render2;

import app.Client;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import net.runelite.client.plugins.gpu.GpuPlugin;

/**
 * Default pixelbuffer drawing canvas
 */
public final class SoftwareCanvas extends BufferedCanvas {

	/**
	 * Main component used to render to
	 */
	private Component canvas;

	/**
	 * Buffer image
	 */
	private Image image;

	/**
	 * Volatile image for 2d graphics hardware acceleration
	 */
	private VolatileImage volatileImage;

	/**
	 * Used for creating volatileImage
	 */
	private Dimension size;
	private Graphics2D graphics2D;

	public SoftwareCanvas(int w, int h, Component canvas, boolean depth) {
		// create new buffer
		width = w;
		height = h;
		// One spare slot past width*height; with depth false the depth buffer stays null and is
		// passed on as null.
		pixels = new int[width * height + 1];
		if (depth)
			depthBuffer = new float[width * height + 1];

		// create image from raster
		DataBufferInt dataBufferInt = new DataBufferInt(pixels, pixels.length);
		// Packed 0xRRGGBB pixels with no alpha, so the image ignores the top byte.
		DirectColorModel directColorModel = new DirectColorModel(32,
				0x00ff0000,
				0x0000ff00,
				0x000000ff);
		WritableRaster writableRaster = Raster.createWritableRaster(
				directColorModel.createCompatibleSampleModel(width, height),
				dataBufferInt,
				null);
		image = new BufferedImage(directColorModel,
				writableRaster,
				false,
				new Hashtable());

		// set target for drawing
		setCanvas(canvas);

		// upload the initial buffer
		flush();
	}

	public final void setCanvas(Component target) {
		canvas = target;
	}

	@Override
	public final void paint(int offsetX, int offsetY) {
		// getGraphics may return null before the component is displayable; the frame is then
		// skipped.
		Graphics graphics = canvas.getGraphics();
		if (graphics == null) {
			return;
		}
		// In pixel buffer mode the GPU plugin presents the buffer; this draws when it does not.
		if (!GpuPlugin.present(this, graphics, offsetX, offsetY)) {
			Image i = image;
			if (Client.useVolatileImage()) {
				GraphicsConfiguration config = Client.instance.getGraphicsConfiguration();
				Dimension canvasSize = Client.instance.getCanvasSize();
				// recreate when the size changed or the volatile image became incompatible
				if (size == null || !size.equals(canvasSize)
						|| (volatileImage != null && volatileImage.validate(config) == VolatileImage.IMAGE_INCOMPATIBLE)) {
					// The volatile image and its Graphics2D are rebuilt together, disposing the
					// old graphics first so it is not leaked.
					volatileImage = config.createCompatibleVolatileImage(canvasSize.width,
							canvasSize.height);
					if (graphics2D != null) {
						graphics2D.dispose();
					}
					graphics2D = (Graphics2D) volatileImage.getGraphics();
					size = canvasSize;
					// Clears the target once after a resize so old content outside the new image
					// does not show.
					graphics.setColor(Color.BLACK);
					graphics.fillRect(0, 0, Client.instance.backBuffer.getWidth(),
							Client.instance.backBuffer.getHeight());
				}
				graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						Client.useNearestScaling() ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
								: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// Scales the whole buffer to the canvas size, for example 765x503 stretched to
				// 1020x670.
				graphics2D.drawImage(i, 0, 0, canvasSize.width, canvasSize.height, null); // draw
				// to
				// VolatileImage
				i = volatileImage;
			}
			// backBuffer is passed as the observer and also sizes the clear above.
			graphics.drawImage(i, offsetX, offsetY, Client.instance.backBuffer);
		}
		graphics.dispose();
	}

	@Override
	public final int[] getPixels() {
		return pixels;
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final void refresh() {
		SoftCanvas.bindBuffers(height, width, pixels, depthBuffer);
	}

	public final Image getImage() {
		return image;
	}
}
