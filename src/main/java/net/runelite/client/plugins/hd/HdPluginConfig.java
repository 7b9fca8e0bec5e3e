/*
 * Holds every HD renderer setting in a static field whose default is set when the class loads, so
 * a value read before anything is stored is the default shown beside its field. Each setter only
 * assigns its own field: nothing is clamped, converted or checked, no other field changes with it,
 * and nothing is raised, so the range of every value is the caller's to keep. AntiAliasingMode,
 * UIScalingMode and ColorBlindMode come from the GPU renderer's config package and the sync mode
 * is GpuPluginConfig's own enum, but the values live in fields of this class, apart from the GPU
 * renderer's. No call order is needed, and no instance is ever made.
 */
package net.runelite.client.plugins.hd;

import net.runelite.client.plugins.gpu.GpuPluginConfig;
import net.runelite.client.plugins.gpu.config.AntiAliasingMode;
import net.runelite.client.plugins.gpu.config.ColorBlindMode;
import net.runelite.client.plugins.gpu.config.UIScalingMode;
import net.runelite.client.plugins.hd.config.Contrast;
import net.runelite.client.plugins.hd.config.FogDepthMode;
import net.runelite.client.plugins.hd.config.HdSkyColor;
import net.runelite.client.plugins.hd.config.MaxDynamicLights;
import net.runelite.client.plugins.hd.config.Saturation;
import net.runelite.client.plugins.hd.config.SeasonalTheme;
import net.runelite.client.plugins.hd.config.ShadingMode;
import net.runelite.client.plugins.hd.config.ShadowDistance;
import net.runelite.client.plugins.hd.config.ShadowMode;
import net.runelite.client.plugins.hd.config.ShadowResolution;
import net.runelite.client.plugins.hd.config.TextureResolution;

/**
 * Settings of the HD renderer, held statically: the settings page writes them, SettingsIO saves
 * them to hd_settings.json and reads them back. Each setting has a getter named like the setting
 * and a setter setX.
 */
public final class HdPluginConfig {

