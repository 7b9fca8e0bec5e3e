package net.runelite.api;

import app.Client;
import app.actor.scene.Model;
import app.render2.Rasterizer;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;

import net.runelite.api.coords.LocalPoint;

/**
 * Stand-in for the plugin host's projection helpers, which are not served from a registry: they
 * turn scene positions into canvas pixels with the camera of the last drawn frame. The maths is
 * the one Model.render uses: positions relative to the camera are turned by the yaw, then by the
 * pitch, and divided by the depth times the projection scale; points nearer than depth 50 are
 * not projected. Local units are 128 to a tile; heights grow downwards (a higher point has a
 * smaller value), as in the scene's tile heights.
 */
public final class Perspective {

   private static final int NEAR_DEPTH = 50;
   /** Minimap pixels are local units / 32, four to a tile. */
   private static final int MINIMAP_SHIFT = 5;
   /** How far from its centre the minimap disc shows points, in minimap pixels. */
   private static final int MINIMAP_RADIUS = 80;

   private Perspective() {
   }

   /**
    * The canvas point of a local position, zOffset above the ground of the given plane, or null
    * when it lies behind the camera.
    */
   public static Point localToCanvas(Client client, LocalPoint point, int plane, int zOffset) {
      // No check that the point lies inside the scene; the real helper returns null for points
      // outside it.
      int height = Client.getTileHeight(plane, point.getX(), point.getY()) - zOffset;
      return project(client, point.getX(), point.getY(), height);
   }

   /**
    * The outline of the one tile under a local position on the client's plane.
    */
   public static Polygon getCanvasTilePoly(Client client, LocalPoint point) {
      return getCanvasTileAreaPoly(client, point, 1);
   }

   /**
    * The outline of a size by size square of tiles centred on a local position, on the client's
    * plane.
    */
   public static Polygon getCanvasTileAreaPoly(Client client, LocalPoint point, int size) {
      return getCanvasTileAreaPoly(client, point, size, size, client.plane, 0);
   }

   /**
    * The outline of a sizeX by sizeY area of tiles centred on a local position, each corner
    * zOffset above the ground of the given plane; null when a corner lies behind the camera.
    */
   public static Polygon getCanvasTileAreaPoly(Client client, LocalPoint point, int sizeX, int sizeY, int plane, int zOffset) {
      int west = point.getX() - (sizeX << 7) / 2;
      int south = point.getY() - (sizeY << 7) / 2;
      int east = point.getX() + (sizeX << 7) / 2;
      int north = point.getY() + (sizeY << 7) / 2;
      int[][] corners = {{west, south}, {east, south}, {east, north}, {west, north}};
      Polygon polygon = new Polygon();
      for (int[] corner : corners) {
         Point p = project(client, corner[0], corner[1], Client.getTileHeight(plane, corner[0], corner[1]) - zOffset);
         if (p == null) {
            return null;
         }
         polygon.addPoint(p.getX(), p.getY());
      }
      return polygon;
   }

   /**
    * Where to draw text so that it is centred over a local position, zOffset above the ground of
    * the client's plane; null when the position lies behind the camera.
    */
   public static Point getCanvasTextLocation(Client client, Graphics2D graphics, LocalPoint point, String text, int zOffset) {
      Point p = localToCanvas(client, point, client.plane, zOffset);
      if (p == null) {
         return null;
      }
      FontMetrics metrics = graphics.getFontMetrics();
      return new Point(p.getX() - metrics.stringWidth(text) / 2, p.getY());
   }

