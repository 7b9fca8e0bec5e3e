package net.runelite.api.model;

import java.awt.Polygon;

/**
 * Stand-in for the plugin host's convex-hull helper, which is not served from a registry: the
 * hull of a set of canvas points found by gift wrapping (Jarvis march).
 */
public final class Jarvis {

   private Jarvis() {
   }

   /**
    * The convex hull of the points (xs[i], ys[i]), its corners in order around it. Points whose x
    * is Integer.MIN_VALUE are off screen (behind the camera) and left out. Returns null when fewer
    * than three points span the hull, so a point or a line gives no shape.
    */
   public static Polygon convexHull(int[] xs, int[] ys) {
      int count = Math.min(xs.length, ys.length);
      int start = -1;
      // The leftmost point (lowest y among equals) is always on the hull.
      for (int i = 0; i < count; i++) {
         if (xs[i] == Integer.MIN_VALUE) {
            continue;
         }
         if (start == -1 || xs[i] < xs[start] || xs[i] == xs[start] && ys[i] < ys[start]) {
            start = i;
         }
      }
      if (start == -1) {
         return null;
      }

      Polygon hull = new Polygon();
      int current = start;
      do {
         hull.addPoint(xs[current], ys[current]);
         int next = -1;
         for (int i = 0; i < count; i++) {
            if (xs[i] == Integer.MIN_VALUE || xs[i] == xs[current] && ys[i] == ys[current]) {
               continue;
            }
            if (next == -1) {
               next = i;
               continue;
            }
            long turn = cross(xs[current], ys[current], xs[next], ys[next], xs[i], ys[i]);
            // A point on the right of current -> next replaces next; of points on one line the
            // farthest is kept, so collinear points along an edge are skipped.
            if (turn < 0 || turn == 0 && distance(xs[current], ys[current], xs[i], ys[i]) > distance(xs[current], ys[current], xs[next], ys[next])) {
               next = i;
            }
         }
         if (next == -1) {
            // Every point lies on the current one.
            break;
         }
         current = next;
         // A hull never has more corners than points; this also stops a march that cannot close.
      } while ((xs[current] != xs[start] || ys[current] != ys[start]) && hull.npoints <= count);

      if (hull.npoints < 3) {
         return null;
      }
      return hull;
   }

   /**
    * The z of (b - a) x (c - a): positive when c lies left of the line a -> b.
    */
   private static long cross(int ax, int ay, int bx, int by, int cx, int cy) {
      return (long) (bx - ax) * (cy - ay) - (long) (by - ay) * (cx - ax);
   }

   private static long distance(int ax, int ay, int bx, int by) {
      long dx = bx - ax;
      long dy = by - ay;
      return dx * dx + dy * dy;
   }
}
