package app.map.layer;

import app.cache.archive.CacheArchive;
import app.io.Packet;
import app.render.ImageFactory;
import app.render.PixelImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds one map as a grid of 64-unit chunks, indexed from the lowest chunk coordinate, with an
 * optional overlay image.
 */
public final class TileMap {

    public boolean loaded;
    private boolean loading;
    MapData data;
    ImageFactory overlay;

    HashMap cache;
    Chunk[][] chunks;
    HashMap pendingChunks;
    PixelImage[] tilesets;
    private HashMap chunkParams;

    public int originX;
    public int originY;

    public int width;
    public int height;

    public int revision;

    public TileMap(PixelImage[] tilesets, HashMap chunkParams) {
        loaded = false;
        loading = false;
        pendingChunks = new HashMap();
        revision = 0;

        this.tilesets = tilesets;
        this.chunkParams = chunkParams;
    }

    public final void load(CacheArchive archive, String name, boolean members) {
        // A second call while a load is running returns at once; once it has ended, loaded or
        // failed, the map can be loaded again.
        if (loading) {
            return;
        }
        loaded = false;
        loading = true;
        try {
            read(archive, name, members);
        } finally {
            loading = false;
        }
    }

    private void read(CacheArchive archive, String name, boolean members) {
        // A map the archive does not name stays unloaded.
        if (!archive.hasFile(Sequencer.INDEX_A.id, name)) {
            return;
        }
        int mapId = archive.getFileIdByName(archive.getGroupId(Sequencer.INDEX_A.id), name);
        Packet mapPacket = new Packet(archive.getFileByName(Sequencer.INDEX_A.id, name));
        Packet objPacket = new Packet(archive.getFileByName(Sequencer.INDEX_B.id, name));
        data = new MapData();

        // On IllegalStateException the method returns with loaded still false.
        try {
            data.load(mapPacket, objPacket, mapId, members);
        } catch (IllegalStateException ex) {
            return;
        }
        // Chunk coordinates become map units by shifting left 6; a minChunkX of 50 gives originX
        // 3200.
        originX = (data.minChunkX << 6);
        originY = (data.minChunkY << 6);
        // Bounds are inclusive, so chunks 50..52 give a width of 3 * 64 = 192.
        width = ((data.maxChunkX - data.minChunkX + 1) << 6);
        height = ((data.maxChunkY - data.minChunkY + 1) << 6);
        int chunkCountY = data.maxChunkY - data.minChunkY + 1;
        int chunkCountX = data.maxChunkX - data.minChunkX + 1;
        // Shared chunk state is reset before any Chunk is built, so the chunks below start from
        // fresh state.
        Chunk.sharedState.init();
        chunks = new Chunk[chunkCountX][chunkCountY];
        for (TilePos pos : (HashSet<TilePos>) data.chunkPositions) {
            int baseX = pos.x;
            int baseY = pos.y;
            // Grid indices are offsets from the minimum chunk; a position outside the min/max
            // bounds would index past the array.
            int indexX = baseX - data.minChunkX;
            int indexY = baseY - data.minChunkY;

            chunks[indexX][indexY] = new Chunk(baseX, baseY, data.planes, chunkParams);
            chunks[indexX][indexY].load(pos, data.params);
        }
        // chunks without stored data are filled with the default tile
        for (int x = 0; x < chunkCountX; ++x) {
            for (int y = 0; y < chunkCountY; ++y) {
                if (chunks[x][y] == null) {
                    chunks[x][y] = new Chunk(data.minChunkX + x, data.minChunkY + y, data.planes, chunkParams);
                    chunks[x][y].load(data.defaultTile, data.params);
                }
            }
        }

        if (archive.hasFile(Sequencer.INDEX_C.id, name)) {
            overlay = ImageFactory.create(archive.getFileByName(Sequencer.INDEX_C.id, name));
        }
        // The archive is released and cleared only after every file this map needs has been read
        // from it.
        archive.clearGroups();
        archive.clearFileCache();

        // Set last, so a true loaded flag means the chunk grid and overlay are in place.
        loaded = true;
    }

