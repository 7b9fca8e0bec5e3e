/*
 * Handles clicks on the macOS workaround checkbox, deciding by the stored config value rather than
 * by the box state. Turning it on unticks the box and asks for confirmation; the confirm listener
 * ticks it, stores true and saves. Turning it off stores false and saves at once.
 */
package app.hd.ui;

import settings.SettingsIO;
import app.ui.widgets.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import net.runelite.client.plugins.hd.HdPluginConfig;

final class MacosWorkaroundAction extends AbstractAction {
   public final void actionPerformed(ActionEvent e) {
      if (!HdPluginConfig.macosIntelWorkaround()) {
         // Keep the box unchecked until the user confirms the warning
         HdSettingsPanel.macosWorkaroundBox.setSelected(false);
         Dialogs.showConfirm(
            "Warning!",
            "<html><center>This setting can cause the client to crash, and it can be difficult to undo.<br>Only enable it if you are seeing broken colors on Mac.<br>Are you sure you want to enable this setting?</center></html>",
            new ActionListener() {
               public final void actionPerformed(ActionEvent e) {
                  // Closes the shared root frame before the box is ticked and the value stored.
                  JOptionPane.getRootFrame().dispose();
                  HdSettingsPanel.macosWorkaroundBox.setSelected(true);
                  HdPluginConfig.setMacosIntelWorkaround(HdSettingsPanel.macosWorkaroundBox.isSelected());
                  SettingsIO.saveHdSettings();
               }
            }
         );
      } else {
         HdPluginConfig.setMacosIntelWorkaround(false);
         SettingsIO.saveHdSettings();
      }
   }
}
