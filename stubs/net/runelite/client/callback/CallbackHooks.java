package net.runelite.client.callback;

import java.awt.Graphics2D;

/**
 * Stand-in for the plugin host's drawing hooks, which are not served from a registry: it hands
 * overlay painters the graphics of the frame being drawn. The frame drawer sets it before the
 * overlays paint; until then it is null.
 */
public final class CallbackHooks {

   private static Graphics2D graphics;

   private CallbackHooks() {
   }

   /**
    * The graphics overlays draw on for the current frame, in canvas coordinates.
    */
   public static Graphics2D getGraphics() {
      return graphics;
   }

   public static void setGraphics(Graphics2D frameGraphics) {
      graphics = frameGraphics;
   }
}
