package net.runelite.api.coords;

/**
 * Stand-in for the plugin host's local point, which is not served from a registry: a position
 * inside the loaded scene in local units, 128 to a tile, so tile (3, 5) starts at (384, 640).
 */
public final class LocalPoint {

   private final int x;
   private final int y;

   public LocalPoint(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }
}
