/*
 * Scene object made of two renderables at one local point, the first placed with an extra offset.
 * Its clickbox merges the hulls of both renderables' models into one Shapes, returns whichever
 * single hull exists, or returns null.
 */
package app.scene2.object;

import java.awt.Shape;

import app.Client;
import app.actor.Renderable;
import app.actor.scene.Model;
import net.runelite.api.Perspective;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.geometry.Shapes;

public final class CompositeObject extends BaseTileObject {

    public long hash = 0;
    public int flags = 0;
    public Renderable renderable;
    public Renderable renderable2;
    public int x;
    public int y;
    public int z;
    public int rawFlags;
    public int rawOrientation;
    public int offsetX;
    public int offsetY;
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

    @Override
    public final Shape getClickbox() {
        // A renderable that is already a Model is used as is. Any other builds one through
        // getModel, which for an AnimatedModel also advances its animation.
        Shape p1 = Perspective.getClickbox(Client.instance, (renderable == null ? null : renderable instanceof Model ? (Model) renderable : renderable.getModel()), 0, new LocalPoint(getX() + offsetX, getY() + offsetY));
        Shape p2 = Perspective.getClickbox(Client.instance, (renderable2 == null ? null : renderable2 instanceof Model ? (Model) renderable2 : renderable2.getModel()), 0, new LocalPoint(getX(), getY()));
        // Null only when neither renderable yields a hull, e.g. both are null.
        if (p1 == null && p2 == null)
            return null;

        if (p1 != null && p2 != null) {
            return new Shapes<>(p1, p2);
        }
        if (p1 != null)
            return p1;

        return p2;
    }

}
