package net.runelite.client.plugins.hd.config;

/**
 * Largest number of dynamic lights visible at once. toString gives the text shown in the settings
 * combo box.
 */
public enum MaxDynamicLights {
    NONE("None"),
    /**
     * The counts exist only as label text; no constant carries a number to read.
     */
    FEW("25"),
    SOME("50"),
    MANY("100");

    private final String label;

    MaxDynamicLights(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
