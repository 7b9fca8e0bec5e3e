package net.runelite.client.plugins.hd.config;

/**
 * Seasonal look of the world; SUMMER is the everyday theme. toString gives the text shown in the
 * settings combo box.
 */
public enum SeasonalTheme {
    SUMMER("Summer"),
    AUTUMN("Autumn"),
    WINTER("Winter");

    /**
     * Display text only; the constant, not this label, identifies the theme.
     */
    private final String label;

    SeasonalTheme(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
