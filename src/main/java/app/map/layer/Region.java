/*
 * Region read from a packet, tested for containment, and used to translate points.
 */
package app.map.layer;

import app.io.Packet;

public interface Region {

    void read(Packet packet);

    void clampBounds(Bounds b);

    boolean contains(int z, int x, int y);

    int[] offsetOf(int z, int worldX, int worldY);
}
