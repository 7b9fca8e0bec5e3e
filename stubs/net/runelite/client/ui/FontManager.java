package net.runelite.client.ui;

import java.awt.Font;

/**
 * Stand-in for the plugin host's font manager, which is not served from a registry. The host
 * ships its own game fonts; no font files exist here, so these are the JVM's logical Dialog
 * font in the sizes the settings panels lay out for (22 pixel rows).
 */
public final class FontManager {

   private static final Font DIALOG_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
   private static final Font DIALOG_SMALL_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);
   private static final Font DIALOG_BOLD_FONT = new Font(Font.DIALOG, Font.BOLD, 12);

   private FontManager() {
   }

   public static Font getRunescapeFont() {
      return DIALOG_FONT;
   }

   public static Font getRunescapeSmallFont() {
      return DIALOG_SMALL_FONT;
   }

   public static Font getRunescapeBoldFont() {
      return DIALOG_BOLD_FONT;
   }
}
