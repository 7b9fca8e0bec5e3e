/*
 * Keeps the sky color state in statics: an on switch, a preset, and a custom color with its hex
 * text. computeSkyColor turns that state into a packed 0xRRGGBB int for Client.setSkyColor. The
 * setters used by settings loading change only the fields; refresh then copies them into the combo
 * box, picker and hex button and applies the color. The panel lets the user choose a preset or a
 * custom color, and each change is pushed to the client at once. Settings are saved when a preset
 * is picked or a custom color is confirmed.
 */
package app.hd.ui;

import app.Client;
import app.ui.color.ColorPicker;
import net.runelite.client.util.ColorUtil;
import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

public final class SkyColor {

    public static boolean enabled = true;
    private static SkyPreset skyPreset = SkyPreset.DEFAULT;
    /**
     * Every writer below updates customColor and colorHex together, and colorHex is the text
     * refresh puts on the hex button.
     */
    private static Color customColor = Color.decode("#5F669D");
    public static String colorHex = "#5F669D";

    @Getter
    private static JPanel panel = new JPanel();

    private static boolean upperHex = true;
    private static JComboBox<SkyPreset> presetBox = new JComboBox<>(SkyPreset.values());
    private static ColorPicker colorPicker = new ColorPicker(SwingUtilities.windowForComponent(panel), customColor, "Custom sky color", upperHex);
    private static JButton hexButton = new JButton("#" + (upperHex ? ColorUtil.toHex(customColor) : ColorUtil.toHexLower(customColor)).toUpperCase());

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    public static String getPresetName() {
        return skyPreset.name();
    }

    public static void setPreset(String preset) {
        // The argument must be a constant name such as HD2008, not the display label; an unknown
        // or null name makes valueOf throw.
        SkyPreset tmp = SkyPreset.valueOf(preset);
        if (tmp != null) {
            skyPreset = tmp;
        }
    }

    public static void setCustomColorHex(String hex) {
        // If Color.decode rejects the string, both fields keep their old values; an accepted
        // string is stored in colorHex exactly as given, without changing its case.
        try {
            Color col = Color.decode(hex);
            customColor = col;
            colorHex = hex;
        } catch (Exception e) {
        }
    }

    public static void refresh() {
        presetBox.setSelectedItem(skyPreset);
        colorPicker.setColor(customColor);
        hexButton.setBackground(customColor);
        hexButton.setText(colorHex);
        apply();
    }

    /**
     * This switches to CUSTOM with a fixed color for the chosen mode and applies it at once. The
     * widgets and saved settings stay as they are until refresh or a later save.
     */
    public static void applyDefaultSky(boolean isLightMode) {
        enabled = true;
        customColor = isLightMode ? Color.decode("#260E0E") : Color.decode("#5F669D");
        colorHex = isLightMode ? "#260E0E" : "#5F669D";
        skyPreset = SkyPreset.CUSTOM;
        apply();
    }

    public static void apply() {
        Client.instance.setSkyColor(computeSkyColor());
    }

    public static JPanel build() {
        PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.SKYBOX);

        // --- Preset Combo Box ---
        PanelBuilder.addComboBox(42, 135, "Sky color", presetBox, panel, e -> {
            skyPreset = (SkyPreset) presetBox.getSelectedItem();
            apply();
            SettingsIO.saveSettings();
        });

        // --- Custom Color Picker Button ---
        PanelBuilder.addColorButton(72, "Custom color", colorPicker, hexButton, customColor, panel);
        colorPicker.setOnChange(updatedColor -> {
            customColor = updatedColor;
            // The text is rebuilt as # followed by the hex digits in upper case, so the stored hex
            // always matches the picked color.
            colorHex = "#" + (upperHex
                    ? ColorUtil.toHex(updatedColor)
                    : ColorUtil.toHexLower(updatedColor)
            ).toUpperCase();

            hexButton.setBackground(updatedColor);
            hexButton.setText(colorHex);
            apply();
        });
        // Change events only preview the color; this confirm step sets the final color back on the
        // picker and is the point where it is saved.
        colorPicker.setOnConfirm((newColor) -> {
            colorPicker.setColor(newColor);
            SettingsIO.saveSettings();
        });

        return panel;
    }

    /**
     * When disabled the result is 0, the same value the DEFAULT preset produces. CUSTOM is handled
     * first, so its -1 components are never packed. For example, HDOSRS packs 185, 214, 255 into
     * 0xB9D6FF, which is 12179199.
     */
    private static int computeSkyColor() {
        if (!enabled) return 0;
        if (skyPreset == SkyPreset.CUSTOM) return SkyPreset.fromColor(customColor);
        return skyPreset.toRgb();
    }

    /**
     * This packs the custom color whatever the preset or the on switch says; for #5F669D the
     * result is 6252189.
     */
    public static int getSkyRgb() {
        return SkyPreset.fromColor(customColor);
    }

    static enum SkyPreset {
        DEFAULT("Old School (Black)", 0, 0, 0),
        HDOSRS("OSRS HD (Blue)", 185, 214, 255),
        HD2008("2008 HD (Tan)", 200, 192, 169),
        CUSTOM("Custom", -1, -1, -1);

        private final String name;
        private final int red;
        private final int green;
        private final int blue;

        SkyPreset(String name, int r, int g, int b) {
            this.name = name;
            this.red = r;
            this.green = g;
            this.blue = b;
        }

        public final int toRgb() {
            return (red << 16) + (green << 8) + blue;
        }

        public static int fromColor(Color c) {
            return (c.getRed() << 16) + (c.getGreen() << 8) + c.getBlue();
        }

        @Override
        public final String toString() {
            return name;
        }
    }
}
