/*
 * Wall entry exposing its position, hash and plane through BaseTileObject's TileObject methods,
 * with objectId held beside the hash in its own field.
 */
package app.scene2.object;

import java.awt.Shape;

import app.actor.Renderable;

/**
 * Wall with up to three renderables. Its plane is set separately via setPlane.
 */
public final class WallObject extends BaseTileObject {

    public long hash;
    public int x;
    public int y;
    public int z;
    public Renderable renderable;
    public Renderable renderable2;
    public Renderable renderable3;
    public int objectId;
    private int plane;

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

    @Override
    public final int getX() {
        return x;
    }

    @Override
    public final int getY() {
        return y;
    }

    @Override
    public final long getHash() {
        return hash;
    }

    @Override
    public final Shape getClickbox() {
        // Any caller of getClickbox on this type gets an exception rather than null, so check the
        // type before asking for a hull.
        throw new UnsupportedOperationException();
    }

}
