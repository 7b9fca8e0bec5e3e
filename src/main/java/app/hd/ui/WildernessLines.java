/*
 * Builds the wilderness lines settings panel and keeps it in step with WildernessLinesConfig,
 * which holds the actual values. Four checkboxes switch the wilderness-only, spear, 20 line and 30
 * line options. Four color pickers set the multi, spear, 20 and 30 line colors. Every widget
 * writes to the config as soon as it changes. Checkbox clicks save settings at once, while a color
 * picker updates the config and its button on each change and saves only when the choice is
 * confirmed. refresh reads every value back from the config into the widgets, for use after the
 * config is changed elsewhere, such as by loading settings.
 */
package app.hd.ui;

import app.ui.color.ColorPicker;
import net.runelite.client.util.ColorUtil;
import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import net.runelite.client.plugins.wildernesslines.WildernessLinesConfig;

public final class WildernessLines {

    @Getter
    private static JPanel panel = new JPanel();

    /**
     * There is one checkbox per boolean option. build wires each box to a config setter, and
     * refresh sets it from the matching getter.
     */
    private static JCheckBox onlyWildernessBox = new JCheckBox();
    private static JCheckBox spearLinesBox = new JCheckBox();
    private static JCheckBox twentyLineBox = new JCheckBox();
    private static JCheckBox thirtyLineBox = new JCheckBox();

    /**
     * Each color is a picker and button pair built from the config's current color at class load.
     * The button label is # plus ColorUtil.toHex with false, in upper case.
     */
    private static ColorPicker multiLinesPicker = new ColorPicker(SwingUtilities.windowForComponent(panel),  WildernessLinesConfig.multiLinesColor(),"Multi lines", false);
    private static JButton multiLinesButton = new JButton("#" + ColorUtil.toHex(WildernessLinesConfig.multiLinesColor(), false).toUpperCase());

    private static ColorPicker spearLinesPicker = new ColorPicker(SwingUtilities.windowForComponent(panel),  WildernessLinesConfig.spearLinesColor(),"Spear lines", false);
    private static JButton spearLinesButton = new JButton("#" + ColorUtil.toHex(WildernessLinesConfig.spearLinesColor(), false).toUpperCase());

    private static ColorPicker twentyLinePicker = new ColorPicker(SwingUtilities.windowForComponent(panel),  WildernessLinesConfig.twentyLineColor(),"20 line", false);
    private static JButton twentyLineButton = new JButton("#" + ColorUtil.toHex(WildernessLinesConfig.twentyLineColor(), false).toUpperCase());

    private static ColorPicker thirtyLinePicker = new ColorPicker(SwingUtilities.windowForComponent(panel),  WildernessLinesConfig.thirtyLineColor(),"30 line", false);
    private static JButton thirtyLineButton = new JButton("#" + ColorUtil.toHex(WildernessLinesConfig.thirtyLineColor(), false).toUpperCase());

    /**
     * Overwrites every widget from the config: the booleans first, then each picker's color,
     * button background and label. The labels use the same hex form as the change listeners, so
     * they cannot differ by case.
     */
    public static void refresh(){
        if(onlyWildernessBox != null){
            onlyWildernessBox.setSelected(WildernessLinesConfig.onlyShowInWilderness());
        }
        if(spearLinesBox != null){
            spearLinesBox.setSelected(WildernessLinesConfig.showSpearLines());
        }
        if(twentyLineBox != null){
            twentyLineBox.setSelected(WildernessLinesConfig.show20Line());
        }
        if(thirtyLineBox != null){
            thirtyLineBox.setSelected(WildernessLinesConfig.show30Line());
        }
        multiLinesPicker.setColor(WildernessLinesConfig.multiLinesColor());
        multiLinesButton.setBackground(WildernessLinesConfig.multiLinesColor());
        multiLinesButton.setText("#" + ColorUtil.toHex(WildernessLinesConfig.multiLinesColor(), false).toUpperCase());

        spearLinesPicker.setColor(WildernessLinesConfig.spearLinesColor());
        spearLinesButton.setBackground(WildernessLinesConfig.spearLinesColor());
        spearLinesButton.setText("#" + ColorUtil.toHex(WildernessLinesConfig.spearLinesColor(), false).toUpperCase());

        twentyLinePicker.setColor(WildernessLinesConfig.twentyLineColor());
        twentyLineButton.setBackground(WildernessLinesConfig.twentyLineColor());
        twentyLineButton.setText("#" + ColorUtil.toHex(WildernessLinesConfig.twentyLineColor(), false).toUpperCase());

        thirtyLinePicker.setColor(WildernessLinesConfig.thirtyLineColor());
        thirtyLineButton.setBackground(WildernessLinesConfig.thirtyLineColor());
        thirtyLineButton.setText("#" + ColorUtil.toHex(WildernessLinesConfig.thirtyLineColor(), false).toUpperCase());
    }

