package net.runelite.client.plugins.hd.config;

/**
 * How the fog depth is chosen: from the current area, or the fixed depth set by the user. toString
 * gives the text shown in the settings combo box.
 */
public enum FogDepthMode {
    DYNAMIC("Dynamic"),
    STATIC("Static");

    /**
     * Display text only; switching modes by name goes through the constant, never this label.
     */
    private final String label;

    FogDepthMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
