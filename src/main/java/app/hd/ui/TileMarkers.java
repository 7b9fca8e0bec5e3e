/*
 * Builds the tile marker panel: a hint label, a color button that edits Config.tileMarkerColor,
 * and a reset button that clears every marked tile after confirmation. Color edits update Config
 * and the button as the user picks. They are written out through SettingsIO.saveMarkedTiles only
 * when the color is confirmed. refreshColor copies the Config color back into the picker and the
 * button.
 */
package app.hd.ui;

import app.Client;
import app.Config;
import app.ui.color.ColorPicker;
import net.runelite.client.util.ColorUtil;
import app.playerpanel.SettingsTab;
import app.ui.widgets.Dialogs;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

public final class TileMarkers {

    @Getter
    private static JPanel panel = new JPanel();
    private static ColorPicker colorPicker = new ColorPicker(SwingUtilities.windowForComponent(panel), Config.tileMarkerColor, "Tile markers", false);
    /**
     * The button label is # followed by the color's hex digits in upper case, the same form that
     * refreshColor and the change listener write.
     */
    private static JButton colorButton = new JButton("#" + ColorUtil.toHexLower(Config.tileMarkerColor).toUpperCase());

    public static void refreshColor() {
        colorPicker.setColor(Config.tileMarkerColor);
        colorButton.setBackground(Config.tileMarkerColor);
        colorButton.setText("#" + ColorUtil.toHexLower(Config.tileMarkerColor).toUpperCase());
    }

    public static JPanel build() {
        PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.TILE_MARKER);

        PanelBuilder.addLabel(42, "Hold Shift and right click 'Mark tile'", panel);
        PanelBuilder.addColorButton(72, "Marker colors", colorPicker, colorButton, Config.tileMarkerColor, panel);

        // This is a live preview: every change writes Config and restyles the button, but nothing
        // is saved until confirm.
        colorPicker.setOnChange((colour) -> {
            Config.tileMarkerColor = colour;
            colorButton.setBackground(colour);
            colorButton.setText("#" + ColorUtil.toHexLower(colour).toUpperCase());
        });

        colorPicker.setOnConfirm((colour) -> {
            colorPicker.setColor(colour);
            SettingsIO.saveMarkedTiles();
        });

        // When the user confirms, JOptionPane's shared root frame is disposed first, then
        // Client.markedTiles is cleared and the now empty set is saved.
        PanelBuilder.addButton(102, "Reset tiles", panel, (e) -> Dialogs.showConfirm("Reset marked tiles", "Are you sure you want to remove all your marked tiles?", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.getRootFrame().dispose();
                Client.markedTiles.clear();
                SettingsIO.saveMarkedTiles();
            }
        }));

        return panel;
    }

}
