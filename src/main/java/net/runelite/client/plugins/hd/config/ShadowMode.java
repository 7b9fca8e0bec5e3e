package net.runelite.client.plugins.hd.config;

/**
 * Dynamic shadows: none, fast shadows without texture detail, or slower detailed shadows. toString
 * gives the text shown in the settings combo box.
 */
public enum ShadowMode {
    OFF("Off"),
    FAST("Fast"),
    DETAILED("Detailed");

    /**
     * Display text only; the constant, not this label, selects the shadow mode.
     */
    private final String label;

    ShadowMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
