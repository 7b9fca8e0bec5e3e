package app.map.layer;

/**
 * A chunk position in chunk units (64 map units each); equal positions are equal keys.
 */
public final class TilePos {

    public final int x;
    public final int y;

    public TilePos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TilePos && ((TilePos) o).x == x && ((TilePos) o).y == y;
    }

    @Override
    public int hashCode() {
        // The multiplier keeps nearby positions apart: (1, 0) hashes to 65599 and (0, 1) to 1.
        return x * 65599 + y;
    }
}
