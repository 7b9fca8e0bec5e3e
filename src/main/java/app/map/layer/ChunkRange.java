package app.map.layer;

/**
 * A rectangle of the chunk grid of a TileMap: grid indices, not chunk coordinates. It starts as the
 * whole grid.
 */
final class ChunkRange {

    int startX;
    int startY;
    int countX;
    int countY;

    ChunkRange(TileMap map) {
        if (map.chunks != null) {
            countX = map.chunks.length;
            // An empty grid has no first column, so its height is 0.
            countY = map.chunks.length == 0 ? 0 : map.chunks[0].length;
        }
    }
}