    /**
     * Draws the chunks covering map units fromX..toX and fromY..toY into the screen span dstX to
     * dstRight, with the map's fromY at the screen row dstBottom. hidden holds the icon ids of
     * objects left out; the objects drawn whose icon id is in shaded are lit with a disc of radius
     * lightR at alpha lightG, which runs only when shaded is non-null and lightR is positive.
     */
    public final void draw(int fromX, int fromY, int toX, int toY, int dstX, int dstRight, int dstBottom, HashSet hidden, HashSet shaded, int lightR, int lightG, boolean animate) {
        ChunkRange cr = chunkRange(fromX, fromY, toX, toY);

        float mapScale = snapScale(dstRight - dstX, toX - fromX);
        // Scale is held as 64ths; a scale of 2.0 gives 128.
        int mapScalePct = (int) (mapScale * 64.0F);
        int mapX = originX + fromX;
        int mapY = originY + fromY;
        for (int cx = cr.startX; cx < cr.countX + cr.startX; ++cx) {
            for (int cz = cr.startY; cz < cr.startY + cr.countY; ++cz) {
                if (animate) {
                    // Animation steps even when the chunk ends up off-screen, since it runs before
                    // placement.
                    for (RenderContext ro : (Collection<RenderContext>) chunks[cx][cz].objects.values()) {
                        if (ro instanceof Animated) {
                            ((Animated) ro).animate();
                        }
                    }
                }
                Chunk chunk = chunks[cx][cz];
                int chunkX = dstX + ((chunk.baseX << 6) - mapX) * mapScalePct / 64;
                // screen y grows downwards, so chunks are placed up from the bottom edge
                int chunkZ = dstBottom - ((chunk.baseY << 6) - mapY + 64) * mapScalePct / 64;
                // A null hidden set is replaced with an empty set, so chunks always receive a
                // non-null set.
                HashSet tileSet = hidden;
                if (tileSet == null) {
                    tileSet = new HashSet();
                }
                chunk.drawTiles(chunkX, chunkZ, tileSet, mapScalePct);
                chunk.drawOverlays(chunkX, chunkZ, tileSet, mapScalePct);
            }
        }
        if (shaded != null && lightR > 0) {
            for (int cx = cr.startX; cx < cr.startX + cr.countX; ++cx) {
                for (int cz = cr.startY; cz < cr.countY + cr.startY; ++cz) {
                    chunks[cx][cz].shade(shaded, lightR, lightG);
                }
            }
        }
    }

    /**
     * Converts a map-unit rectangle into a range of grid indices, clamped to the loaded chunk
     * grid.
     */
    final ChunkRange chunkRange(int fromX, int fromY, int toX, int toY) {
        ChunkRange cr = new ChunkRange(this);
        int mapX = originX + fromX;
        int mapY = fromY + originY;
        int mapX2 = toX + originX;
        int mapY2 = toY + originY;

        // Division truncates toward zero, so this floor holds only for non-negative map units.
        int chunkX = mapX / 64;
        int chunkZ = mapY / 64;
        int chunkX2 = mapX2 / 64;
        int chunkZ2 = mapY2 / 64;
        cr.countX = chunkX2 - chunkX + 1;
        cr.countY = chunkZ2 - chunkZ + 1;
        cr.startX = chunkX - data.minChunkX;
        cr.startY = chunkZ - data.minChunkY;
        // clamp the range to the loaded chunks
        if (cr.startX < 0) {
            cr.countX += cr.startX;
            cr.startX = 0;
        }
        // A range running past the grid end is cut to the chunks that remain.
        if (cr.startX > chunks.length - cr.countX) {
            cr.countX = chunks.length - cr.startX;
        }
        if (cr.startY < 0) {
            cr.countY += cr.startY;
            cr.startY = 0;
        }
        if (cr.startY > chunks[0].length - cr.countY) {
            cr.countY = chunks[0].length - cr.startY;
        }
        cr.countX = Math.min(cr.countX, chunks.length);
        cr.countY = Math.min(cr.countY, chunks[0].length);
        return cr;
    }

    // scale is kept within [1, 8] and snapped to a whole number when close to one

    static float snapScale(int px, int mapDim) {
        float scale = (float) px / (float) mapDim;
        if (scale > 8.0F) {
            return 8.0F;
        } else if (scale < 1.0F) {
            return 1.0F;
        } else {
            int roundUp = Math.round(scale);
            if (Math.abs(roundUp - scale) < 0.05F) {
                return roundUp;
            }
            return scale;
        }
    }
}
