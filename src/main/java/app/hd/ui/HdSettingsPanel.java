/*
 * Builds the HD graphics settings page as one scrollable panel and keeps its widgets in step with
 * HdPluginConfig. Every widget is a static field, so a single set of controls is shared by
 * everything that calls into this class. buildPanel lays the widgets out row by row under five
 * section headers and gives each one a handler, and refreshFromConfig later copies the stored
 * values back into them. A handler reads its widget, passes the value to the matching
 * HdPluginConfig setter, then calls SettingsIO.saveHdSettings so the change is written at once.
 * The macOS checkbox differs: it goes through MacosWorkaroundAction, which can ask for
 * confirmation first.
 */
package app.hd.ui;

import settings.SettingsIO;
import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelBuilder;
import app.ui.widgets.layout.RowLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.runelite.client.plugins.config.Units;
import net.runelite.client.plugins.gpu.GpuPluginConfig;
import net.runelite.client.plugins.gpu.config.AntiAliasingMode;
import net.runelite.client.plugins.gpu.config.ColorBlindMode;
import net.runelite.client.plugins.gpu.config.UIScalingMode;
import net.runelite.client.plugins.hd.HdPluginConfig;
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
import net.runelite.client.plugins.hd.utils.HDUtils;
import net.runelite.client.ui.FontManager;

/**
 * All state lives in static fields, so every caller of getPanel, buildPanel and refreshFromConfig
 * works on the same panel, container and widgets.
 */
public final class HdSettingsPanel {
   /**
    * Outer panel handed out by getPanel; buildPanel passes it to PanelBuilder.setupScrollablePanel
    * together with container, and this class adds nothing to it directly.
    */
   private static JPanel panel = new JPanel();
   /**
    * Receives every warning label, section header and setting row that buildPanel adds, and is the
    * value buildPanel returns.
    */
   private static JPanel container = new JPanel();
   /**
    * Created with container when the class loads and passed to setupScrollablePanel alongside it.
    */
   private static RowLayout rowLayout = new RowLayout(container);
   /**
    * Spinner fields, here and further down, start as null and are assigned only from the return
    * values of PanelBuilder.addSpinnerWithTooltip inside buildPanel; the null checks in
    * refreshFromConfig skip them until then.
    */
   private static JSpinner drawDistanceSpinner;
   private static JSpinner anisotropicSpinner;
   private static JSpinner fpsTargetSpinner;
   private static JSpinner colorBlindIntensitySpinner;
   private static JSpinner brightnessSpinner;
   /**
    * Checkboxes and combo boxes are created when the class loads, so they exist before buildPanel
    * runs; buildPanel passes them in to be placed rather than receiving them back.
    */
   private static JCheckBox unlockFpsBox = new JCheckBox();
   private static JCheckBox flashingEffectsBox = new JCheckBox();
   /**
    * Each combo is filled from its enum's values() array in declaration order. refreshFromConfig
    * selects the enum constant the config returns, and the handler casts the selection back to the
    * same enum type.
    */
   private static JComboBox<Enum<AntiAliasingMode>> antiAliasingCombo = new JComboBox(AntiAliasingMode.values());
   private static JComboBox<Enum<UIScalingMode>> uiScalingCombo = new JComboBox(UIScalingMode.values());
   private static JComboBox<Enum<GpuPluginConfig.SyncMode>> syncModeCombo = new JComboBox(GpuPluginConfig.SyncMode.values());
   private static JComboBox<Enum<ColorBlindMode>> colorBlindnessCombo = new JComboBox(ColorBlindMode.values());
   private static JComboBox<Enum<Saturation>> saturationCombo = new JComboBox(Saturation.values());
   private static JComboBox<Enum<Contrast>> contrastCombo = new JComboBox(Contrast.values());
   private static JCheckBox projectileLightsBox = new JCheckBox();
   private static JCheckBox npcLightsBox = new JCheckBox();
   private static JCheckBox atmosphericLightingBox = new JCheckBox();
   private static JCheckBox shadowTransparencyBox = new JCheckBox();
   private static JCheckBox expandShadowDrawBox = new JCheckBox();
   private static JCheckBox hideFakeShadowsBox = new JCheckBox();
   private static JCheckBox normalMappingBox = new JCheckBox();
   private static JCheckBox parallaxOcclusionBox = new JCheckBox();
   private static JComboBox<Enum<MaxDynamicLights>> maxDynamicLightsCombo = new JComboBox(MaxDynamicLights.values());
   private static JComboBox<Enum<ShadowMode>> shadowModeCombo = new JComboBox(ShadowMode.values());
   private static JComboBox<Enum<ShadowResolution>> shadowResolutionCombo = new JComboBox(ShadowResolution.values());
   private static JComboBox<Enum<ShadowDistance>> shadowDistanceCombo = new JComboBox(ShadowDistance.values());
   private static JSpinner fogDepthSpinner;
   private static JCheckBox groundFogBox = new JCheckBox();
   private static JCheckBox overrideSkyBox = new JCheckBox();
   private static JCheckBox modelTexturesBox = new JCheckBox();
   private static JCheckBox groundTexturesBox = new JCheckBox();
   private static JCheckBox groundBlendingBox = new JCheckBox();
   private static JCheckBox underwaterCausticsBox = new JCheckBox();
   private static JCheckBox tzHaarReskinBox = new JCheckBox();
   private static JComboBox<Enum<SeasonalTheme>> seasonalThemeCombo = new JComboBox(SeasonalTheme.values());
   private static JComboBox<Enum<FogDepthMode>> fogDepthModeCombo = new JComboBox(FogDepthMode.values());
   private static JComboBox<Enum<HdSkyColor>> defaultSkyColorCombo = new JComboBox(HdSkyColor.values());
   private static JComboBox<Enum<TextureResolution>> textureResolutionCombo = new JComboBox(TextureResolution.values());
   private static JSpinner modelCacheSizeSpinner;
   private static JCheckBox modelBatchingBox = new JCheckBox();
   private static JCheckBox modelCachingBox = new JCheckBox();
   /**
    * Package-private rather than private because MacosWorkaroundAction reads and sets this box
    * while it confirms the setting.
    */
   static JCheckBox macosWorkaroundBox = new JCheckBox();
   private static JCheckBox infernalTextureBox = new JCheckBox();
   private static JCheckBox legacyGreyColorsBox = new JCheckBox();
   private static JCheckBox vanillaColorBandingBox = new JCheckBox();
   private static JCheckBox lowMemoryModeBox = new JCheckBox();
   private static JCheckBox fillGapsBox = new JCheckBox();
   private static JCheckBox fasterModelHashingBox = new JCheckBox();
   private static JCheckBox preserveVanillaNormalsBox = new JCheckBox();
   private static JCheckBox flatShadingBox = new JCheckBox();
   private static JCheckBox decoupleSkyBox = new JCheckBox();
   private static JComboBox<Enum<ShadingMode>> shadingModeCombo = new JComboBox(ShadingMode.values());

