/*
 * Holds the wilderness lines settings as process-wide static state. Each setting is a private
 * static field whose initialiser is its default, read through a static getter of the same name and
 * replaced through a matching setter. Every caller therefore sees one shared copy, and no instance
 * is ever made.
 */
package net.runelite.client.plugins.wildernesslines;

import java.awt.Color;
/**
 * Settings of the wilderness lines overlay, held statically: the Wilderness Lines page writes
 * them and SettingsIO keeps them in settings.json. The page reads the colours while its class is
 * initialised.
 */
public final class WildernessLinesConfig {

    /**
     * The overlay starts limited to the wilderness, with the spear, 20 and 30 lines hidden until
     * turned on.
     */
    private static boolean onlyShowInWilderness = true;
    private static boolean showSpearLines = false;
    private static boolean show20Line = false;
    private static boolean show30Line = false;
    /**
     * The defaults are java.awt.Color constants, and Color is immutable, so sharing one instance
     * lets no holder change another's colour.
     */
    private static Color multiLinesColor = Color.RED;
    private static Color spearLinesColor = Color.ORANGE;
    private static Color twentyLineColor = Color.YELLOW;
    private static Color thirtyLineColor = Color.GREEN;

    /**
     * Private, so the class is reached only through its static members.
     */
    private WildernessLinesConfig() {
    }

    public static boolean onlyShowInWilderness() {
        return onlyShowInWilderness;
    }

    public static void setOnlyShowInWilderness(boolean value) {
        onlyShowInWilderness = value;
    }

    public static boolean showSpearLines() {
        return showSpearLines;
    }

    public static void setShowSpearLines(boolean value) {
        showSpearLines = value;
    }

    public static boolean show20Line() {
        return show20Line;
    }

    public static void setShow20Line(boolean value) {
        show20Line = value;
    }

    public static boolean show30Line() {
        return show30Line;
    }

    public static void setShow30Line(boolean value) {
        show30Line = value;
    }

    public static Color multiLinesColor() {
        return multiLinesColor;
    }

    /**
     * Stores the reference as given, with no check, and the next read by any caller returns it.
     */
    public static void setMultiLinesColor(Color value) {
        multiLinesColor = value;
    }

    public static Color spearLinesColor() {
        return spearLinesColor;
    }

    public static void setSpearLinesColor(Color value) {
        spearLinesColor = value;
    }

    public static Color twentyLineColor() {
        return twentyLineColor;
    }

    public static void setTwentyLineColor(Color value) {
        twentyLineColor = value;
    }

    public static Color thirtyLineColor() {
        return thirtyLineColor;
    }

    public static void setThirtyLineColor(Color value) {
        thirtyLineColor = value;
    }
}
