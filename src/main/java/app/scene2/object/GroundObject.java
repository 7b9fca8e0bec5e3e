/*
 * Single-renderable object on a tile, with its elevation reported as Z and its plane set
 * separately through setPlane. Its clickbox is the hull of that renderable's model at its local
 * point.
 */
package app.scene2.object;

import java.awt.Shape;

import app.Client;
import app.actor.Renderable;
import app.actor.scene.Model;
import net.runelite.api.Perspective;
import net.runelite.api.coords.LocalPoint;

public final class GroundObject extends BaseTileObject {

    public long hash;
    public Renderable renderable;
    public int x;
    public int y;
    public int elevation;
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
        return elevation;
    }

    @Override
    public final int getPlane() {
        return plane;
    }

    public final void setPlane(int plane) {
        this.plane = plane;
    }

    @Override
    public final Shape getClickbox() {
        // A null renderable passes a null model to Perspective.getClickbox; a renderable that is
        // not a Model is turned into one through getModel.
        return Perspective.getClickbox(Client.instance, (renderable == null ? null : renderable instanceof Model ? (Model) renderable : renderable.getModel()), 0, new LocalPoint(getX(), getY()));
    }

}
