package net.runelite.client.plugins.gpu;

/**
 * The GPU renderer plugin. isGpuEnabled says whether the GPU renderer is switched on: the
 * settings list shows it as the GPU toggle and SettingsIO saves it as gpuEnabled.
 */
public final class GpuPlugin {

    public static boolean isGpuEnabled;

    private GpuPlugin() {
    }
}
