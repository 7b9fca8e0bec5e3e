package net.runelite.api;

/**
 * Stand-in for the plugin host's immutable integer point, which is not served from a registry:
 * used for mouse positions mapped into game space.
 */
public final class Point {

   private final int x;
   private final int y;

   public Point(int x, int y) {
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
