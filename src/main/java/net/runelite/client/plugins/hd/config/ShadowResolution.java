package net.runelite.client.plugins.hd.config;

/**
 * Size of the shadow map, in pixels per side. toString gives the text shown in the settings combo
 * box.
 */
public enum ShadowResolution {
    /**
     * The side length exists only as label text; no constant carries a numeric field.
     */
    RES_512("512x512"),
    RES_1024("1024x1024"),
    RES_2048("2048x2048"),
    RES_4096("4096x4096"),
    RES_8192("8192x8192");

    private final String label;

    ShadowResolution(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
