package app.map.layer;

import app.io.Packet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One map as read from its two files, tiles and objects.
 *
 * <p>The tiles file: u16 minChunkX, u16 minChunkY, u16 maxChunkX, u16 maxChunkY (inclusive, in
 * chunks of 64 map units), u8 planes (1 to 4), the default chunk that fills every chunk the file
 * does not store, then u16 n and n chunks, each u16 chunkX, u16 chunkY and its chunk. A chunk is,
 * per plane, 64 * 64 tiles row by row from its south-west corner: u8 underlay id, u8 overlay id and,
 * when the overlay id is not 0, u8 shape &lt;&lt; 2 | rotation (shape 0 covers the whole tile, 1 to
 * 11 a part, turned by rotation quarter turns clockwise). Id 0 is no floor.
 *
 * <p>The objects file: u16 n, then n objects of u16 icon (a client sprite id), u16 x and u16 y in
 * map units, u8 plane, u8 flags (bit 0: members only) and u8 frames (1 for a still icon; more
 * show the sprites icon onwards in turn).
 */
final class MapData {

    int mapId;
    /**
     * Inclusive bounds; load rejects a minimum above its maximum.
     */
    int minChunkX;
    int minChunkY;
    int maxChunkX;
    int maxChunkY;
    int planes;
    /** The chunks the tiles file stores. */
    HashSet<TilePos> chunkPositions = new HashSet<>();
    /** The tiles and objects of each stored chunk, and of defaultTile. */
    HashMap<TilePos, Tiles> params = new HashMap<>();
    /** The key of the default chunk in params, outside any map. */
    TilePos defaultTile = new TilePos(-1, -1);

    /**
     * Reads both files; objects that are members only are left out unless members is set, as are
     * objects outside the stored chunks.
     *
     * @throws IllegalStateException when a file is missing or does not hold a valid map
     */
    void load(Packet map, Packet objects, int id, boolean members) {
        // Both files must be present before anything is read or any field is set.
        if (map.data == null || objects.data == null) {
            throw new IllegalStateException("map " + id + " is missing a file");
        }
        try {
            mapId = id;
            minChunkX = map.readUnsignedShort();
            minChunkY = map.readUnsignedShort();
            maxChunkX = map.readUnsignedShort();
            maxChunkY = map.readUnsignedShort();
            planes = map.readUnsignedByte();
            // Checked before readTiles sizes its arrays by planes.
            if (minChunkX > maxChunkX || minChunkY > maxChunkY || planes < 1 || planes > 4) {
                throw new IllegalStateException("map " + id + " has bad bounds or planes");
            }
            // The default chunk comes first and has the same layout as a stored chunk.
            params.put(defaultTile, readTiles(map));
            int count = map.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                TilePos pos = new TilePos(map.readUnsignedShort(), map.readUnsignedShort());
                if (pos.x < minChunkX || pos.x > maxChunkX || pos.y < minChunkY || pos.y > maxChunkY) {
                    throw new IllegalStateException("map " + id + " has a chunk outside its bounds");
                }
                // A chunk listed twice keeps the tiles read last.
                chunkPositions.add(pos);
                params.put(pos, readTiles(map));
            }

            count = objects.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int icon = objects.readUnsignedShort();
                int x = objects.readUnsignedShort();
                int y = objects.readUnsignedShort();
                int plane = objects.readUnsignedByte();
                int flags = objects.readUnsignedByte();
                int frames = objects.readUnsignedByte();
                // x >> 6 is the chunk and x & 63 the tile within it. For example, x 130 is chunk
                // 2, tile 2.
                Tiles tiles = params.get(new TilePos(x >> 6, y >> 6));
                // An object in an unstored chunk is dropped, even though the default chunk fills
                // that place.
                if (tiles == null || (flags & 1) != 0 && !members) {
                    continue;
                }
                // Only frames above 1 make a Cycling, so its modulo never divides by 0.
                tiles.objects.add(frames > 1 ? new RenderContext.Cycling(icon, x & 63, y & 63, plane, frames)
                        : new RenderContext(icon, x & 63, y & 63, plane));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException("map " + id + " ends early", e);
        }
    }

    private Tiles readTiles(Packet map) {
        Tiles tiles = new Tiles(planes);
        for (int plane = 0; plane < planes; plane++) {
            // 4096 = 64 * 64 tiles.
            for (int tile = 0; tile < 4096; tile++) {
                tiles.underlays[plane][tile] = map.readByte();
                // The shape byte is present only after a nonzero overlay; otherwise it stays 0.
                if ((tiles.overlays[plane][tile] = map.readByte()) != 0) {
                    tiles.shapes[plane][tile] = map.readByte();
                }
            }
        }
        return tiles;
    }

    /**
     * A chunk's floors per plane, indexed tileY * 64 + tileX from its south-west corner, and the
     * objects on it.
     */
    static final class Tiles {

        final byte[][] underlays;
        final byte[][] overlays;
        final byte[][] shapes;
        final ArrayList<RenderContext> objects = new ArrayList<>();

        Tiles(int planes) {
            underlays = new byte[planes][4096];
            overlays = new byte[planes][4096];
            shapes = new byte[planes][4096];
        }
    }
}
