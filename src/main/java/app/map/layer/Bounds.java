package app.map.layer;

/**
 * An inclusive rectangle in chunk units that regions widen to take in the chunks they map onto.
 */
public final class Bounds {

    /**
     * Both ends are inclusive, so minX equal to maxX still spans one chunk.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
}
