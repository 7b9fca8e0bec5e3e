package net.runelite.client.plugins.gpu;

import net.runelite.client.plugins.gpu.config.AntiAliasingMode;
import net.runelite.client.plugins.gpu.config.ColorBlindMode;
import net.runelite.client.plugins.gpu.config.UIScalingMode;

/**
 * Settings of the GPU renderer, held statically: the GPU settings page writes them, SettingsIO
 * saves them to gpu_settings.json and reads them back.
 */
public final class GpuPluginConfig {

    /**
     * How frames are synchronised with the display's refresh rate. The HD renderer uses the same
     * choices. toString gives the text shown in the settings combo box.
     */
    public enum SyncMode {
        OFF("Off"),
        ON("On"),
        ADAPTIVE("Adaptive");

        private final String label;

        SyncMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }


    /** Tiles drawn in each direction from the camera. */
    private static int drawDistance = 25;
    private static boolean smoothBanding = false;
    private static AntiAliasingMode antiAliasingMode = AntiAliasingMode.DISABLED;
    /** Sampling used to scale the interface in stretched mode. */
    private static UIScalingMode uiScalingMode = UIScalingMode.LINEAR;
    /** Tiles from the map border at which fog starts; 0 is no fog. */
    private static int fogDepth = 0;
    private static boolean useComputeShaders = true;
    private static int anisotropicFilteringLevel = 0;
    private static ColorBlindMode colorBlindMode = ColorBlindMode.NONE;
    private static boolean brightTextures = false;
    private static boolean unlockFps = false;
    /**
     * The GPU default is ON; the HD renderer keeps its own sync mode, defaulting to ADAPTIVE.
     */
    private static SyncMode syncMode = SyncMode.ON;
    /** Frame cap used while the sync mode is off. */
    private static int fpsTarget = 60;

    /**
     * Holds only statics and is never instantiated. The fields are plain statics, not volatile, so
     * a write on one thread need not show at once on another.
     */
    private GpuPluginConfig() {
    }

    /**
     * Each getter and setter only reads or writes its field: no check and no save, which
     * SettingsIO does on its own.
     */
    public static int getDrawDistance() {
        return drawDistance;
    }

    /**
     * Any int is kept as given, including 0 or a negative one.
     */
    public static void setDrawDistance(int value) {
        drawDistance = value;
    }

    public static boolean isSmoothBanding() {
        return smoothBanding;
    }

    public static void setSmoothBanding(boolean value) {
        smoothBanding = value;
    }

    public static AntiAliasingMode getAntiAliasingMode() {
        return antiAliasingMode;
    }

    /**
     * A null is stored as given and returned by the getter; the same holds for every enum setter
     * here.
     */
    public static void setAntiAliasingMode(AntiAliasingMode value) {
        antiAliasingMode = value;
    }

    public static UIScalingMode getUiScalingMode() {
        return uiScalingMode;
    }

    public static void setUiScalingMode(UIScalingMode value) {
        uiScalingMode = value;
    }

    public static int getFogDepth() {
        return fogDepth;
    }

    /**
     * 0 turns fog off, per the field; negatives are kept as given.
     */
    public static void setFogDepth(int value) {
        fogDepth = value;
    }

    /**
     * Named without is or get, unlike the other boolean getters.
     */
    public static boolean useComputeShaders() {
        return useComputeShaders;
    }

    public static void setUseComputeShaders(boolean value) {
        useComputeShaders = value;
    }

    public static int getAnisotropicFilteringLevel() {
        return anisotropicFilteringLevel;
    }

    /**
     * No range is enforced here; the value is kept as given.
     */
    public static void setAnisotropicFilteringLevel(int value) {
        anisotropicFilteringLevel = value;
    }

    public static ColorBlindMode getColorBlindMode() {
        return colorBlindMode;
    }

    public static void setColorBlindMode(ColorBlindMode value) {
        colorBlindMode = value;
    }

    public static boolean isBrightTextures() {
        return brightTextures;
    }

    public static void setBrightTextures(boolean value) {
        brightTextures = value;
    }

    public static boolean isUnlockFps() {
        return unlockFps;
    }

    public static void setUnlockFps(boolean value) {
        unlockFps = value;
    }

    public static SyncMode getSyncMode() {
        return syncMode;
    }

    public static void setSyncMode(SyncMode value) {
        syncMode = value;
    }

    public static int getFpsTarget() {
        return fpsTarget;
    }

    /**
     * Kept as given; it caps frames only while the sync mode is off.
     */
    public static void setFpsTarget(int value) {
        fpsTarget = value;
    }
}
