package net.runelite.client.plugins.hd.config;

/**
 * Saturation level of the final rendered image; NONE is greyscale. toString gives the text shown
 * in the settings combo box.
 */
public enum Saturation {
    NONE("None"),
    LOW("Low"),
    DEFAULT("Default"),
    HIGH("High"),
    VERY_HIGH("Very high");

    /**
     * Display text only; renaming a label leaves the constant and its order unchanged.
     */
    private final String label;

    Saturation(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
