/*
 * Scene object holding up to two renderables at one local point, with its plane in a public field
 * and its elevation reported as Z. Hulls of both models are computed at that same point and
 * combined.
 */
package app.scene2.object;

import java.awt.Shape;

import app.Client;
import app.actor.Renderable;
import app.actor.scene.Model;
import net.runelite.api.Perspective;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.geometry.Shapes;

public final class GameObject extends BaseTileObject {

    public int objectId;
    public int x;
    public int y;
    public int elevation;
    public long hash = 0;
    public int rotation;
    public int frame = 0;
    public Renderable renderable;
    public Renderable renderable2;
    public int plane;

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

    @Override
    public final Shape getClickbox() {
        // Unlike CompositeObject, neither hull is offset; each model comes straight from a Model
        // renderable or from getModel.
        Shape p1 = Perspective.getClickbox(Client.instance, (renderable == null ? null : renderable instanceof Model ? (Model) renderable : renderable.getModel()), 0, new LocalPoint(getX(), getY()));
        Shape p2 = Perspective.getClickbox(Client.instance, (renderable2 == null ? null : renderable2 instanceof Model ? (Model) renderable2 : renderable2.getModel()), 0, new LocalPoint(getX(), getY()));
        // Returns the union of both hulls, a single hull, or null when neither exists.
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
