package app.render2;

import net.runelite.api.BufferProvider;

/**
 * Canvas storing a pixel buffer for software rendering.
 */
public abstract class BufferedCanvas implements BufferProvider {

	/**
	 * Canvas pixel buffer
	 */
	public int[] pixels;

	/**
	 * Pixelbuffer's width
	 */
	public int width;

	/**
	 * Pixelbuffer's height
	 */
	public int height;

	/**
	 * Stays null unless a subclass fills it; uploads then carry null depth.
	 */
	protected float[] depthBuffer;

	/**
	 * Draws pixelbuffer to a component and this component's volatile image
	 */
	public abstract void paint(int offsetX, int offsetY);

	/**
	 * Same upload as refresh, but final so subclasses cannot change it.
	 */
	public final void flush() {
		SoftCanvas.bindBuffers(height, width, pixels, depthBuffer);
	}

	/**
	 * Passes the pixel and depth buffers with their dimensions on.
	 * 
	 * @see SoftCanvas#bindBuffers
	 */
	public void refresh() {
		SoftCanvas.bindBuffers(height, width, pixels, depthBuffer);
	}
}
