package app.map.layer;

import app.render2.SoftCanvas;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * One chunk of a TileMap: 64 by 64 tiles on each plane and the objects on them. Floors take their
 * colour from the map's colour table (floor id to 0xRRGGBB); a floor id missing from it is drawn
 * grey.
 */
final class Chunk {

    /** The tile shape masks of each tile size, shared by all chunks. */
    static final SharedState sharedState = new SharedState();

    /** The chunk's position, in chunks. */
    final int baseX;
    final int baseY;
    private final int planes;
    /**
     * Floor id to colour; colour() takes only Integer values and treats anything else as missing.
     */
    private final HashMap colours;
    /** The objects on the chunk, by the order they were read in. */
    final Map<Integer, RenderContext> objects = new HashMap<>();
    /**
     * Null until load succeeds; drawTiles reads it with no null check.
     */
    private MapData.Tiles tiles;

    Chunk(int chunkX, int chunkY, int planes, HashMap colours) {
        this.baseX = chunkX;
        this.baseY = chunkY;
        this.planes = planes;
        this.colours = colours;
    }

    /**
     * Takes the tiles and objects stored under pos in the map's chunks.
     *
     * @throws IllegalStateException when there are none
     */
    void load(TilePos pos, HashMap chunks) {
        // A fresh TilePos finds the stored entry because TilePos compares by value.
        tiles = (MapData.Tiles) chunks.get(pos);
        if (tiles == null) {
            throw new IllegalStateException("no tiles for chunk " + pos.x + "," + pos.y);
        }
        for (RenderContext object : tiles.objects) {
            // Keys run from 0 upward in list order; a second load appends after the first.
            objects.put(objects.size(), object);
        }
    }

    /**
     * Draws the floors of every plane, lowest first, with the chunk's top-left at (x, y) and a tile
     * scale64 / 64 pixels wide. hidden names objects, which tiles do not have: every floor is drawn.
     */
    void drawTiles(int x, int y, HashSet hidden, int scale64) {
        // Masks are built for the tile size rounded up to whole pixels: scale64 100 gives size 2.
        TileFrames frames = sharedState.frames((scale64 + 63) / 64);
        for (int plane = 0; plane < planes; plane++) {
            byte[] underlays = tiles.underlays[plane];
            byte[] overlays = tiles.overlays[plane];
            byte[] shapes = tiles.shapes[plane];
            for (int tileY = 0; tileY < 64; tileY++) {
                // Row 0 is the south edge, drawn lowest on the screen.
                int top = y + (63 - tileY) * scale64 / 64;
                // Each edge is rounded down on its own, so neighbouring tiles meet with no gap or
                // overlap. With scale64 96, the sizes alternate 1 and 2.
                int height = y + (64 - tileY) * scale64 / 64 - top;
                for (int tileX = 0; tileX < 64; tileX++) {
                    int tile = tileY * 64 + tileX;
                    int under = underlays[tile] & 0xff;
                    int over = overlays[tile] & 0xff;
                    // A tile with neither floor is left as it is.
                    if (under == 0 && over == 0) {
                        continue;
                    }
                    int left = x + tileX * scale64 / 64;
                    int width = x + (tileX + 1) * scale64 / 64 - left;
                    int shape = (shapes[tile] & 0xff) >> 2;
                    // Shape 0 and shapes above 11 fill the whole tile with the overlay, or with
                    // the underlay if there is no overlay.
                    if (over == 0 || shape == 0 || shape > 11) {
                        SoftCanvas.fillRect(left, top, width, height, colour(over != 0 ? over : under));
                    } else {
                        // An overlay shape with no underlay leaves what lies under it showing.
                        int back = under == 0 ? 0 : 0xff000000 | colour(under);
                        // The rotation is the low two bits of the shape byte, the shape the six
                        // above them.
                        frames.draw(left, top, back, 0xff000000 | colour(over), width, height, shape, shapes[tile] & 3);
                    }
                }
            }
        }
    }