   /**
    * Returns the shared outer panel; its visible rows come from buildPanel, which fills the nested
    * container, so this is meant to be shown after buildPanel has run.
    */
   public static JPanel getPanel() {
      return panel;
   }

   /**
    * Pushes the current HdPluginConfig values into the widgets, one getter per widget, in the same
    * order as the rows in buildPanel. It can run before buildPanel: spinners are still null then
    * and are skipped, while checkboxes and combos already exist and take their values. A new
    * setting needs a field, a row in buildPanel and a block here, or its widget keeps whatever it
    * showed before.
    */
   public static void refreshFromConfig() {
      if (drawDistanceSpinner != null) {
         // The spinner's own value replaces the starting value it was given in buildPanel, so
         // after a refresh the page shows the stored draw distance rather than 25.
         drawDistanceSpinner.setValue(HdPluginConfig.drawDistance());
      }
      if (antiAliasingCombo != null) {
         // On a non-editable JComboBox, setSelectedItem changes the selection only when the given
         // object is one of the items; that holds here because the combo was filled from the same
         // enum's values().
         antiAliasingCombo.setSelectedItem(HdPluginConfig.antiAliasingMode());
      }
      if (uiScalingCombo != null) {
         uiScalingCombo.setSelectedItem(HdPluginConfig.uiScalingMode());
      }
      if (anisotropicSpinner != null) {
         anisotropicSpinner.setValue(HdPluginConfig.anisotropicFilteringLevel());
      }
      if (unlockFpsBox != null) {
         // JCheckBox.setSelected changes the state without firing an action event, so a refresh
         // does not run the checkbox handlers and does not trigger saveHdSettings.
         unlockFpsBox.setSelected(HdPluginConfig.unlockFps());
      }
      if (syncModeCombo != null) {
         // Selects the GpuPluginConfig.SyncMode constant stored in the HD config, the same type
         // syncModeCombo was built from.
         syncModeCombo.setSelectedItem(HdPluginConfig.syncMode());
      }
      if (fpsTargetSpinner != null) {
         fpsTargetSpinner.setValue(HdPluginConfig.fpsTarget());
      }
      if (colorBlindnessCombo != null) {
         colorBlindnessCombo.setSelectedItem(HdPluginConfig.colorBlindness());
      }
      if (colorBlindIntensitySpinner != null) {
         colorBlindIntensitySpinner.setValue(HdPluginConfig.colorBlindnessIntensity());
      }
      if (flashingEffectsBox != null) {
         flashingEffectsBox.setSelected(HdPluginConfig.flashingEffects());
      }
      if (saturationCombo != null) {
         saturationCombo.setSelectedItem(HdPluginConfig.saturation());
      }
      if (contrastCombo != null) {
         contrastCombo.setSelectedItem(HdPluginConfig.contrast());
      }
      if (brightnessSpinner != null) {
         brightnessSpinner.setValue(HdPluginConfig.brightness());
      }
      if (maxDynamicLightsCombo != null) {
         maxDynamicLightsCombo.setSelectedItem(HdPluginConfig.maxDynamicLights());
      }
      if (projectileLightsBox != null) {
         projectileLightsBox.setSelected(HdPluginConfig.projectileLights());
      }
      if (npcLightsBox != null) {
         npcLightsBox.setSelected(HdPluginConfig.npcLights());
      }
      if (atmosphericLightingBox != null) {
         atmosphericLightingBox.setSelected(HdPluginConfig.atmosphericLighting());
      }
      if (shadowModeCombo != null) {
         shadowModeCombo.setSelectedItem(HdPluginConfig.shadowMode());
      }
      if (shadowTransparencyBox != null) {
         // The getter is enableShadowTransparency and the handler's setter is
         // setEnableShadowTransparency, neither matching the widget name, so both calls must be
         // kept in step if the setting is renamed.
         shadowTransparencyBox.setSelected(HdPluginConfig.enableShadowTransparency());
      }
      if (shadowResolutionCombo != null) {
         shadowResolutionCombo.setSelectedItem(HdPluginConfig.shadowResolution());
      }
      if (shadowDistanceCombo != null) {
         shadowDistanceCombo.setSelectedItem(HdPluginConfig.shadowDistance());
      }
      if (expandShadowDrawBox != null) {
         expandShadowDrawBox.setSelected(HdPluginConfig.expandShadowDraw());
      }
      if (hideFakeShadowsBox != null) {
         hideFakeShadowsBox.setSelected(HdPluginConfig.hideFakeShadows());
      }
      if (normalMappingBox != null) {
         normalMappingBox.setSelected(HdPluginConfig.normalMapping());
      }
      if (parallaxOcclusionBox != null) {
         parallaxOcclusionBox.setSelected(HdPluginConfig.parallaxOcclusionMapping());
      }
      if (seasonalThemeCombo != null) {
         seasonalThemeCombo.setSelectedItem(HdPluginConfig.seasonalTheme());
      }
      if (fogDepthModeCombo != null) {
         fogDepthModeCombo.setSelectedItem(HdPluginConfig.fogDepthMode());
      }
      if (fogDepthSpinner != null) {
         // Fog depth is refreshed whatever Fog Depth Mode is selected, so the spinner always shows
         // the stored static depth.
         fogDepthSpinner.setValue(HdPluginConfig.fogDepth());
      }
      if (groundFogBox != null) {
         groundFogBox.setSelected(HdPluginConfig.groundFog());
      }
      if (defaultSkyColorCombo != null) {
         defaultSkyColorCombo.setSelectedItem(HdPluginConfig.defaultSkyColor());
      }
      if (overrideSkyBox != null) {
         overrideSkyBox.setSelected(HdPluginConfig.overrideSky());
      }
      if (modelTexturesBox != null) {
         modelTexturesBox.setSelected(HdPluginConfig.modelTextures());
      }
      if (groundTexturesBox != null) {
         groundTexturesBox.setSelected(HdPluginConfig.groundTextures());
      }
      if (textureResolutionCombo != null) {
         textureResolutionCombo.setSelectedItem(HdPluginConfig.textureResolution());
      }
      if (groundBlendingBox != null) {
         groundBlendingBox.setSelected(HdPluginConfig.groundBlending());
      }
      if (underwaterCausticsBox != null) {
         underwaterCausticsBox.setSelected(HdPluginConfig.underwaterCaustics());
      }
      if (tzHaarReskinBox != null) {
         // Reads hdTzHaarReskin; the widget name drops the hd prefix, and the handler in
         // buildPanel calls setHdTzHaarReskin.
         tzHaarReskinBox.setSelected(HdPluginConfig.hdTzHaarReskin());
      }
      if (modelBatchingBox != null) {
         modelBatchingBox.setSelected(HdPluginConfig.modelBatching());
      }
      if (modelCachingBox != null) {
         modelCachingBox.setSelected(HdPluginConfig.modelCaching());
      }
      if (modelCacheSizeSpinner != null) {
         // The value is in MiB, the same unit the Cache Size spinner shows and
         // setModelCacheSizeMiB stores.
         modelCacheSizeSpinner.setValue(HdPluginConfig.modelCacheSizeMiB());
      }
      if (macosWorkaroundBox != null) {
         // Only sets the box state; the confirmation dialog in MacosWorkaroundAction runs on a
         // click, so a config already set to true shows as ticked without any prompt.
         macosWorkaroundBox.setSelected(HdPluginConfig.macosIntelWorkaround());
      }
      if (infernalTextureBox != null) {
         infernalTextureBox.setSelected(HdPluginConfig.hdInfernalTexture());
      }
      if (legacyGreyColorsBox != null) {
         legacyGreyColorsBox.setSelected(HdPluginConfig.legacyGreyColors());
      }
      if (vanillaColorBandingBox != null) {
         vanillaColorBandingBox.setSelected(HdPluginConfig.vanillaColorBanding());
      }
      if (lowMemoryModeBox != null) {
         lowMemoryModeBox.setSelected(HdPluginConfig.lowMemoryMode());
      }
      if (fillGapsBox != null) {
         // Reads fillGapsInTerrain, paired with setFillGapsInTerrain in the Experimental section
         // handler.
         fillGapsBox.setSelected(HdPluginConfig.fillGapsInTerrain());
      }
      if (fasterModelHashingBox != null) {
         fasterModelHashingBox.setSelected(HdPluginConfig.fasterModelHashing());
      }
      if (preserveVanillaNormalsBox != null) {
         preserveVanillaNormalsBox.setSelected(HdPluginConfig.preserveVanillaNormals());
      }
      if (shadingModeCombo != null) {
         shadingModeCombo.setSelectedItem(HdPluginConfig.shadingMode());
      }
      if (flatShadingBox != null) {
         flatShadingBox.setSelected(HdPluginConfig.flatShading());
      }
      if (decoupleSkyBox != null) {
         // Reads decoupleSkyAndWaterColor, paired with setDecoupleSkyAndWaterColor in the last
         // handler of buildPanel.
         decoupleSkyBox.setSelected(HdPluginConfig.decoupleSkyAndWaterColor());
      }
   }