    /** Tiles drawn in each direction from the camera. */
    private static int drawDistance = 25;
    /**
     * Default DISABLED; it is the same enum the GPU renderer uses, but a field of its own, so the
     * two renderers can hold different choices.
     */
    private static AntiAliasingMode antiAliasingMode = AntiAliasingMode.DISABLED;
    /** Sampling used to scale the interface in stretched mode. */
    private static UIScalingMode uiScalingMode = UIScalingMode.LINEAR;
    /** 0 turns mipmapping off; 1 to 16 sets the filtering level. */
    private static int anisotropicFilteringLevel = 0;
    /**
     * Default false; no setter here ties it to syncMode or fpsTarget, so any combination of the
     * three can be stored.
     */
    private static boolean unlockFps = false;
    /** Shares its values with the GPU renderer's setting. */
    private static GpuPluginConfig.SyncMode syncMode = GpuPluginConfig.SyncMode.ADAPTIVE;
    /** Frame cap used while the sync mode is off. */
    private static int fpsTarget = 60;
    /**
     * Takes the GPU renderer's ColorBlindMode values; default NONE, with the intensity below at
     * 100.
     */
    private static ColorBlindMode colorBlindness = ColorBlindMode.NONE;
    /** Percent. */
    private static int colorBlindnessIntensity = 100;
    private static boolean flashingEffects = false;
    private static Saturation saturation = Saturation.DEFAULT;
    private static Contrast contrast = Contrast.DEFAULT;
    /**
     * A plain int, default 20; setBrightness stores any value as given.
     */
    private static int brightness = 20;
    /**
     * Default SOME; the enum defaults from here down, such as FAST, RES_2048 and DISTANCE_30, stay
     * in place until a setter replaces them.
     */
    private static MaxDynamicLights maxDynamicLights = MaxDynamicLights.SOME;
    private static boolean projectileLights = true;
    private static boolean npcLights = true;
    private static boolean atmosphericLighting = true;
    private static ShadowMode shadowMode = ShadowMode.FAST;
    private static boolean enableShadowTransparency = true;
    private static ShadowResolution shadowResolution = ShadowResolution.RES_2048;
    private static ShadowDistance shadowDistance = ShadowDistance.DISTANCE_30;
    private static boolean expandShadowDraw = false;
    private static boolean hideFakeShadows = true;
    private static boolean normalMapping = true;
    private static boolean parallaxOcclusionMapping = true;
    /**
     * Default SUMMER.
     */
    private static SeasonalTheme seasonalTheme = SeasonalTheme.SUMMER;
    /**
     * Default DYNAMIC; fogDepth below keeps its own value whichever mode is stored here.
     */
    private static FogDepthMode fogDepthMode = FogDepthMode.DYNAMIC;
    /** Tiles; only used while fogDepthMode is STATIC. */
    private static int fogDepth = 5;
    private static boolean groundFog = true;
    /**
     * defaultSkyColor and overrideSky are separate fields; setting one leaves the other as it was.
     */
    private static HdSkyColor defaultSkyColor = HdSkyColor.DEFAULT;
    private static boolean overrideSky = false;
    private static boolean modelTextures = true;
    private static boolean groundTextures = true;
    /**
     * Default RES_256.
     */
    private static TextureResolution textureResolution = TextureResolution.RES_256;
    private static boolean groundBlending = true;
    private static boolean underwaterCaustics = true;
    private static boolean hdTzHaarReskin = true;
    private static boolean modelBatching = true;
    private static boolean modelCaching = true;
    /**
     * Default 512, kept as an int with no lower or upper limit applied by this class.
     */
    private static int modelCacheSizeMiB = 512;
    private static boolean macosIntelWorkaround = false;
    private static boolean hdInfernalTexture = true;
    private static boolean legacyGreyColors = false;
    private static boolean vanillaColorBanding = false;
    private static boolean lowMemoryMode = false;
    private static boolean fillGapsInTerrain = true;
    private static boolean fasterModelHashing = false;
    private static boolean preserveVanillaNormals = false;
    /**
     * shadingMode and flatShading are stored apart; writing either one leaves the other unchanged.
     */
    private static ShadingMode shadingMode = ShadingMode.DEFAULT;
    private static boolean flatShading = false;
    private static boolean decoupleSkyAndWaterColor = false;

    /**
     * Private, so no instance is ever made and every member is reached statically.
     */
    private HdPluginConfig() {
    }

    public static int drawDistance() {
        return drawDistance;
    }

    /**
     * Stores the value as given, with no clamp: setDrawDistance(100) leaves 100, and the next
     * drawDistance() returns 100.
     */
    public static void setDrawDistance(int value) {
        drawDistance = value;
    }

    public static AntiAliasingMode antiAliasingMode() {
        return antiAliasingMode;
    }

    /**
     * Every enum setter here only assigns, so it accepts null too, and its getter then returns
     * null.
     */
    public static void setAntiAliasingMode(AntiAliasingMode value) {
        antiAliasingMode = value;
    }

    public static UIScalingMode uiScalingMode() {
        return uiScalingMode;
    }

    public static void setUiScalingMode(UIScalingMode value) {
        uiScalingMode = value;
    }

    public static int anisotropicFilteringLevel() {
        return anisotropicFilteringLevel;
    }

    /**
     * Stored unchecked: a value outside 0 to 16, such as 32, is kept and returned as given.
     */
    public static void setAnisotropicFilteringLevel(int value) {
        anisotropicFilteringLevel = value;
    }

    public static boolean unlockFps() {
        return unlockFps;
    }

    public static void setUnlockFps(boolean value) {
        unlockFps = value;
    }

    public static GpuPluginConfig.SyncMode syncMode() {
        return syncMode;
    }

    /**
     * Writes only this class's field; GpuPluginConfig's own sync mode, ON by default there against
     * ADAPTIVE here, is left as it was.
     */
    public static void setSyncMode(GpuPluginConfig.SyncMode value) {
        syncMode = value;
    }

    public static int fpsTarget() {
        return fpsTarget;
    }

