/*
 * Contract for looking up a texture's pixels, colour, transparency and tile size.
 */
package app.texture;

public interface PixelSource {

	public int[] getPixels(int id);

	public int getColor(int id);

	public boolean hasAlpha(int id);

	public boolean isSmallTile(int id);

}
