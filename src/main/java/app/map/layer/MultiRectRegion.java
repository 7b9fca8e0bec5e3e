/*
 * Reads a layered region spanning a rectangle of whole 64-unit chunks, tests points against it and
 * shifts contained points by a whole-chunk difference. clampBounds grows the given bounds to cover
 * pixelMinX to pixelMaxX and pixelMinY to pixelMaxY. read must run first.
 */
package app.map.layer;

import app.io.Packet;

public final class MultiRectRegion implements Region {

    private int layer;
    private int layerCount;
    private int chunkMinX;
    private int chunkMinY;
    private int chunkMaxX;
    private int chunkMaxY;
    private int pixelMinX;
    private int pixelMinY;
    private int pixelMaxX;
    private int pixelMaxY;

    @Override
    public final void clampBounds(Bounds bounds) {
        if (bounds.minX > pixelMinX) {
            bounds.minX = pixelMinX;
        }
        if (bounds.maxX < pixelMaxX) {
            bounds.maxX = pixelMaxX;
        }
        if (bounds.minY > pixelMinY) {
            bounds.minY = pixelMinY;
        }
        if (bounds.maxY < pixelMaxY) {
            bounds.maxY = pixelMaxY;
        }
    }

    @Override
    public final boolean contains(int z, int x, int y) {
        if (z >= layer && z < layer + layerCount) {
            // x >> 6 gives the chunk index, and the chunk test is inclusive at both ends.
            if (x >> 6 >= chunkMinX && x >> 6 <= chunkMaxX && y >> 6 >= chunkMinY && y >> 6 <= chunkMaxY) {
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
            // Example: worldX 3210, chunkMinX 50 and pixelMinX 40 give 3210 - 640 = 2570, which
            // keeps the unit's place within its chunk (10).
            return offsets = new int[]{worldX + ((pixelMinX << 6) - (chunkMinX << 6)), worldY + ((pixelMinY << 6) - (chunkMinY << 6))};
        }
    }

    @Override
    public final void read(Packet packet) {
        // The packet holds two unsigned bytes and then eight unsigned shorts, in this order.
        layer = packet.readUnsignedByte();
        layerCount = packet.readUnsignedByte();
        chunkMinX = packet.readUnsignedShort();
        chunkMinY = packet.readUnsignedShort();
        chunkMaxX = packet.readUnsignedShort();
        chunkMaxY = packet.readUnsignedShort();
        pixelMinX = packet.readUnsignedShort();
        pixelMinY = packet.readUnsignedShort();
        pixelMaxX = packet.readUnsignedShort();
        pixelMaxY = packet.readUnsignedShort();
    }
}
