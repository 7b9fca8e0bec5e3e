package app.region;

import app.collections.node.Linkable;

public final class RegionEntry extends Linkable {
	public int flags = 0;
	public int originX;
	public int originY;
	public int width;
	public int height;
	/**
	 * The frame after originY, packed beside it while a tweened model is built; nothing sets it.
	 */
	public int originYKey;

	public RegionEntry(int originX, int height, int width, int originY) {
		this.originX = originX;
		this.height = height;
		this.width = width;
		this.originY = originY;
	}
}
