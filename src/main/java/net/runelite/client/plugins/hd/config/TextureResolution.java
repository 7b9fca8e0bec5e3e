package net.runelite.client.plugins.hd.config;

/**
 * Size of the in-game textures, in pixels per side. toString gives the text shown in the settings
 * combo box.
 */
public enum TextureResolution {
    RES_128("128x128"),
    RES_256("256x256");

    /**
     * Display text only; the pixel size is not stored as a number.
     */
    private final String label;

    TextureResolution(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
