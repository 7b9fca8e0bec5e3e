package net.runelite.client.plugins.hd.config;

/**
 * Contrast level of the final rendered image. toString gives the text shown in the settings combo
 * box.
 */
public enum Contrast {
    LOW("Low"),
    DEFAULT("Default"),
    HIGH("High"),
    VERY_HIGH("Very high");

    /**
     * The label is display text only; renaming it changes the combo box, not the constant.
     */
    private final String label;

    Contrast(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
