package net.runelite.client.plugins.gpu.config;

/**
 * Anti-aliasing choices: off, or multisampling with 2 to 16 samples per pixel. toString gives the
 * text shown in the settings combo box.
 */
public enum AntiAliasingMode {
    /**
     * Declared from off up to 16 samples; the ordinal is not the sample count.
     */
    DISABLED("Disabled"),
    MSAA_2("MSAA x2"),
    MSAA_4("MSAA x4"),
    MSAA_8("MSAA x8"),
    MSAA_16("MSAA x16");

    private final String label;

    AntiAliasingMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