   /**
    * The canvas point of a local position on the minimap, which is centred on the local player
    * and turned by the map angle; null when it falls outside the minimap disc.
    */
   public static Point localToMinimap(Client client, LocalPoint point) {
      LocalPoint player = client.getLocalPlayerLocation();
      if (player == null) {
         return null;
      }
      int dx = (point.getX() >> MINIMAP_SHIFT) - (player.getX() >> MINIMAP_SHIFT);
      int dy = (point.getY() >> MINIMAP_SHIFT) - (player.getY() >> MINIMAP_SHIFT);
      if (dx * dx + dy * dy >= MINIMAP_RADIUS * MINIMAP_RADIUS) {
         return null;
      }
      int angle = client.getMapAngle() & 2047;
      int sin = Rasterizer.sinTable[angle];
      int cos = Rasterizer.cosTable[angle];
      int x = dy * sin + dx * cos >> 16;
      int y = dy * cos - dx * sin >> 16;
      // Map north is up on the canvas, where y grows downwards.
      return new Point(client.getMinimapX() + x, client.getMinimapY() - y);
   }

   /**
    * The outline on the canvas of a model standing on the ground of the client's plane at a
    * local position, turned by orientation (0..2047); null without a model or when it is behind
    * the camera.
    */
   public static Shape getClickbox(Client client, Model model, int orientation, LocalPoint point) {
      if (model == null) {
         return null;
      }
      int height = Client.getTileHeight(client.plane, point.getX(), point.getY());
      return model.getScreenHull(point.getX(), point.getY(), orientation, height);
   }

   /**
    * The outline on the canvas of a model at local position (x, y) and height z, turned by
    * orientation (0..2047); null without a model or when it is behind the camera.
    */
   public static Shape getClickbox(Client client, Model model, int orientation, int x, int y, int z) {
      if (model == null) {
         return null;
      }
      return model.getScreenHull(x, y, orientation, z);
   }

   /**
    * Projects count model vertices onto the canvas. Each vertex (x3d, y3d) is turned about the
    * vertical axis by orientation (0..2047) the way Model.render turns it, then placed at local
    * position (x, y) and height z + z3d. Vertices behind the camera get Integer.MIN_VALUE as
    * their canvas x and y.
    */
   public static void modelToCanvas(Client client, int count, int x, int y, int z, int orientation, int[] x3d, int[] y3d, int[] z3d, int[] x2d, int[] y2d) {
      int sin = Rasterizer.sinTable[orientation & 2047];
      int cos = Rasterizer.cosTable[orientation & 2047];
      for (int i = 0; i < count; i++) {
         int vx = x3d[i];
         int vy = y3d[i];
         int rx = vy * sin + vx * cos >> 16;
         int ry = vy * cos - vx * sin >> 16;
         Point p = project(client, x + rx, y + ry, z + z3d[i]);
         if (p == null) {
            x2d[i] = Integer.MIN_VALUE;
            y2d[i] = Integer.MIN_VALUE;
         } else {
            x2d[i] = p.getX();
            y2d[i] = p.getY();
         }
      }
   }

   /**
    * The canvas point of local position (x, y) at height z, or null when it is nearer than the
    * near plane.
    */
   private static Point project(Client client, int x, int y, int z) {
      int dx = x - client.getCameraX();
      int dy = y - client.getCameraY();
      int dz = z - client.getCameraZ();
      int yaw = client.getCameraYaw() & 2047;
      int pitch = client.getCameraPitch() & 2047;
      int yawSin = Rasterizer.sinTable[yaw];
      int yawCos = Rasterizer.cosTable[yaw];
      int pitchSin = Rasterizer.sinTable[pitch];
      int pitchCos = Rasterizer.cosTable[pitch];
      int rx = dy * yawSin + dx * yawCos >> 16;
      int rz = dy * yawCos - dx * yawSin >> 16;
      int ry = dz * pitchCos - rz * pitchSin >> 16;
      int depth = dz * pitchSin + rz * pitchCos >> 16;
      if (depth < NEAR_DEPTH) {
         return null;
      }
      int scale = Rasterizer.renderState.scale;
      int canvasX = Client.viewportX + Client.viewportWidth / 2 + rx * scale / depth;
      int canvasY = Client.viewportY + Client.viewportHeight / 2 + ry * scale / depth;
      return new Point(canvasX, canvasY);
   }
}
