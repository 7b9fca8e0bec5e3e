package net.runelite.client.plugins.hd.config;

/**
 * Largest distance, in tiles, at which shadows are drawn. toString gives the text shown in the
 * settings combo box.
 */
public enum ShadowDistance {
    /**
     * The tile count exists only as label text; code needing a number must map from the constant.
     */
    DISTANCE_10("10"),
    DISTANCE_20("20"),
    DISTANCE_30("30"),
    DISTANCE_40("40"),
    DISTANCE_50("50"),
    DISTANCE_60("60"),
    DISTANCE_70("70"),
    DISTANCE_80("80"),
    DISTANCE_90("90");

    private final String label;

    ShadowDistance(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
