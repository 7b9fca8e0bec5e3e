package net.runelite.api;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * Stand-in for the plugin host's scene-object interface, which is not served from a registry:
 * the members the scene objects implement. Positions are local units (128 to a tile); canvas
 * points and shapes are in canvas pixels, or null when off screen.
 */
public interface TileObject {

   long getHash();

   int getX();

   int getY();

   /**
    * The height the object stands at, in the same units and sign as the scene's tile heights.
    */
   int getZ();

   int getPlane();

   int getId();

   WorldPoint getWorldLocation();

   LocalPoint getLocalLocation();

   Point getCanvasLocation();

   Point getCanvasLocation(int zOffset);

   Polygon getCanvasTilePoly();

   Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset);

   Point getMinimapLocation();

   /**
    * The outline of the object's model on the canvas, or null when it has none on screen.
    */
   Shape getClickbox();
}
