package net.runelite.client.plugins.hd;

/**
 * The HD renderer plugin. isGpuEnabled says whether the HD renderer is switched on: the settings
 * list shows it as the HD toggle and SettingsIO saves it as hdEnabled.
 */
public final class HdPlugin {

    public static boolean isGpuEnabled;

    /**
     * Holds only the static flag and is never instantiated.
     */
    private HdPlugin() {
    }
}
