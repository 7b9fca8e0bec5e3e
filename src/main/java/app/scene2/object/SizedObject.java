/*
 * Object covering a rectangle of scene tiles from minTile to maxTile inclusive, which
 * BaseTileObject uses for its centre tile and tile polygon. Orientation is kept twice, packed in
 * bits 6 and 7 of flags and in a separate field that the clickbox uses.
 */
package app.scene2.object;

import java.awt.Shape;

import app.Client;
import app.actor.Renderable;
import app.actor.scene.Model;
import net.runelite.api.Perspective;

public final class SizedObject extends BaseTileObject {

    public int x;
    public int y;
    public int z;
    public int rawWidth;
    public int rawHeight;
    public int elevation;
    public long hash = 0;
    public int flags = 0;
    public int minTileX;
    public int maxTileX;
    public int minTileY;
    public int maxTileY;
    public Renderable renderable;
    public int orientation;
    private int plane;

    @Override
    public final long getHash() {
        return hash;
    }

    @Override
    public final int getX() {
        return x;
    }

    @Override
    public final int getY() {
        return y;
    }

    @Override
    public final int getZ() {
        return z;
    }

    @Override
    public final int getPlane() {
        return plane;
    }

    public final void setPlane(int plane) {
        this.plane = plane;
    }

    public final int getOrientation() {
        // Flags 0xC0 give 3 and flags 0x40 give 1.
        return flags >> 6 & 3;
    }

    public final int getWidth() {
        // Bounds are inclusive, so tiles 10 to 12 give a width of 3.
        return maxTileX - minTileX + 1;
    }

    public final int getHeight() {
        return maxTileY - minTileY + 1;
    }

    @Override
    public final Shape getClickbox() {
        return Perspective.getClickbox(Client.instance, (renderable == null ? null : renderable instanceof Model ? (Model) renderable : renderable.getModel()), orientation, getX(), getY(), getZ());
    }

}
