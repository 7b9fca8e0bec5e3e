package net.runelite.client.plugins.gpu.config;

/**
 * Colour adjustment for a type of colour blindness, or none. toString gives the text shown in the
 * settings combo box.
 */
public enum ColorBlindMode {
    /**
     * NONE is the default in both the GPU and the HD settings.
     */
    NONE("None"),
    PROTANOPIA("Protanopia"),
    DEUTERANOPIA("Deuteranopia"),
    TRITANOPIA("Tritanopia");

    private final String label;

    ColorBlindMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