    /**
     * Draws the objects whose icon id is not in hidden, each centred on its tile; the chunk's
     * top-left is at (x, y) and a tile is scale64 / 64 pixels wide.
     */
    void drawOverlays(int x, int y, HashSet hidden, int scale64) {
        for (RenderContext object : objects.values()) {
            // Cleared first, so shade lights only objects drawn in this pass.
            object.drawn = false;
            // Objects on a plane the chunk does not have are skipped as well.
            if (object.plane >= planes || hidden.contains(object.id)) {
                continue;
            }
            // The tile centre is counted in half tiles, (2 * tile + 1) * scale64 / 128. With
            // scale64 128, tileX 0 lands 1 pixel right of x. y is flipped as in drawTiles.
            object.draw(x + (object.tileX * 2 + 1) * scale64 / 128, y + ((63 - object.tileY) * 2 + 1) * scale64 / 128);
        }
    }

    /**
     * Lights up the objects drawn by the last drawOverlays whose icon id is in flashed: a white
     * disc of the given radius at the given alpha (out of 256) over each.
     */
    void shade(HashSet flashed, int radius, int alpha) {
        for (RenderContext object : objects.values()) {
            if (object.drawn && flashed.contains(object.id)) {
                SoftCanvas.fillCircle(object.screenX, object.screenY, radius, 0xffffff, alpha);
            }
        }
    }

    private int colour(int floor) {
        Object rgb = colours == null ? null : colours.get(floor);
        // A stored colour's top byte is dropped.
        return rgb instanceof Integer ? (Integer) rgb & 0xffffff : 0x808080;
    }

    /**
     * The tile shape masks, built once per tile size: for shapes 1 to 8, a size by size mask in each
     * of the four quarter turns.
     */
    static final class SharedState {

        /**
         * Keyed by tile size in pixels.
         */
        private final HashMap<Integer, TileFrames> bySize = new HashMap<>();

        /** Drops the masks built so far. */
        void init() {
            bySize.clear();
        }

        TileFrames frames(int size) {
            TileFrames frames = bySize.get(size);
            if (frames == null) {
                frames = new TileFrames(size);
                // Shape s is stored at index s - 1, each with its four rotations.
                frames.frames = new byte[8][4][];
                for (int shape = 1; shape <= 8; shape++) {
                    byte[] mask = mask(shape, size);
                    for (int rotation = 0; rotation < 4; rotation++) {
                        frames.frames[shape - 1][rotation] = mask;
                        // Rotation r holds the mask turned r quarter turns clockwise.
                        mask = turn(mask, size);
                    }
                }
                bySize.put(size, frames);
            }
            return frames;
        }

        /**
         * The unturned mask of a shape, row by row from the top: 1 a half cut on the diagonal
         * (south-west part), 2 a small south-west corner, 3 all but a small north-east corner,
         * 4 the west half, 5 the south-west quarter, 6 all but the north-east quarter, 7 a band
         * along the diagonal and 8 a quarter disc about the south-west corner.
         */
        private static byte[] mask(int shape, int size) {
            byte[] mask = new byte[size * size];
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // Pixels are sampled at their centres. up counts from the bottom edge, so the
                    // south-west corner is (0, 0).
                    float fx = (col + 0.5F) / size;
                    float up = 1.0F - (row + 0.5F) / size;
                    boolean in;
                    switch (shape) {
                        case 1: in = fx + up < 1.0F; break;
                        case 2: in = fx + up < 0.5F; break;
                        case 3: in = fx + up < 1.5F; break;
                        case 4: in = fx < 0.5F; break;
                        case 5: in = fx < 0.5F && up < 0.5F; break;
                        case 6: in = fx < 0.5F || up < 0.5F; break;
                        case 7: in = Math.abs(fx + up - 1.0F) < 0.25F; break;
                        // Shape 8; frames only asks for shapes 1 to 8.
                        default: in = fx * fx + up * up < 1.0F; break;
                    }
                    mask[row * size + col] = (byte) (in ? 1 : 0);
                }
            }
            return mask;
        }

        /** The mask turned a quarter turn clockwise. */
        private static byte[] turn(byte[] mask, int size) {
            byte[] turned = new byte[size * size];
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // Row r, column c moves to row c, column size - 1 - r, so the top row becomes
                    // the right column.
                    turned[col * size + (size - 1 - row)] = mask[row * size + col];
                }
            }
            return turned;
        }
    }
}