   /**
    * Places every row in container at an absolute y kept in rowY, each row 30 pixels below the one
    * before, then returns container. Each PanelBuilder call places one labelled widget at the
    * current rowY and attaches the handler given as its last argument. The order of the calls is
    * the on-screen order, so moving a row means moving its whole block together with its rowY
    * step.
    */
   public static JPanel buildPanel() {
      // Computed once and used twice, for the scroll size and for the warning label, so both
      // always agree on whether the extra 130 pixels are present.
      boolean is32Bit = HDUtils.is32Bit();
      // 1690 for a 64-bit client and 1820 for 32-bit; the extra 130 matches the space the warning
      // label adds to rowY below. With 56 steps of 30 from -23, the last row sits at 1657 on
      // 64-bit, 33 pixels under 1690, so adding or removing a row calls for changing 1690 by 30 as
      // well.
      int rowY = 1690 + (is32Bit ? 130 : 0);
      PanelBuilder.setupScrollablePanel(rowY, panel, container, rowLayout, SettingsTab.Feature.HD);
      // Reused as the running y position; starting at -23 makes the first step of 30 land the
      // General header at 7, the same y at which the warning label starts.
      rowY = -23;
      if (is32Bit) {
         JLabel label = new JLabel(
            "<html><b>Warning!</b><br>Your client appears to run in <b>32-bit</b>.<br>If this is incorrect please make sure you installed the 64-bit (x64) java, otherwise this could lead to significant (performance) issues while using HD.</html>"
         );
         // 2 is SwingConstants.LEFT.
         label.setHorizontalAlignment(2);
         label.setForeground(Color.BLACK);
         label.setBackground(new Color(254, 222, 0));
         // A JLabel paints its background only when opaque, so without this the yellow fill set
         // above would not show.
         label.setOpaque(true);
         label.setFont(FontManager.getRunescapeFont());
         // Spans y 7 to 127; with rowY raised by 130 here and 30 more below, the General header
         // lands at 137, ten pixels under the label.
         label.setBounds(10, 7, 213, 120);
         container.add(label);
         rowY += 130;
      }

      rowY += 30;
      // Headers take a 30-pixel step like any setting row, so each one counts toward the height
      // total passed to setupScrollablePanel.
      PanelBuilder.addSectionHeader(rowY, "General", container);
      rowY += 30;
      // The three numbers after the tooltip are the starting value and the bounds, here 25 within
      // 0 to 90 tiles, the same maximum the tooltip quotes. The returned spinner is kept in a
      // field because both its handler and refreshFromConfig read it.
      drawDistanceSpinner = PanelBuilder.addSpinnerWithTooltip(
         rowY,
         85,
         "Draw Distance",
         "The number of tiles to draw in either direction from the camera, up to a maximum of 90.<br>Depending on where the scene is centered, you might only see 16 tiles in one direction.",
         25,
         0,
         90,
         Units.TILES,
         container,
         e -> {
            try {
               // The cast expects the spinner to yield an Integer. If the cast or the save throws,
               // the catch drops the exception silently: a failed cast leaves the config
               // unchanged, while a failed save leaves the new value set in memory but not
               // written.
               HdPluginConfig.setDrawDistance((Integer)drawDistanceSpinner.getValue());
               SettingsIO.saveHdSettings();
            } catch (Exception ignored) {
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         85,
         "Anti-Aliasing",
         "Improves pixelated edges at the cost of significantly higher GPU usage.<br>MSAA x16 is very expensive, so x8 is recommended if anti-aliasing is desired.",
         antiAliasingCombo,
         container,
         event -> {
            // The cast back to AntiAliasingMode holds because the combo only contains that enum's
            // values; the config is updated before the save so the written settings include the
            // new mode.
            HdPluginConfig.setAntiAliasingMode((AntiAliasingMode)antiAliasingCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         130,
         "UI Scaling",
         "The sampling function to use when the Stretched Mode plugin is enabled.<br>Affects how the UI looks with non-integer scaling.",
         uiScalingCombo,
         container,
         event -> {
            // Stores whichever UIScalingMode is selected when the event fires, then saves, in the
            // same set-then-save order as every other handler.
            HdPluginConfig.setUiScalingMode((UIScalingMode)uiScalingCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      // Bounded 0 to 16 with no unit, starting at 0; the lower bound must stay at 0 so that the
      // tooltip's zero setting can still be chosen.
      anisotropicSpinner = PanelBuilder.addSpinnerWithTooltip(
         rowY,
         80,
         "Anisotropic Filtering",
         "Configures whether mipmapping and anisotropic filtering should be used.<br>At zero, mipmapping is disabled and textures look the most pixelated.<br>At 1 through 16, mipmapping is enabled, and textures look more blurry and smoothed out.<br>The higher you go beyond 1, the less blurry textures will look, up to a certain extent.",
         0,
         0,
         16,
         null,
         container,
         e -> {
            try {
               HdPluginConfig.setAnisotropicFilteringLevel((Integer)anisotropicSpinner.getValue());
               SettingsIO.saveHdSettings();
            } catch (Exception ignored) {
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Unlock FPS",
         "Removes the 50 FPS cap for some game content,<br>such as camera movement and dynamic lighting.",
         unlockFpsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Swing flips a checkbox's selected state before it fires the action, so isSelected
               // here already reports the user's new choice.
               HdPluginConfig.setUnlockFps(unlockFpsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         80,
         "V-Sync Mode",
         "Controls whether the frame rate should be synchronized with your monitor's refresh rate.<br>If set to 'off', the FPS Target option will be used instead.<br>If set to 'adaptive', FPS will be limited to your monitor's refresh rate, which saves power.<br>If set to 'on', the game will attempt to match your monitor's refresh rate <b>exactly</b>,<br>but if it can't keep up, FPS will be <u>halved until it catches up</u>. This option is rarely desired.<br>Note, GPUs that don't support Adaptive VSync will silently fall back to 'on'.",
         syncModeCombo,
         container,
         event -> {
            // The selection is cast to GpuPluginConfig.SyncMode, the enum the combo was filled
            // from, even though it is stored through HdPluginConfig.
            HdPluginConfig.setSyncMode((GpuPluginConfig.SyncMode)syncModeCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      // Starts at 60 and is bounded 1 to 999, so a target of zero cannot be entered; the stored
      // value is kept whatever the V-Sync and Unlock FPS settings are.
      fpsTargetSpinner = PanelBuilder.addSpinnerWithTooltip(
         rowY,
         80,
         "FPS Target (Vsync off)",
         "Controls the maximum number of frames per second.<br>This setting only applies if Unlock FPS is enabled, and VSync Mode is set to 'off'.",
         60,
         1,
         999,
         null,
         container,
         e -> {
            try {
               HdPluginConfig.setFpsTarget((Integer)fpsTargetSpinner.getValue());
               SettingsIO.saveHdSettings();
            } catch (Exception ignored) {
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         80,
         "Color Blindness",
         "Adjust colors to make them more distinguishable for people with a certain type of color blindness.",
         colorBlindnessCombo,
         container,
         event -> {
            HdPluginConfig.setColorBlindness((ColorBlindMode)colorBlindnessCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      // Bounded 0 to 100 in percent and starting at 100; the handler stores the raw spinner
      // integer, so 100 is passed on as 100, not as 1.0.
      colorBlindIntensitySpinner = PanelBuilder.addSpinnerWithTooltip(
         rowY,
         85,
         "Blindness Intensity",
         "Specifies how intense the color blindness adjustment should be.",
         100,
         0,
         100,
         Units.PERCENT,
         container,
         e -> {
            try {
               HdPluginConfig.setColorBlindnessIntensity((Integer)colorBlindIntensitySpinner.getValue());
               SettingsIO.saveHdSettings();
            } catch (Exception ignored) {
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Flashing Effects",
         "Whether to show rapid flashing effects, such as lightning, in certain areas.",
         flashingEffectsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Stores the new checkbox state right away; no other widget on the page is changed
               // by this handler.
               HdPluginConfig.setFlashingEffects(flashingEffectsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         80,
         "Saturation",
         "Controls the saturation of the final rendered image.",
         saturationCombo,
         container,
         event -> {
            // Stores the selected Saturation constant; Contrast below uses its own enum and
            // handler in the same way.
            HdPluginConfig.setSaturation((Saturation)saturationCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         80,
         "Contrast",
         "Controls the contrast of the final rendered image.",
         contrastCombo,
         container,
         event -> {
            HdPluginConfig.setContrast((Contrast)contrastCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      // Bounded 1 to 50 and starting at 20, the value the tooltip recommends, so a fresh page
      // shows that value until refreshFromConfig replaces it.
      brightnessSpinner = PanelBuilder.addSpinnerWithTooltip(
         rowY,
         80,
         "Brightness",
         "Controls the brightness of environmental lighting.<br>A brightness value of 20 is recommended.",
         20,
         1,
         50,
         null,
         container,
         e -> {
            try {
               HdPluginConfig.setBrightness((Integer)brightnessSpinner.getValue());
               SettingsIO.saveHdSettings();
            } catch (Exception ignored) {
            }
         }
      );
      rowY += 30;
      // Second of the five sections; its header and rows are counted in the 56 steps that the 1690
      // height is based on.
      PanelBuilder.addSectionHeader(rowY, "Lighting", container);
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         80,
         "Dynamic Lights",
         "The maximum number of dynamic lights visible at once.<br>Reducing this may improve performance.",
         maxDynamicLightsCombo,
         container,
         event -> {
            // Stores a MaxDynamicLights constant, not a number, so the allowed light counts are
            // whatever that enum declares.
            HdPluginConfig.setMaxDynamicLights((MaxDynamicLights)maxDynamicLightsCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Projectile Lights",
         "Adds dynamic lighting to some projectiles.",
         projectileLightsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Projectile and NPC lights below are separate settings, each with its own setter
               // and save call.
               HdPluginConfig.setProjectileLights(projectileLightsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "NPC Lights",
         "Adds dynamic lighting to some NPCs.",
         npcLightsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setNpcLights(npcLightsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Atmospheric lights",
         "Change environmental lighting based on the current area.",
         atmosphericLightingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Reads the box after Swing has toggled it, so the stored value matches the tick
               // the user sees.
               HdPluginConfig.setAtmosphericLighting(atmosphericLightingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         100,
         "Shadows",
         "Render fully dynamic shadows.<br>'Off' completely disables shadows.<br>'Fast' enables fast shadows without any texture detail.<br>'Detailed' enables slower shadows with support for texture detail.",
         shadowModeCombo,
         container,
         event -> {
            // Shadow Transparency, Shadow Quality and Shadow Distance below are saved
            // independently, so each keeps its stored value even while this combo is set to off.
            HdPluginConfig.setShadowMode((ShadowMode)shadowModeCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Shadow Transparency",
         "Enables partial support for shadows that take transparency into account.",
         shadowTransparencyBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setEnableShadowTransparency(shadowTransparencyBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         100,
         "Shadow Quality",
         "The resolution of the shadow map.<br>Higher resolutions result in higher quality shadows, at the cost of higher GPU usage.",
         shadowResolutionCombo,
         container,
         event -> {
            HdPluginConfig.setShadowResolution((ShadowResolution)shadowResolutionCombo.getSelectedItem());
            // Stores a ShadowResolution constant; as with every combo, the cast relies on the
            // combo holding only that enum's values.
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         60,
         "Shadow Distance",
         "The maximum draw distance for shadows.<br>Shorter distances result in higher quality shadows.",
         shadowDistanceCombo,
         container,
         event -> {
            HdPluginConfig.setShadowDistance((ShadowDistance)shadowDistanceCombo.getSelectedItem());
            // Stores a ShadowDistance constant and saves at once, independent of the shadow mode
            // chosen above.
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Expand Shadow Draw",
         "Reduces shadows popping in and out at the edge of the screen by rendering<br>shadows for a larger portion of the scene, at the cost of higher GPU usage.",
         expandShadowDrawBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setExpandShadowDraw(expandShadowDrawBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Hide Fake Shadows",
         "Hide fake shadows and lighting which is often built into models by Jagex.<br>This does not affect the hitbox of NPCs, so you can still click where the fake shadow would normally be.",
         hideFakeShadowsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Stores the new state right away; the row's tooltip describes only the visual
               // effect.
               HdPluginConfig.setHideFakeShadows(hideFakeShadowsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Normal Mapping",
         "Affects how light interacts with certain materials. Barely impacts performance.",
         normalMappingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setNormalMapping(normalMappingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Parallax Occlusion Mapping",
         "Adds more depth to some materials, at the cost of higher GPU usage.",
         parallaxOcclusionBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setParallaxOcclusionMapping(parallaxOcclusionBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      // Third section; the fog, sky, texture and model rows below all follow the same 30-pixel
      // step.
      PanelBuilder.addSectionHeader(rowY, "Environment", container);
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         100,
         "Seasonal Theme",
         "Festive themes for Gielinor.",
         seasonalThemeCombo,
         container,
         event -> {
            // Stores the selected SeasonalTheme constant and saves it, like every other combo on
            // the page.
            HdPluginConfig.setSeasonalTheme((SeasonalTheme)seasonalThemeCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         80,
         "Fog Depth Mode",
         "Determines how the fog amount is controlled.<br>'Dynamic' changes fog depth based on the area, while<br>'Static' respects the manually defined fog depth.",
         fogDepthModeCombo,
         container,
         event -> {
            HdPluginConfig.setFogDepthMode((FogDepthMode)fogDepthModeCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      // Bounded 0 to 100 tiles and starting at 5. The handler stores the value whatever Fog Depth
      // Mode is selected, so a depth typed while in dynamic mode is kept for later.
      fogDepthSpinner = PanelBuilder.addSpinnerWithTooltip(
         rowY,
         80,
         "Static fog depth",
         "Specify how far from the edge fog should reach.<br>This applies only when 'Fog Depth Mode' is set to 'Static'.",
         5,
         0,
         100,
         Units.TILES,
         container,
         e -> {
            try {
               HdPluginConfig.setFogDepth((Integer)fogDepthSpinner.getValue());
               SettingsIO.saveHdSettings();
            } catch (Exception ignored) {
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Ground Fog",
         "Enables a height-based fog effect in certain areas.",
         groundFogBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setGroundFog(groundFogBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         125,
         "Default Sky",
         "Specify a sky color to use when the current area doesn't have a sky color defined.<br>This only applies when the default summer seasonal theme is active.<br>If set to 'Skybox Plugin', the sky color from the Skybox plugin will be used.<br>If set to 'Old School Black', the sky will be black and water will remain blue, but for any<br>other option, the water color will be influenced by the sky color.",
         defaultSkyColorCombo,
         container,
         event -> {
            // Stores the selected HdSkyColor constant; Override Sky Color and the decouple option
            // in the Experimental section are separate settings saved by their own handlers.
            HdPluginConfig.setDefaultSkyColor((HdSkyColor)defaultSkyColorCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Override Sky Color",
         "Forces the default sky color to be used in all environments.",
         overrideSkyBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setOverrideSky(overrideSkyBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Model Textures",
         "Adds textures to some models.",
         modelTexturesBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setModelTextures(modelTexturesBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Ground Textures",
         "Adds textures to some ground tiles.",
         groundTexturesBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setGroundTextures(groundTexturesBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         80,
         "Texture Resolution",
         "Controls the resolution used for all in-game textures.",
         textureResolutionCombo,
         container,
         event -> {
            // Stores the selected TextureResolution constant, independent of the Model Textures
            // and Ground Textures boxes.
            HdPluginConfig.setTextureResolution((TextureResolution)textureResolutionCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Ground Blending",
         "Controls whether ground tiles should blend into each other, or have distinct edges.",
         groundBlendingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setGroundBlending(groundBlendingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Underwater Caustics",
         "Apply underwater lighting effects to imitate sunlight passing through waves on the surface.",
         underwaterCausticsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setUnderwaterCaustics(underwaterCausticsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "HD TzHaar Reskin",
         "Recolors the TzHaar city of Mor Ul Rek to give it an appearance similar to that of its 2008 HD variant.",
         tzHaarReskinBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setHdTzHaarReskin(tzHaarReskinBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Model Batching",
         "Model batching improves performance by reusing identical models within the same frame.<br>May cause instability and graphical bugs.",
         modelBatchingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setModelBatching(modelBatchingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Model Caching",
         "Model caching improves performance by saving and reusing model data from previous frames.<br>May cause instability or graphical bugs.",
         modelCachingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Model Caching and the Cache Size spinner below are stored separately, so the size
               // is kept even while caching is off.
               HdPluginConfig.setModelCaching(modelCachingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      // Bounded 64 to 16384 with a start of 512 and a null unit; the MiB unit is given only in the
      // label text.
      modelCacheSizeSpinner = PanelBuilder.addSpinnerWithTooltip(
         rowY,
         80,
         "Cache Size (MiB)",
         "Size of the model cache in mebibytes (slightly more than megabytes).<br>Generally, 512 MiB is plenty, with diminishing returns the higher you go.<br>Minimum=64 MiB, maximum=16384 MiB",
         512,
         64,
         16384,
         null,
         container,
         e -> {
            try {
               // Same silent catch as the other spinners, so a failed cast or save leaves no
               // message on screen.
               HdPluginConfig.setModelCacheSizeMiB((Integer)modelCacheSizeSpinner.getValue());
               SettingsIO.saveHdSettings();
            } catch (Exception ignored) {
            }
         }
      );
      rowY += 30;
      // Fourth section; it opens with the only row whose handler lives in another class.
      PanelBuilder.addSectionHeader(rowY, "Miscellaneous", container);
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY, "Fix white color issue on MacOS", "Workaround for visual artifacts found on some Intel GPU drivers on macOS.", macosWorkaroundBox, container, new MacosWorkaroundAction()
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "HD Infernal Cape",
         "Replace the infernal/enraged/ensouled cape texture with a more detailed version.<br>Note, with Anisotropic Filtering above zero, the cape may look blurry when zoomed out.",
         infernalTextureBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Stores the new state right away, like the other plain checkboxes in this section.
               HdPluginConfig.setHdInfernalTexture(infernalTextureBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Legacy Grey Colors",
         "Previously, HD attempted to reduce over-exposure by capping the maximum color brightness,<br>which changed white colors into dull shades of grey. This option brings back that old behaviour.",
         legacyGreyColorsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setLegacyGreyColors(legacyGreyColorsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Vanilla Color Banding",
         "Blend between colors similarly to how it works in vanilla, with clearly defined bands of color.<br>This isn't really noticeable on textured surfaces, and is intended to be used without ground textures.",
         vanillaColorBandingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setVanillaColorBanding(vanillaColorBandingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Low Memory Mode",
         "This <b>will not</b> result in better performance. It is recommended only if you are unable to install<br>the 64-bit version of RuneLite, or if your computer has a very low amount of memory available.",
         lowMemoryModeBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Only stores the flag and saves; nothing on this page changes when it is toggled.
               HdPluginConfig.setLowMemoryMode(lowMemoryModeBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      // Last section; its header and four rows end the layout at y 1657 on a 64-bit client.
      PanelBuilder.addSectionHeader(rowY, "Experimental", container);
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Fill gaps in terrain",
         "Attempt to patch all holes in the ground, such as around trapdoors and ladders.",
         fillGapsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setFillGapsInTerrain(fillGapsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Use faster model hashing",
         "Should increase performance at the expense of potential graphical issues.",
         fasterModelHashingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setFasterModelHashing(fasterModelHashingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Preserve vanilla normals",
         "Originally, HD would respect vanilla normals, but these are often less accurate.",
         preserveVanillaNormalsBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setPreserveVanillaNormals(preserveVanillaNormalsBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addComboBoxWithTooltip(
         rowY,
         100,
         "Shading mode",
         "If you prefer playing without shadows, maybe you'll prefer vanilla shading or no shading as well.<br>Keep in mind, with vanilla shading used alongside shadows, you can end up with double shading.",
         shadingModeCombo,
         container,
         event -> {
            // Stores the selected ShadingMode constant; the Shadows combo in the Lighting section
            // is saved on its own and is not checked here.
            HdPluginConfig.setShadingMode((ShadingMode)shadingModeCombo.getSelectedItem());
            SettingsIO.saveHdSettings();
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Flat shading",
         "Gives a more low-poly look to the game.",
         flatShadingBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               HdPluginConfig.setFlatShading(flatShadingBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      rowY += 30;
      PanelBuilder.addCheckBoxWithTooltip(
         rowY,
         "Decouple water from sky color",
         "Some people prefer the water staying blue even with a different sky color active.",
         decoupleSkyBox,
         container,
         new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
               // Last handler; it stores the flag that refreshFromConfig reads back through
               // decoupleSkyAndWaterColor.
               HdPluginConfig.setDecoupleSkyAndWaterColor(decoupleSkyBox.isSelected());
               SettingsIO.saveHdSettings();
            }
         }
      );
      // Returns the filled container rather than the outer panel; getPanel is the way to reach the
      // outer panel.
      return container;
   }
}