    /**
     * Stored whatever the sync mode is; fpsTarget() returns it even while syncMode is ON or
     * ADAPTIVE.
     */
    public static void setFpsTarget(int value) {
        fpsTarget = value;
    }

    public static ColorBlindMode colorBlindness() {
        return colorBlindness;
    }

    public static void setColorBlindness(ColorBlindMode value) {
        colorBlindness = value;
    }

    public static int colorBlindnessIntensity() {
        return colorBlindnessIntensity;
    }

    /**
     * No clamp to 0 to 100 is applied: setColorBlindnessIntensity(150) is stored and returned as
     * 150.
     */
    public static void setColorBlindnessIntensity(int value) {
        colorBlindnessIntensity = value;
    }

    public static boolean flashingEffects() {
        return flashingEffects;
    }

    public static void setFlashingEffects(boolean value) {
        flashingEffects = value;
    }

    public static Saturation saturation() {
        return saturation;
    }

    public static void setSaturation(Saturation value) {
        saturation = value;
    }

    public static Contrast contrast() {
        return contrast;
    }

    public static void setContrast(Contrast value) {
        contrast = value;
    }

    public static int brightness() {
        return brightness;
    }

    public static void setBrightness(int value) {
        brightness = value;
    }

    public static MaxDynamicLights maxDynamicLights() {
        return maxDynamicLights;
    }

    public static void setMaxDynamicLights(MaxDynamicLights value) {
        maxDynamicLights = value;
    }

    public static boolean projectileLights() {
        return projectileLights;
    }

    public static void setProjectileLights(boolean value) {
        projectileLights = value;
    }

    public static boolean npcLights() {
        return npcLights;
    }

    public static void setNpcLights(boolean value) {
        npcLights = value;
    }

    public static boolean atmosphericLighting() {
        return atmosphericLighting;
    }

    public static void setAtmosphericLighting(boolean value) {
        atmosphericLighting = value;
    }

    public static ShadowMode shadowMode() {
        return shadowMode;
    }

    public static void setShadowMode(ShadowMode value) {
        shadowMode = value;
    }

    public static boolean enableShadowTransparency() {
        return enableShadowTransparency;
    }

    public static void setEnableShadowTransparency(boolean value) {
        enableShadowTransparency = value;
    }

    public static ShadowResolution shadowResolution() {
        return shadowResolution;
    }

    public static void setShadowResolution(ShadowResolution value) {
        shadowResolution = value;
    }

    public static ShadowDistance shadowDistance() {
        return shadowDistance;
    }

    public static void setShadowDistance(ShadowDistance value) {
        shadowDistance = value;
    }

    public static boolean expandShadowDraw() {
        return expandShadowDraw;
    }

    public static void setExpandShadowDraw(boolean value) {
        expandShadowDraw = value;
    }

    public static boolean hideFakeShadows() {
        return hideFakeShadows;
    }

    public static void setHideFakeShadows(boolean value) {
        hideFakeShadows = value;
    }

    public static boolean normalMapping() {
        return normalMapping;
    }

    public static void setNormalMapping(boolean value) {
        normalMapping = value;
    }

    public static boolean parallaxOcclusionMapping() {
        return parallaxOcclusionMapping;
    }

    public static void setParallaxOcclusionMapping(boolean value) {
        parallaxOcclusionMapping = value;
    }

    public static SeasonalTheme seasonalTheme() {
        return seasonalTheme;
    }

    public static void setSeasonalTheme(SeasonalTheme value) {
        seasonalTheme = value;
    }

    public static FogDepthMode fogDepthMode() {
        return fogDepthMode;
    }

    public static void setFogDepthMode(FogDepthMode value) {
        fogDepthMode = value;
    }

    public static int fogDepth() {
        return fogDepth;
    }

    /**
     * Leaves fogDepthMode as it is, so a depth stored while the mode is DYNAMIC is still there
     * once it becomes STATIC.
     */
    public static void setFogDepth(int value) {
        fogDepth = value;
    }

    public static boolean groundFog() {
        return groundFog;
    }

    public static void setGroundFog(boolean value) {
        groundFog = value;
    }