    public static JPanel build() {
        PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.WILDY_LINES);

        // ---- Only show in wilderness ----
        PanelBuilder.addCheckBoxWithTooltip(42, "Only show in Wilderness", "Only show the lines if you are in the Wilderness", onlyWildernessBox, panel, new AbstractAction() {
            // Checkbox actions write the config and save at once; unlike the color pickers they
            // have no separate confirm step.
            public void actionPerformed(ActionEvent e) {
                WildernessLinesConfig.setOnlyShowInWilderness(onlyWildernessBox.isSelected());
                SettingsIO.saveSettings();
            }
        });

        // --- Custom color for multi lines ---
        PanelBuilder.addColorButton(72, "Multi line color", multiLinesPicker, multiLinesButton, WildernessLinesConfig.multiLinesColor(), panel);
        // This previews the multi line color: every change updates the config and the button, but
        // nothing is saved yet.
        multiLinesPicker.setOnChange(color -> {
            WildernessLinesConfig.setMultiLinesColor(color);
            multiLinesButton.setBackground(color);
            multiLinesButton.setText("#" + ColorUtil.toHex(color, false).toUpperCase());
        });
        // Saving happens only on confirm, after the confirmed color has been set back on the
        // picker.
        multiLinesPicker.setOnConfirm((color) -> {
            multiLinesPicker.setColor(color);
            SettingsIO.saveSettings();
        });

        // ---- Spear lines toggle ----
        PanelBuilder.addCheckBoxWithTooltip(102, "Show spear lines", "Show the area in which you can potentially speared into a multi-combat zone", spearLinesBox, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                WildernessLinesConfig.setShowSpearLines(spearLinesBox.isSelected());
                SettingsIO.saveSettings();
            }
        });

        // --- Custom color for spear lines ---
        PanelBuilder.addColorButton(132, "Spear line color", spearLinesPicker, spearLinesButton, WildernessLinesConfig.spearLinesColor(), panel);
        // This uses the same preview-then-confirm split as the multi line picker; only the config
        // setter and the button differ.
        spearLinesPicker.setOnChange(color -> {
            WildernessLinesConfig.setSpearLinesColor(color);
            spearLinesButton.setBackground(color);
            spearLinesButton.setText("#" + ColorUtil.toHex(color, false).toUpperCase());
        });
        spearLinesPicker.setOnConfirm((color) -> {
            spearLinesPicker.setColor(color);
            SettingsIO.saveSettings();
        });

        // ---- 20 Line toggle ----
        PanelBuilder.addCheckBoxWithTooltip(162, "Show 20 line", "Show a line which separates 20 from 21 wilderness", twentyLineBox, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                WildernessLinesConfig.setShow20Line(twentyLineBox.isSelected());
                SettingsIO.saveSettings();
            }
        });

        // --- Custom color for 20 lines ---
        PanelBuilder.addColorButton(192, "20 line color", twentyLinePicker, twentyLineButton, WildernessLinesConfig.twentyLineColor(), panel);
        // During a drag the 20 line color reaches the config and the button at once, but it is
        // saved only if the confirm listener below runs.
        twentyLinePicker.setOnChange(color -> {
            WildernessLinesConfig.setTwentyLineColor(color);
            twentyLineButton.setBackground(color);
            twentyLineButton.setText("#" + ColorUtil.toHex(color, false).toUpperCase());
        });
        twentyLinePicker.setOnConfirm((color) -> {
            twentyLinePicker.setColor(color);
            SettingsIO.saveSettings();
        });

        // ---- 30 Line toggle ----
        PanelBuilder.addCheckBoxWithTooltip(222, "Show 30 line", "Show a line which separates 30 from 31 wilderness", thirtyLineBox, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                WildernessLinesConfig.setShow30Line(thirtyLineBox.isSelected());
                SettingsIO.saveSettings();
            }
        });

        // --- Custom color for 30 lines ---
        PanelBuilder.addColorButton(252, "30 line color", thirtyLinePicker, thirtyLineButton, WildernessLinesConfig.thirtyLineColor(), panel);
        // The 30 line preview writes the config on each change, so the config holds the latest
        // pick even before it is confirmed and saved.
        thirtyLinePicker.setOnChange(color -> {
            WildernessLinesConfig.setThirtyLineColor(color);
            thirtyLineButton.setBackground(color);
            thirtyLineButton.setText("#" + ColorUtil.toHex(color, false).toUpperCase());
        });
        thirtyLinePicker.setOnConfirm((color) -> {
            thirtyLinePicker.setColor(color);
            SettingsIO.saveSettings();
        });

        return panel;
    }
}
