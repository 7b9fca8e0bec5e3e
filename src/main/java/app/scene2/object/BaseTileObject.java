/*
 * Supplies the shared TileObject methods for the scene object types, building them from each
 * subclass's hash, local x/y and plane. It projects them through the RuneLite Perspective helpers
 * using the Client.instance singleton. SizedObject is special-cased for world location and tile
 * polygon, where its tile span replaces the single tile.
 */
package app.scene2.object;

import java.awt.Graphics2D;
import java.awt.Polygon;

import app.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.TileObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public abstract class BaseTileObject implements TileObject {
    @Override
    public int getId() {
        // The unsigned shift drops the low 17 bits of the hash and narrows the bits above them to
        // an int ID.
        return (int)(getHash() >>> 17);
    }

    @Override
    public WorldPoint getWorldLocation() {
        // Multi-tile objects report their centre tile in scene coordinates: min 10 and max 12 give
        // 10 + 2/2 = 11.
        if (this instanceof SizedObject) {
            SizedObject sized = (SizedObject)this;
            int tileX = sized.minTileX;
            int tileY = sized.minTileY;
            int sizeX = sized.maxTileX - tileX;
            int sizeY = sized.maxTileY - tileY;
            return WorldPoint.fromScene(Client.instance, tileX + sizeX / 2, tileY + sizeY / 2, getPlane());
        }
        return WorldPoint.fromLocal(Client.instance, getX(), getY(), getPlane());
    }

    @Override
    public LocalPoint getLocalLocation() {
        return new LocalPoint(getX(), getY());
    }

    @Override
    public Point getCanvasLocation() {
        return this.getCanvasLocation(0);
    }

    @Override
    public Point getCanvasLocation(int zOffset) {
        return Perspective.localToCanvas(Client.instance, getLocalLocation(), getPlane(), zOffset);
    }

    @Override
    public Polygon getCanvasTilePoly() {
        int sizeX = 1;
        int sizeY = 1;
        if (this instanceof SizedObject) {
            // Inclusive tile spans, so the polygon covers the whole footprint.
            sizeX = ((SizedObject)this).getWidth();
            sizeY = ((SizedObject)this).getHeight();
        }
        return Perspective.getCanvasTileAreaPoly(Client.instance, getLocalLocation(), sizeX, sizeY, getPlane(), 0);
    }

    @Override
    public Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset) {
        return Perspective.getCanvasTextLocation(Client.instance, graphics, getLocalLocation(), text, zOffset);
    }

    @Override
    public Point getMinimapLocation() {
        return Perspective.localToMinimap(Client.instance, getLocalLocation());
    }
}
