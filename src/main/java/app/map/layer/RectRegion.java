/*
 * Reads a layered region that names a single 64-unit source chunk, tests points against that chunk
 * and moves contained points by whole chunks. read must run before the other methods.
 */
package app.map.layer;

import app.io.Packet;

public final class RectRegion implements Region {

    private int layer;
    private int layerCount;
    private int chunkMinX;
    private int chunkMinY;
    private int chunkMaxX;
    private int chunkMaxY;

    @Override
    public final void clampBounds(Bounds bounds) {
        // On each axis the bounds are widened, where needed, to take in the point chunkMaxX,
        // chunkMaxY.
        if (bounds.minX > chunkMaxX) {
            bounds.minX = chunkMaxX;
        }
        if (bounds.maxX < chunkMaxX) {
            bounds.maxX = chunkMaxX;
        }
        if (bounds.minY > chunkMaxY) {
            bounds.minY = chunkMaxY;
        }
        if (bounds.maxY < chunkMaxY) {
            bounds.maxY = chunkMaxY;
        }
    }

    @Override
    public final boolean contains(int z, int x, int y) {
        if (z >= layer && z < layer + layerCount) {
            // Only chunkMinX and chunkMinY select the accepted chunk; chunkMaxX and chunkMaxY are
            // used by offsetOf and clampBounds.
            if (x >> 6 == chunkMinX && y >> 6 == chunkMinY) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int[] offsetOf(int z, int worldX, int worldY) {
        if (!contains(z, worldX, worldY)) {
            return null;
        } else {
            int[] offsets;
            // Example: worldX 3210 with chunkMinX 50 and chunkMaxX 40 gives 3210 - 640 = 2570.
            return offsets = new int[]{worldX + ((chunkMaxX << 6) - (chunkMinX << 6)), worldY + ((chunkMaxY << 6) - (chunkMinY << 6))};
        }
    }

    @Override
    public final void read(Packet packet) {
        layer = packet.readUnsignedByte();
        layerCount = packet.readUnsignedByte();
        chunkMinX = packet.readUnsignedShort();
        chunkMinY = packet.readUnsignedShort();
        chunkMaxX = packet.readUnsignedShort();
        chunkMaxY = packet.readUnsignedShort();
    }
}