    public static HdSkyColor defaultSkyColor() {
        return defaultSkyColor;
    }

    public static void setDefaultSkyColor(HdSkyColor value) {
        defaultSkyColor = value;
    }

    public static boolean overrideSky() {
        return overrideSky;
    }

    public static void setOverrideSky(boolean value) {
        overrideSky = value;
    }

    public static boolean modelTextures() {
        return modelTextures;
    }

    public static void setModelTextures(boolean value) {
        modelTextures = value;
    }

    public static boolean groundTextures() {
        return groundTextures;
    }

    public static void setGroundTextures(boolean value) {
        groundTextures = value;
    }

    public static TextureResolution textureResolution() {
        return textureResolution;
    }

    public static void setTextureResolution(TextureResolution value) {
        textureResolution = value;
    }

    public static boolean groundBlending() {
        return groundBlending;
    }

    public static void setGroundBlending(boolean value) {
        groundBlending = value;
    }

    public static boolean underwaterCaustics() {
        return underwaterCaustics;
    }

    public static void setUnderwaterCaustics(boolean value) {
        underwaterCaustics = value;
    }

    public static boolean hdTzHaarReskin() {
        return hdTzHaarReskin;
    }

    public static void setHdTzHaarReskin(boolean value) {
        hdTzHaarReskin = value;
    }

    public static boolean modelBatching() {
        return modelBatching;
    }

    public static void setModelBatching(boolean value) {
        modelBatching = value;
    }

    public static boolean modelCaching() {
        return modelCaching;
    }

    public static void setModelCaching(boolean value) {
        modelCaching = value;
    }

    public static int modelCacheSizeMiB() {
        return modelCacheSizeMiB;
    }

    /**
     * Takes the value as given; 0 or a negative size is stored like any other.
     */
    public static void setModelCacheSizeMiB(int value) {
        modelCacheSizeMiB = value;
    }

    public static boolean macosIntelWorkaround() {
        return macosIntelWorkaround;
    }

    public static void setMacosIntelWorkaround(boolean value) {
        macosIntelWorkaround = value;
    }

    public static boolean hdInfernalTexture() {
        return hdInfernalTexture;
    }

    public static void setHdInfernalTexture(boolean value) {
        hdInfernalTexture = value;
    }

    public static boolean legacyGreyColors() {
        return legacyGreyColors;
    }

    public static void setLegacyGreyColors(boolean value) {
        legacyGreyColors = value;
    }

    public static boolean vanillaColorBanding() {
        return vanillaColorBanding;
    }

    public static void setVanillaColorBanding(boolean value) {
        vanillaColorBanding = value;
    }

    public static boolean lowMemoryMode() {
        return lowMemoryMode;
    }

    public static void setLowMemoryMode(boolean value) {
        lowMemoryMode = value;
    }

    public static boolean fillGapsInTerrain() {
        return fillGapsInTerrain;
    }

    public static void setFillGapsInTerrain(boolean value) {
        fillGapsInTerrain = value;
    }

    public static boolean fasterModelHashing() {
        return fasterModelHashing;
    }

    public static void setFasterModelHashing(boolean value) {
        fasterModelHashing = value;
    }

    public static boolean preserveVanillaNormals() {
        return preserveVanillaNormals;
    }

    public static void setPreserveVanillaNormals(boolean value) {
        preserveVanillaNormals = value;
    }

    public static ShadingMode shadingMode() {
        return shadingMode;
    }

    public static void setShadingMode(ShadingMode value) {
        shadingMode = value;
    }

    public static boolean flatShading() {
        return flatShading;
    }

    public static void setFlatShading(boolean value) {
        flatShading = value;
    }

    public static boolean decoupleSkyAndWaterColor() {
        return decoupleSkyAndWaterColor;
    }

    /**
     * Like every setter here it returns nothing and throws nothing; the value is what the next
     * decoupleSkyAndWaterColor() call returns.
     */
    public static void setDecoupleSkyAndWaterColor(boolean value) {
        decoupleSkyAndWaterColor = value;
    }
}
