package net.runelite.client.plugins.hd.config;

/**
 * Shading applied to models: the renderer's own, the original game's, or none. toString gives the
 * text shown in the settings combo box.
 */
public enum ShadingMode {
    DEFAULT("Default"),
    VANILLA("Vanilla"),
    NONE("None");

    /**
     * Display text only; renaming a label changes what the combo box shows, nothing else.
     */
    private final String label;

    ShadingMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
