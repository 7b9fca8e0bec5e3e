/*
 * Mutable holder for three int coordinates: x, y and z.
 */
package app.scene;

final class IntTriple {
	public int x;
	public int y;
	public int z;
}
