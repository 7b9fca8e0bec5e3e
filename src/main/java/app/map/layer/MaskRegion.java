/*
 * Reads a layered region from a packet, tests whether a point lies in it and shifts contained
 * points by a fixed amount. Horizontal units are 64 per chunk and 8 per block. read must run
 * before the other methods, since every field starts at zero.
 */
package app.map.layer;

import app.io.Packet;

public final class MaskRegion implements Region {

    private int layer;
    private int layerCount;
    private int chunkMinX;
    private int chunkMinY;
    private int chunkMaxX;
    private int chunkMaxY;
    private int blockMinX;
    private int blockMinY;
    private int blockMaxX;
    private int blockMaxY;
    private int offsetX;
    private int offsetY;

    @Override
    public final void clampBounds(Bounds bounds) {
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
        // The layer range is half-open, so a layerCount of 0 matches nothing.
        if (z >= layer && z < layer + layerCount) {
            // Example: chunkMinX 50, blockMinX 2 and blockMaxX 3 accept x from 3216 to 3231; the
            // +7 takes in all eight units of the last block.
            if (x >= (chunkMinX << 6) + (blockMinX << 3) && x <= (chunkMinX << 6) + (blockMaxX << 3) + 7 && y >= (chunkMinY << 6) + (blockMinY << 3) && y <= (chunkMinY << 6) + (blockMaxY << 3) + 7) {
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
            // Example: worldX 3216, chunkMaxX 40, chunkMinX 50, offsetX 5 and blockMinX 2 give
            // 3216 - 640 + 24 = 2600.
            return offsets = new int[]{worldX + ((chunkMaxX << 6) - (chunkMinX << 6)) + ((offsetX << 3) - (blockMinX << 3)), worldY + ((chunkMaxY << 6) - (chunkMinY << 6)) + ((offsetY << 3) - (blockMinY << 3))};
        }
    }

    @Override
    public final void read(Packet packet) {
        layer = packet.readUnsignedByte();
        layerCount = packet.readUnsignedByte();
        chunkMinX = packet.readUnsignedShort();
        blockMinX = packet.readUnsignedByte();
        blockMaxX = packet.readUnsignedByte();
        chunkMinY = packet.readUnsignedShort();
        blockMinY = packet.readUnsignedByte();
        blockMaxY = packet.readUnsignedByte();
        chunkMaxX = packet.readUnsignedShort();
        offsetX = packet.readUnsignedByte();
        // The byte after offsetX, like the one after offsetY, is read and dropped so that later
        // fields stay in place.
        packet.readUnsignedByte();
        chunkMaxY = packet.readUnsignedShort();
        offsetY = packet.readUnsignedByte();
        packet.readUnsignedByte();
    }
}
