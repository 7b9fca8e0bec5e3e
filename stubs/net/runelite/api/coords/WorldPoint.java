package net.runelite.api.coords;

import app.Client;

/**
 * Stand-in for the plugin host's world point, which is not served from a registry: a tile in
 * world coordinates, found from scene or local coordinates by adding the scene's base tile.
 */
public final class WorldPoint {

   private final int x;
   private final int y;
   private final int plane;

   public WorldPoint(int x, int y, int plane) {
      this.x = x;
      this.y = y;
      this.plane = plane;
   }

   /**
    * The world tile holding a local position; a tile is 128 local units.
    */
   public static WorldPoint fromLocal(Client client, int x, int y, int plane) {
      return fromScene(client, x >> 7, y >> 7, plane);
   }

   /**
    * The world tile of a scene tile.
    */
   public static WorldPoint fromScene(Client client, int x, int y, int plane) {
      return new WorldPoint(x + client.getBaseX(), y + client.getBaseY(), plane);
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public int getPlane() {
      return plane;
   }
}
