/*
 * Builds the stretched-mode settings panel. Its three checkboxes and its scale spinner write
 * straight into Client setters, reapply stretching and save settings on every change. refresh
 * copies the client's current values back into the widgets. toGamePoint maps a point from the
 * client's real size onto the stretched size, using the ratio between the two dimensions on each
 * axis.
 */
package app.hd.ui;

import app.Client;
import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import lombok.Getter;

import net.runelite.api.Point;
import net.runelite.client.plugins.config.Units;

public final class StretchSettings {

    @Getter
    private static JPanel panel = new JPanel();
    private static JCheckBox performanceBox = new JCheckBox();
    private static JCheckBox integerScalingBox = new JCheckBox();
    private static JCheckBox keepAspectBox = new JCheckBox();
    /**
     * This is assigned only when build runs, which is why refresh checks it for null; the spinner
     * listener also reads it through this field, not through a local variable.
     */
    private static JSpinner resizableScaleSpinner;

    /**
     * Pulls every value from Client into the widgets, so the panel matches the client after its
     * settings change elsewhere, for example after loading.
     */
    public static void refresh() {
        if (performanceBox != null) {
            performanceBox.setSelected(Client.instance.isPerformanceMode());
        }
        if (integerScalingBox != null) {
            integerScalingBox.setSelected(Client.instance.isIntegerScaling());
        }
        if (keepAspectBox != null) {
            keepAspectBox.setSelected(Client.instance.isKeepAspectRatio());
        }
        if (resizableScaleSpinner != null) {
            resizableScaleSpinner.setValue(Client.instance.getResizableScale());
        }
    }

    public static JPanel build() {
        PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.STRETCHED);

        PanelBuilder.addCheckBoxWithTooltip(42, "Increased performance mode", "Uses a fast algorithm when stretching, lowering quality but increasing performance.", performanceBox, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Every checkbox follows the same order: set the client flag, reapply stretching
                // with the new flag, then save.
                Client.instance.setPerformanceMode(performanceBox.isSelected());
                Client.instance.applyStretched(true);
                SettingsIO.saveSettings();
            }
        });

        PanelBuilder.addCheckBoxWithTooltip(72, "Integer scaling", "Forces use of a whole number scale factor when stretching.", integerScalingBox, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Client.instance.setIntegerScaling(integerScalingBox.isSelected());
                Client.instance.applyStretched(true);
                SettingsIO.saveSettings();
            }
        });

        PanelBuilder.addCheckBoxWithTooltip(102, "Keep aspect ratio", "Keeps the aspect ratio when stretching.", keepAspectBox, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Client.instance.setKeepAspectRatio(keepAspectBox.isSelected());
                Client.instance.applyStretched(true);
                SettingsIO.saveSettings();
            }
        });

        // The spinner value is cast straight to an int. Any exception thrown while reading or
        // applying it is swallowed, and the remaining apply and save steps are skipped.
        resizableScaleSpinner = PanelBuilder.addSpinnerWithTooltip(132, 80, "Resizable scaling", "In resizable mode, the game is reduced in size this much before it's stretched.", 50, 0, 100, Units.PERCENT, panel, (e) -> {
            try {
                Client.instance.setResizableScale((int) resizableScaleSpinner.getValue());
                Client.instance.applyStretched(true);
                SettingsIO.saveSettings();
            } catch (Exception ex) {
            }
        });

        return panel;
    }

    public static Point toGamePoint(int x, int y) {
        Dimension realDim = Client.instance.getClientDimension();
        Dimension stretchedDim = Client.instance.getStretchedDimension();

        // Compute scaling
        int gameX = (int) (x / (realDim.width / stretchedDim.getWidth()));
        // Each axis divides by real/stretched as a double and truncates the result. With a real
        // width of 1530 and a stretched width of 765 the ratio is 2.0, so x 301 becomes 150. A
        // zero real size gives a ratio of 0, and for a positive coordinate the cast turns the
        // resulting infinity into Integer.MAX_VALUE.
        int gameY = (int) (y / (realDim.height / stretchedDim.getHeight()));

        return new Point(gameX, gameY);
    }
}
