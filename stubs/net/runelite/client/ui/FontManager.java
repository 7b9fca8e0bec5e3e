package net.runelite.client.ui;

import java.awt.Font;

/**
 * Stand-in for the plugin host's font manager, which is not served from a registry. The host
 * ships its own game fonts; no font files exist here, so these are the JVM's logical Dialog
 * font in the sizes the settings panels lay out for (22 pixel rows).
 */
public final class FontManager {

   private static final Font RUNESCAPE_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
   private static final Font RUNESCAPE_SMALL_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);
   private static final Font RUNESCAPE_BOLD_FONT = new Font(Font.DIALOG, Font.BOLD, 12);

   private FontManager() {
   }

   public static Font getRunescapeFont() {
      return RUNESCAPE_FONT;
   }

   public static Font getRunescapeSmallFont() {
      return RUNESCAPE_SMALL_FONT;
   }

   public static Font getRunescapeBoldFont() {
      return RUNESCAPE_BOLD_FONT;
   }
}
