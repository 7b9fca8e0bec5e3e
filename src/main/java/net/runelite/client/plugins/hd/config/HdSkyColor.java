package net.runelite.client.plugins.hd.config;

/**
 * Sky colour used where an area defines none. SKYBOX_PLUGIN defers to the skybox page;
 * OLD_SCHOOL_BLACK keeps the water blue under a black sky. toString gives the text shown in the
 * settings combo box.
 */
public enum HdSkyColor {
    DEFAULT("Default"),
    OLD_SCHOOL_BLACK("Old School Black"),
    SKYBOX_PLUGIN("Skybox Plugin");

    /**
     * The label is display text only; "Skybox Plugin" names the page, and the constant itself is
     * unchanged.
     */
    private final String label;

    HdSkyColor(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
