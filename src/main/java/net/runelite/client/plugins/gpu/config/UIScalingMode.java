package net.runelite.client.plugins.gpu.config;

/**
 * Sampling function used to scale the interface when the game is stretched. toString gives the
 * text shown in the settings combo box.
 */
public enum UIScalingMode {
    NEAREST("Nearest neighbour"),
    /**
     * The constant LINEAR shows as Bilinear; both renderers' settings default to it.
     */
    LINEAR("Bilinear"),
    BICUBIC("Bicubic");

    private final String label;

    UIScalingMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
