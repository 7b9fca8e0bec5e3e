package net.runelite.client.util;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Stand-in for the plugin host's Swing helpers, which are not served from a registry: the two
 * members the launcher calls before it builds its frame.
 */
public final class SwingUtil {

   private SwingUtil() {
   }

   /**
    * Swing defaults for the launcher. Popups are heavyweight so that combo-box lists and
    * tooltips show above the game's AWT canvas, and tooltips (long HTML texts on the settings
    * pages) stay up until the mouse leaves. A click that closes a popup is used up by the popup,
    * so closing a combo-box list does not also click the game behind it.
    */
   public static void setupDefaults() {
      JPopupMenu.setDefaultLightWeightPopupEnabled(false);
      ToolTipManager toolTips = ToolTipManager.sharedInstance();
      toolTips.setLightWeightPopupEnabled(false);
      toolTips.setInitialDelay(300);
      toolTips.setDismissDelay(Integer.MAX_VALUE);
      UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);
   }

   /**
    * Makes font the default font of every Swing component type: each font entry of the current
    * look-and-feel defaults is replaced.
    */
   public static void setFont(Font font) {
      FontUIResource resource = new FontUIResource(font);
      UIDefaults defaults = UIManager.getLookAndFeelDefaults();
      // Reading a lazy entry replaces it in the table, so the keys are copied before any read.
      List<Object> keys = new ArrayList<>(defaults.keySet());
      for (Object key : keys) {
         if (defaults.get(key) instanceof Font) {
            UIManager.put(key, resource);
         }
      }
   }
}
