/*
 * Reads and writes the client's settings as JSON files: settings.json in the base data directory,
 * plus six files under its settings/ folder for NPC options, marked tiles, marked NPCs, GPU
 * settings, HD settings and game-chat filters. loadSettings reads each file that exists, in a
 * fixed order, and pushes every key it finds into static fields or setters on Client, Config, the
 * plugin configs and several UI panels. Keys that are absent leave the current values alone. Each
 * save method rebuilds one file from those same fields, and all of them do nothing while the
 * shared saveDisabled flag is set. Load failures print a stack trace and skip the rest of that
 * file; save failures are swallowed.
 */
package settings;

import app.hd.ui.AttackOptionsPanel;
import app.hd.ui.CloseWarningPanel;
import app.hd.ui.GroundItemsPanel;
import app.hd.ui.SkyColor;
import app.hd.ui.TileMarkers;
import app.hd.ui.TooltipPanel;
import app.game.varp.VarpCache;
import app.render.Widget;
import app.render2.Rasterizer;
import app.scene.markers.tiles.MarkedTile;
import net.runelite.client.util.ColorUtil;
import app.Client;
import app.Config;
import app.storage.DataPaths;
import app.hotkeys.KeyBindings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import net.runelite.client.plugins.agility.AgilityPlugin;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.plugins.gpu.GpuPluginConfig;
import net.runelite.client.plugins.gpu.config.AntiAliasingMode;
import net.runelite.client.plugins.gpu.config.ColorBlindMode;
import net.runelite.client.plugins.gpu.config.UIScalingMode;
import net.runelite.client.plugins.hd.HdPlugin;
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
import net.runelite.client.plugins.wildernesslines.WildernessLinesConfig;

/**
 * Loads and saves the client's settings JSON files.
 */
public final class SettingsIO {
    /**
     * Shared guard for every save method. It is true only between the start and the end of
     * loadSettings, and each save returns at once while it is set.
     */
    public static boolean saveDisabled = false;
	/**
	 * Loads the files in this order: settings.json, npc_options, marked tiles, marked NPCs,
	 * gpu_settings, hd_settings, then gamechat_filters. Each file has its own try block, so a bad
	 * or unreadable file only stops the keys after the failing one in that file, and the next file
	 * is still read. The GPU and HD render switches come from separate files, and the HD one is
	 * applied second.
	 */
	public static void loadSettings() {
		// The panels synced while loading save on their own; saving waits until every file is
		// read, so no file is rewritten from half-loaded values.
		saveDisabled = true;
		// The path is built by plain string concatenation, so getBaseDir() must return a string
		// that already ends in a separator; nothing is inserted between it and the file name.
		Path path = Paths.get(DataPaths.getBaseDir() + "settings.json");
		File file = path.toFile();
		// With no settings.json this whole block is skipped. That includes the brightness clamp,
		// the colour-table rebuild and the write to varp slot 166 at its end, so those stay at
		// whatever the client set before loading.
		if (file.exists()) {
			try (FileReader reader = new FileReader(file)) {
				// This Gson instance is only used to turn the keyBindings and groupNItems arrays
				// into Java arrays; the scalar keys are read straight off the parsed JsonObject.
				Gson gson = new GsonBuilder().setLenient().create();				
				// getAsJsonObject throws if the file's top level is not a JSON object, for example
				// an array or a bare value. The catch below then leaves every setting from this
				// file unapplied.
				JsonObject settingsObject = JsonParser.parseReader(reader).getAsJsonObject();

				// Every key is optional and is read only when present. A key that exists but has
				// the wrong JSON type makes its getAs call throw, which jumps to the catch and
				// skips all the keys after it, while the ones above it stay applied. Order in the
				// JSON file does not matter because every lookup is by name.
				if(settingsObject.has("rememberMe"))
					Client.instance.rememberMe = settingsObject.get("rememberMe").getAsBoolean();
				if(settingsObject.has("myUsername"))
					Client.instance.myUsername = settingsObject.get("myUsername").getAsString();
				if(settingsObject.has("closeWarning"))
					Config.closeWarning = settingsObject.get("closeWarning").getAsBoolean();
				if(settingsObject.has("closeMode")) {
					// The panel is synced after the field is assigned, so syncSelection sees the
					// loaded mode rather than the old one.
					Config.exitWarningMode = settingsObject.get("closeMode").getAsInt();
					CloseWarningPanel.syncSelection();
				}
				if(settingsObject.has("skillOrbs"))
					Client.instance.skillOrbs = settingsObject.get("skillOrbs").getAsBoolean();
				if(settingsObject.has("expDrops"))
					Client.instance.expCounter = settingsObject.get("expDrops").getAsBoolean();
				if(settingsObject.has("brightnessState"))
					Client.brightnessState = settingsObject.get("brightnessState").getAsDouble();
				if(settingsObject.has("splitPrivateChat"))
					Client.instance.splitPrivateChat = settingsObject.get("splitPrivateChat").getAsInt();
				if(settingsObject.has("loginMusic"))
					Config.loginMusic = settingsObject.get("loginMusic").getAsBoolean();
				if(settingsObject.has("autoplayMusic")) {
					// The stored integer goes into the varp cache slot first, and updateVarp is
					// then called with that same index. Whatever updateVarp does with the slot
					// therefore sees the loaded value. saveSettings reads the same four slots back
					// under the same four keys.
					VarpCache.values[832] = settingsObject.get("autoplayMusic").getAsInt();
					Client.instance.updateVarp(832);
				}
				if(settingsObject.has("musicVolume")) {
					VarpCache.values[168] = settingsObject.get("musicVolume").getAsInt();
					Client.instance.updateVarp(168);
				}
				if(settingsObject.has("soundVolume")) {
					VarpCache.values[169] = settingsObject.get("soundVolume").getAsInt();
					Client.instance.updateVarp(169);
				}
				if(settingsObject.has("areaVolume")) {
					VarpCache.values[780] = settingsObject.get("areaVolume").getAsInt();
					Client.instance.updateVarp(780);
				}
				if (settingsObject.has("keyBindings")) {
					// Defaults are restored before anything is copied, so a saved array that is
					// rejected still leaves a complete default table instead of bindings left over
					// from earlier.
					KeyBindings.initDefaults();
					// The anonymous TypeToken subclass keeps the generic array type at runtime so
					// Gson can build an Integer[] from the JSON array.
					Integer[] saved = gson.fromJson(settingsObject.get("keyBindings"), new TypeToken<Integer[]>() {}.getType());
					// The saved array is applied only when its length matches the current table
					// exactly. For example, 14 saved entries against a 15-slot boundKeys are
					// ignored entirely and the defaults from initDefaults stay. There is no
					// partial copy of a prefix.
					if (KeyBindings.boundKeys.length == saved.length)
						for (int i = 0; i < KeyBindings.boundKeys.length; i++)
							KeyBindings.boundKeys[i] = saved[i];
					KeyBindings.refreshLabels();
				}
				// KeyBindings.refreshLabels() is called again because escClose changes how the bindings
				// are applied. It must run after escClose is set, even when keyBindings was
				// already applied above.
				if(settingsObject.has("escClose")) {
					// The JSON key is escClose, but the value is stored in Config.hotkeysEnabled.
					// saveSettings writes the same field back under the same key, so both sides
					// must change together.
					Config.hotkeysEnabled = settingsObject.get("escClose").getAsBoolean();
					KeyBindings.refreshLabels();
				}
				if(settingsObject.has("playerAttackOptionPriority")) {
					// The integer is used below as an index into the dropdown's option array. If
					// it is out of range, for example 5 with three options, getOptions()[5]
					// throws. The catch then skips every later key in settings.json.
					Config.playerAttackOption = settingsObject.get("playerAttackOptionPriority").getAsInt();
					// The panel's index is updated from the new Config value before the widget is
					// touched.
					AttackOptionsPanel.updatePlayersIndex();
					// The widget at this id holds the player attack-option dropdown. It is
					// selected here so the UI matches the loaded value.
					// The in-game dropdown is synced once the interfaces are loaded.
					if (Widget.widgets != null) {
						Widget w = Widget.widgets[42554];
						// select is passed the option object taken from the widget's own option
						// list, not the raw integer.
						w.options.select(w.options.getOptions()[Config.playerAttackOption]);
					}
				}
				if(settingsObject.has("npcAttackOptionPriority")) {
					// This mirrors the player attack-option block: first the Config field, then
					// the panel index, then the dropdown widget at its own id. The same
					// out-of-range rule applies to the index.
					Config.npcAttackOption = settingsObject.get("npcAttackOptionPriority").getAsInt();
					AttackOptionsPanel.updateMonstersIndex();
					// This is skipped when the widget table is not built yet, in the same way as
					// the player dropdown above.
					if (Widget.widgets != null) {
						Widget w = Widget.widgets[42556];
						w.options.select(w.options.getOptions()[Config.npcAttackOption]);
					}
				}
				if(settingsObject.has("enableShiftDrop"))
					Config.shiftDrop = settingsObject.get("enableShiftDrop").getAsBoolean();
				if(settingsObject.has("menuEntrySwapper"))
					Config.menuEntrySwap = settingsObject.get("menuEntrySwapper").getAsBoolean();
				if(settingsObject.has("swapItemBuryOption"))
					Config.rightClickBury = settingsObject.get("swapItemBuryOption").getAsBoolean();
				if(settingsObject.has("swapItemCleanOption"))
					Config.rightClickClean = settingsObject.get("swapItemCleanOption").getAsBoolean();
				if(settingsObject.has("npcShiftWalkOption"))
					Config.shiftClickWalk = settingsObject.get("npcShiftWalkOption").getAsBoolean();
				if(settingsObject.has("npcSwapLeftOption"))
					Config.shiftSwapNpcs = settingsObject.get("npcSwapLeftOption").getAsBoolean();
				if(settingsObject.has("enableAgilityMarkers"))
					AgilityPlugin.enableAgilityMarkers = settingsObject.get("enableAgilityMarkers").getAsBoolean();
				if(settingsObject.has("enableWASDCam"))
					Config.wasdCamera = settingsObject.get("enableWASDCam").getAsBoolean();
				if(settingsObject.has("namesAboveHeads"))
					Config.namesAboveHeads = settingsObject.get("namesAboveHeads").getAsBoolean();
				if(settingsObject.has("hiscoreLookup"))
					Config.highscoreLookup = settingsObject.get("hiscoreLookup").getAsBoolean();
				if(settingsObject.has("enableGroundItemNames"))
					Config.groundItems = settingsObject.get("enableGroundItemNames").getAsBoolean();
				if(settingsObject.has("groundItemColor")) {
					// Colours are stored as strings and parsed with ColorUtil.parseColor.
					// saveSettings writes this key with ColorUtil.formatColor, and the two must
					// stay compatible. The panel is refreshed only after the parse succeeds,
					// because a parse failure throws first.
					Config.priorityColor = ColorUtil.parseColor(settingsObject.get("groundItemColor").getAsString());
					GroundItemsPanel.updateColor();
				}
				if(settingsObject.has("groundItemValue")) {
					// The value threshold is an int, and updateValue runs afterwards so the
					// ground-items panel shows the loaded number.
					Config.itemValue = settingsObject.get("groundItemValue").getAsInt();
					GroundItemsPanel.updateValue();
				}
				if(settingsObject.has("itemTooltips"))
					Config.mouseTooltips = settingsObject.get("itemTooltips").getAsBoolean();
				if(settingsObject.has("itemTooltipOnly")) {
					// syncCheckBoxes runs after each of the five tooltip keys rather than once at
					// the end. If a later key throws, the panel has still been synced for the keys
					// already applied.
					Config.tooltipOnlyInteractions = settingsObject.get("itemTooltipOnly").getAsBoolean();
					TooltipPanel.syncCheckBoxes();
				}
				if(settingsObject.has("itemTooltipMouseWheel")) {
					Config.tooltipHideOnWheel = settingsObject.get("itemTooltipMouseWheel").getAsBoolean();
					TooltipPanel.syncCheckBoxes();
				}
				if(settingsObject.has("itemTooltipsMode")) {
					// itemStatsMode is an integer mode, unlike the boolean tooltip options around
					// it, but it is synced through the same panel call.
					Config.itemStatsMode = settingsObject.get("itemTooltipsMode").getAsInt();
					TooltipPanel.syncCheckBoxes();
				}
				if(settingsObject.has("itemTooltipStatsDiff")) {
					Config.itemStatDifferences = settingsObject.get("itemTooltipStatsDiff").getAsBoolean();
					TooltipPanel.syncCheckBoxes();
				}
				if(settingsObject.has("itemTooltipStatsDetails")) {
					Config.itemDifferenceDetails = settingsObject.get("itemTooltipStatsDetails").getAsBoolean();
					TooltipPanel.syncCheckBoxes();
				}
				if(settingsObject.has("animateChatIcons"))
					Config.animateChatIcons = settingsObject.get("animateChatIcons").getAsBoolean();
				if(settingsObject.has("animateInvTextures"))
					Config.animateInvTextures = settingsObject.get("animateInvTextures").getAsBoolean();
				if(settingsObject.has("displayFps"))
					Config.displayFps = settingsObject.get("displayFps").getAsBoolean();
				if(settingsObject.has("stretchedMode"))
					Client.instance.setStretched(settingsObject.get("stretchedMode").getAsBoolean());
				if(settingsObject.has("stretchedFast"))
					Client.instance.setPerformanceMode(settingsObject.get("stretchedFast").getAsBoolean());
				if(settingsObject.has("stretchedKeepAspectRatio"))
					Client.instance.setKeepAspectRatio(settingsObject.get("stretchedKeepAspectRatio").getAsBoolean());
				if(settingsObject.has("scalingFactor"))
					Client.instance.setResizableScale(settingsObject.get("scalingFactor").getAsInt());
				if(settingsObject.has("skyboxEnabled"))
					SkyColor.setEnabled(settingsObject.get("skyboxEnabled").getAsBoolean());
				if(settingsObject.has("skyboxDefault"))
					SkyColor.setPreset(settingsObject.get("skyboxDefault").getAsString());
				if(settingsObject.has("skyboxColor"))
					SkyColor.setCustomColorHex(settingsObject.get("skyboxColor").getAsString());
				if(settingsObject.has("combatOverlayBox"))
					Config.combatOverlay = settingsObject.get("combatOverlayBox").getAsBoolean();
				if(settingsObject.has("bountyHunterInterface"))
					Config.bountyHunter = settingsObject.get("bountyHunterInterface").getAsBoolean();
				if(settingsObject.has("enableOrbs"))
					Config.minimapOrbs = settingsObject.get("enableOrbs").getAsBoolean();
				if(settingsObject.has("hitmarks554"))
					Config.newHitmarkers = settingsObject.get("hitmarks554").getAsBoolean();
				if(settingsObject.has("enableRoofs"))
					Config.rooftops = settingsObject.get("enableRoofs").getAsBoolean();
				if(settingsObject.has("changeChatArea"))
					Client.opaqueChat = settingsObject.get("changeChatArea").getAsBoolean();
				if(settingsObject.has("transparentTabArea"))
					Client.opaqueTabLayout = settingsObject.get("transparentTabArea").getAsBoolean();
				if(settingsObject.has("statusBars"))
					Client.instance.invStatusBars = settingsObject.get("statusBars").getAsBoolean();
				if(settingsObject.has("nightmareCurse"))
					Config.nightmareCurse = settingsObject.get("nightmareCurse").getAsBoolean();
				if(settingsObject.has("inventoryTags"))
					Config.invTags = settingsObject.get("inventoryTags").getAsBoolean();
				if(settingsObject.has("wildyLines"))
					Config.wildernessLines = settingsObject.get("wildyLines").getAsBoolean();
				if(settingsObject.has("onlyWildyLines"))
					WildernessLinesConfig.setOnlyShowInWilderness(settingsObject.get("onlyWildyLines").getAsBoolean());
				if(settingsObject.has("showSpearLines"))
					WildernessLinesConfig.setShowSpearLines(settingsObject.get("showSpearLines").getAsBoolean());
				if(settingsObject.has("show20Line"))
					WildernessLinesConfig.setShow20Line(settingsObject.get("show20Line").getAsBoolean());
				if(settingsObject.has("show30Line"))
					WildernessLinesConfig.setShow30Line(settingsObject.get("show30Line").getAsBoolean());
				if(settingsObject.has("multiLinesColor"))
					WildernessLinesConfig.setMultiLinesColor(ColorUtil.parseColor(settingsObject.get("multiLinesColor").getAsString()));
				if(settingsObject.has("spearLinesColor"))
					WildernessLinesConfig.setSpearLinesColor(ColorUtil.parseColor(settingsObject.get("spearLinesColor").getAsString()));
				if(settingsObject.has("twentyLineColor"))
					WildernessLinesConfig.setTwentyLineColor(ColorUtil.parseColor(settingsObject.get("twentyLineColor").getAsString()));
				if(settingsObject.has("thirtyLineColor"))
					WildernessLinesConfig.setThirtyLineColor(ColorUtil.parseColor(settingsObject.get("thirtyLineColor").getAsString()));
				if (settingsObject.has("group1Items")) {
					// Ids are appended to the existing group1Items collection, which is not
					// cleared first. Whether a repeated id is stored twice depends on that
					// collection's type. The same holds for groups 2 to 6 below.
					for (int id : gson.fromJson(settingsObject.get("group1Items").getAsJsonArray(), Integer[].class)) Client.instance.group1Items.add(id);
				}
				if (settingsObject.has("group2Items")) {
					for (int id : gson.fromJson(settingsObject.get("group2Items").getAsJsonArray(), Integer[].class)) Client.instance.group2Items.add(id);
				}
				if (settingsObject.has("group3Items")) {
					for (int id : gson.fromJson(settingsObject.get("group3Items").getAsJsonArray(), Integer[].class)) Client.instance.group3Items.add(id);
				}
				if (settingsObject.has("group4Items")) {
					for (int id : gson.fromJson(settingsObject.get("group4Items").getAsJsonArray(), Integer[].class)) Client.instance.group4Items.add(id);
				}
				if (settingsObject.has("group5Items")) {
					for (int id : gson.fromJson(settingsObject.get("group5Items").getAsJsonArray(), Integer[].class)) Client.instance.group5Items.add(id);
				}
				if (settingsObject.has("group6Items")) {
					for (int id : gson.fromJson(settingsObject.get("group6Items").getAsJsonArray(), Integer[].class)) Client.instance.group6Items.add(id);
				}

				// Login state is changed only when rememberMe is true and a non-empty username was
				// loaded. Otherwise loginState keeps its current value.
				if(Client.instance.rememberMe && Client.instance.myUsername.length() > 0)
					Client.instance.loginState = 1;

				// The flag only ever turns Client.wasdCamera on. A false Config.wasdCamera leaves
				// the client field as it was.
				if(Config.wasdCamera)
					Client.wasdCamera = true;

				// Values outside the range from 0.5 up to (but not including) 1.0 are reset to
				// 0.8. For example, 1.2 or 0.3 both become 0.8. The clamped value stays in memory
				// and only reaches the file on a later saveSettings, because saving is disabled
				// during load.
				if (Client.brightnessState >= 1.0 || Client.brightnessState < 0.5) {
					Client.brightnessState = 0.8;
				}
				// The colour table is rebuilt from the clamped brightness, so rendering matches
				// the value the varp slot gets below.
				Rasterizer.buildColorTable(Client.brightnessState);
				
				int brightness;
				
				// The brightness maps to a level from 1 to 4, with thresholds at 0.9, 0.8 and 0.7.
				// For example, 0.95 gives 1, 0.85 gives 2, 0.75 gives 3 and 0.6 gives 4. After the
				// clamp above, the only possible inputs are 0.5 up to just under 1.0.
				if (Client.brightnessState >= 0.9)
					brightness = 1;
				else if (Client.brightnessState >= 0.8)
					brightness = 2;
				else if (Client.brightnessState >= 0.7)
					brightness = 3;
				else
					brightness = 4;
				
				// The level is written straight into varp slot 166. Unlike the four volume slots
				// above, no updateVarp call follows it here.
				VarpCache.values[166] = brightness;
				
				
			} catch (Exception e) {
				// A failure prints its trace and loading moves on to the next file. saveDisabled
				// stays true, so nothing is written back from this partial state.
				e.printStackTrace();
			}
		}

		/*
		 * Load npcOptions.
		 */
		path = Paths.get(DataPaths.getBaseDir() + "settings/npc_options.json");
		// This file holds one map, under the key npcOptions, from string keys to integers.
		file = path.toFile();
		if (file.exists()) {
			try (FileReader reader = new FileReader(file)) {
				Gson gson = new GsonBuilder().setLenient().create();
				JsonObject jo = JsonParser.parseReader(reader).getAsJsonObject();
				
				// The loaded map replaces Client.npcOptions outright rather than being merged.
				// When the key is missing, the previous map is kept. The cast is unchecked: Gson
				// builds the map from the TypeToken's generic type.
				if (jo.has("npcOptions"))
					Client.npcOptions = (Map<String, Integer>) gson.fromJson(jo.get("npcOptions"), new TypeToken<Map<String, Integer>>(){}.getType());				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Both helpers return quietly when their file is missing and catch their own errors. They
		// run here, while saveDisabled is still true.
		loadMarkedTiles();
		loadMarkedNpcs();

		/*
		 * Load gpuSettings.
		 */
		path = Paths.get(DataPaths.getBaseDir() + "settings/gpu_settings.json");
		file = path.toFile();
		if (file.exists()) {
			// The flag is declared outside the try block so it survives an exception. It is then
			// applied after every config value in the file has been set.
			boolean enabled = false;
			try (FileReader reader = new FileReader(file)) {
				JsonObject jo = JsonParser.parseReader(reader).getAsJsonObject();
				
				// gpuEnabled is read before any other key. So if a later key throws, the render
				// switch below still sees the stored value.
				if (jo.has("gpuEnabled"))
					enabled = jo.get("gpuEnabled").getAsBoolean();					
				if (jo.has("drawDistance"))
					GpuPluginConfig.setDrawDistance(jo.get("drawDistance").getAsInt());
				if (jo.has("smoothBanding"))
					GpuPluginConfig.setSmoothBanding(jo.get("smoothBanding").getAsBoolean());
				AntiAliasingMode aa;
				if (jo.has("antiAliasingMode")) {
					// Enum values are stored by name() and read with valueOf, which needs an
					// exact, case-sensitive match. An unknown name throws
					// IllegalArgumentException, and the catch then skips every key after it in
					// this file.
					aa = AntiAliasingMode.valueOf(jo.get("antiAliasingMode").getAsString());
					if (aa != null)
						GpuPluginConfig.setAntiAliasingMode(aa);
				}
				UIScalingMode uiScalingMode;
				if (jo.has("uiScalingMode")) {
					uiScalingMode = UIScalingMode.valueOf(jo.get("uiScalingMode").getAsString());
					if (uiScalingMode != null)
						GpuPluginConfig.setUiScalingMode(uiScalingMode);
				}
				if (jo.has("fogDepth"))
					GpuPluginConfig.setFogDepth(jo.get("fogDepth").getAsInt());
				if (jo.has("useComputeShaders"))
					GpuPluginConfig.setUseComputeShaders(jo.get("useComputeShaders").getAsBoolean());
				if (jo.has("anisotropicFilteringLevel"))
					GpuPluginConfig.setAnisotropicFilteringLevel(jo.get("anisotropicFilteringLevel").getAsInt());
					ColorBlindMode colorBlindMode;
				if (jo.has("colorBlindMode")) {
					colorBlindMode = ColorBlindMode.valueOf(jo.get("colorBlindMode").getAsString());
					if (colorBlindMode != null)
						GpuPluginConfig.setColorBlindMode(colorBlindMode);
				}
				if (jo.has("brightTextures"))
					GpuPluginConfig.setBrightTextures(jo.get("brightTextures").getAsBoolean());
				if (jo.has("unlockFps"))
					GpuPluginConfig.setUnlockFps(jo.get("unlockFps").getAsBoolean());
				GpuPluginConfig.SyncMode syncMode;
				if (jo.has("syncMode")) {
					// SyncMode is nested in GpuPluginConfig. The HD file uses the same enum for
					// its own syncMode key.
					syncMode = GpuPluginConfig.SyncMode.valueOf(jo.get("syncMode").getAsString());
					if (syncMode != null)
						GpuPluginConfig.setSyncMode(syncMode);
				}
				if (jo.has("fpsTarget"))
					GpuPluginConfig.setFpsTarget(jo.get("fpsTarget").getAsInt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The renderer is switched on only after all GPU config setters have run, and only
			// when gpuEnabled was true. A false or missing flag does not call setRenderEnabled at
			// all.
			if (enabled)
				Client.instance.setRenderEnabled(true, false);
		}

		/*
		 * Load hdSettings.
		 */
		path = Paths.get(DataPaths.getBaseDir() + "settings/hd_settings.json");
		file = path.toFile();
		if (file.exists()) {
			// Same layout as the GPU block: hdEnabled is held outside the try and applied only
			// after every HD value has been read.
			boolean enabled = false;
			try (FileReader reader = new FileReader(file)) {
				JsonObject jo = JsonParser.parseReader(reader).getAsJsonObject();
				
				if (jo.has("hdEnabled"))
					enabled = jo.get("hdEnabled").getAsBoolean();
				// The HD minimap switch is stored on Client, not in HdPluginConfig. saveHdSettings
				// reads it back with isHdMinimap().
				if (jo.has("hdMinimap"))
					Client.instance.setHdMinimap(jo.get("hdMinimap").getAsBoolean());
				if (jo.has("drawDistance"))
					HdPluginConfig.setDrawDistance(jo.get("drawDistance").getAsInt());
				AntiAliasingMode aa;
				if (jo.has("antiAliasingMode")) {
					aa = AntiAliasingMode.valueOf(jo.get("antiAliasingMode").getAsString());
					if (aa != null)
						HdPluginConfig.setAntiAliasingMode(aa);
				}
				UIScalingMode uiScalingMode;
				if (jo.has("uiScalingMode")) {
					uiScalingMode = UIScalingMode.valueOf(jo.get("uiScalingMode").getAsString());
					if (uiScalingMode != null)
						HdPluginConfig.setUiScalingMode(uiScalingMode);
				}
				if (jo.has("anisotropicFilteringLevel"))
					HdPluginConfig.setAnisotropicFilteringLevel(jo.get("anisotropicFilteringLevel").getAsInt());
				if (jo.has("unlockFps"))
					HdPluginConfig.setUnlockFps(jo.get("unlockFps").getAsBoolean());
				GpuPluginConfig.SyncMode syncMode;
				if (jo.has("syncMode")) {
					// The HD file parses syncMode with GpuPluginConfig.SyncMode but stores the
					// result through HdPluginConfig.
					syncMode = GpuPluginConfig.SyncMode.valueOf(jo.get("syncMode").getAsString());
					if (syncMode != null)
						HdPluginConfig.setSyncMode(syncMode);
				}
				
				if (jo.has("fpsTarget"))
					HdPluginConfig.setFpsTarget(jo.get("fpsTarget").getAsInt());
				ColorBlindMode colorBlindMode;
				if (jo.has("colorBlindMode")) {
					colorBlindMode = ColorBlindMode.valueOf(jo.get("colorBlindMode").getAsString());
					if (colorBlindMode != null)
						HdPluginConfig.setColorBlindness(colorBlindMode);
				}
				if (jo.has("colorBlindnessIntensity"))
					HdPluginConfig.setColorBlindnessIntensity(jo.get("colorBlindnessIntensity").getAsInt());
				if (jo.has("flashingEffects"))
					HdPluginConfig.setFlashingEffects(jo.get("flashingEffects").getAsBoolean());				
				Saturation saturation;
				if (jo.has("saturation")) {
					saturation = Saturation.valueOf(jo.get("saturation").getAsString());
					if (saturation != null)
						HdPluginConfig.setSaturation(saturation);
				}
				Contrast contrast;
				if (jo.has("contrast")) {
					contrast = Contrast.valueOf(jo.get("contrast").getAsString());
					if (contrast != null)
						HdPluginConfig.setContrast(contrast);
				}
				if (jo.has("brightness"))
					HdPluginConfig.setBrightness(jo.get("brightness").getAsInt());
				MaxDynamicLights maxDynamicLights;
				if (jo.has("maxDynamicLights")) {
					maxDynamicLights = MaxDynamicLights.valueOf(jo.get("maxDynamicLights").getAsString());
					if (maxDynamicLights != null)
						HdPluginConfig.setMaxDynamicLights(maxDynamicLights);
				}
				if (jo.has("projectileLights"))
					HdPluginConfig.setProjectileLights(jo.get("projectileLights").getAsBoolean());
				if (jo.has("npcLights"))
					HdPluginConfig.setNpcLights(jo.get("npcLights").getAsBoolean());
				if (jo.has("atmosphericLighting"))
					HdPluginConfig.setAtmosphericLighting(jo.get("atmosphericLighting").getAsBoolean());
				ShadowMode shadowMode;
				if (jo.has("shadowMode")) {
					shadowMode = ShadowMode.valueOf(jo.get("shadowMode").getAsString());
					if (shadowMode != null)
						HdPluginConfig.setShadowMode(shadowMode);
				}
				if (jo.has("enableShadowTransparency"))
					HdPluginConfig.setEnableShadowTransparency(jo.get("enableShadowTransparency").getAsBoolean());
				ShadowResolution shadowResolution;
				if (jo.has("shadowResolution")) {
					shadowResolution = ShadowResolution.valueOf(jo.get("shadowResolution").getAsString());
					if (shadowResolution != null)
						HdPluginConfig.setShadowResolution(shadowResolution);
				}
				ShadowDistance shadowDistance;
				if (jo.has("shadowDistance")) {
					shadowDistance = ShadowDistance.valueOf(jo.get("shadowDistance").getAsString());
					if (shadowDistance != null)
						HdPluginConfig.setShadowDistance(shadowDistance);
				}
				if (jo.has("expandShadowDraw"))
					HdPluginConfig.setExpandShadowDraw(jo.get("expandShadowDraw").getAsBoolean());
				if (jo.has("hideBakedEffects"))
					HdPluginConfig.setHideFakeShadows(jo.get("hideBakedEffects").getAsBoolean());
				if (jo.has("normalMapping"))
					HdPluginConfig.setNormalMapping(jo.get("normalMapping").getAsBoolean());
				if (jo.has("parallaxOcclusionMapping"))
					HdPluginConfig.setParallaxOcclusionMapping(jo.get("parallaxOcclusionMapping").getAsBoolean());
				SeasonalTheme theme;
				if (jo.has("seasonalTheme")) {
					theme = SeasonalTheme.valueOf(jo.get("seasonalTheme").getAsString());
					if (theme != null)
						HdPluginConfig.setSeasonalTheme(theme);
				}
				FogDepthMode fdm;
				if (jo.has("fogDepthMode")) {
					fdm = FogDepthMode.valueOf(jo.get("fogDepthMode").getAsString());
					if (fdm != null)
						HdPluginConfig.setFogDepthMode(fdm);
				}
				// This fogDepth key belongs to the HD file and is separate from the GPU file's
				// fogDepth. Each feeds only its own config class.
				if (jo.has("fogDepth"))
					HdPluginConfig.setFogDepth(jo.get("fogDepth").getAsInt());
				if (jo.has("groundFog"))
					HdPluginConfig.setGroundFog(jo.get("groundFog").getAsBoolean());
				HdSkyColor hdsc;
				if (jo.has("defaultSkyColor")) {
					hdsc = HdSkyColor.valueOf(jo.get("defaultSkyColor").getAsString());
					if (hdsc != null)
						HdPluginConfig.setDefaultSkyColor(hdsc);
				}
				if (jo.has("overrideSky"))
					HdPluginConfig.setOverrideSky(jo.get("overrideSky").getAsBoolean());
				if (jo.has("objectTextures"))
					HdPluginConfig.setModelTextures(jo.get("objectTextures").getAsBoolean());
				if (jo.has("groundTextures"))
					HdPluginConfig.setGroundTextures(jo.get("groundTextures").getAsBoolean());
				TextureResolution textureResolution;
				if (jo.has("textureResolution")) {
					textureResolution = TextureResolution.valueOf(jo.get("textureResolution").getAsString());
					if (textureResolution != null)
						HdPluginConfig.setTextureResolution(textureResolution);
				}
				if (jo.has("groundBlending"))
					HdPluginConfig.setGroundBlending(jo.get("groundBlending").getAsBoolean());
				if (jo.has("underwaterCaustics"))
					HdPluginConfig.setUnderwaterCaustics(jo.get("underwaterCaustics").getAsBoolean());
				if (jo.has("tzhaarHD"))
					HdPluginConfig.setHdTzHaarReskin(jo.get("tzhaarHD").getAsBoolean());
				if (jo.has("enableModelBatching"))
					HdPluginConfig.setModelBatching(jo.get("enableModelBatching").getAsBoolean());
				if (jo.has("enableModelCaching"))
					HdPluginConfig.setModelCaching(jo.get("enableModelCaching").getAsBoolean());
				// The model cache size is read as a plain int. No range check is made here before
				// it is passed on.
				if (jo.has("modelCacheSizeMiB"))
					HdPluginConfig.setModelCacheSizeMiB(jo.get("modelCacheSizeMiB").getAsInt());
				if (jo.has("macosIntelWorkaround"))
					HdPluginConfig.setMacosIntelWorkaround(jo.get("macosIntelWorkaround").getAsBoolean());
				if (jo.has("hdInfernalTexture"))
					HdPluginConfig.setHdInfernalTexture(jo.get("hdInfernalTexture").getAsBoolean());
				if (jo.has("reduceOverExposure"))
					HdPluginConfig.setLegacyGreyColors(jo.get("reduceOverExposure").getAsBoolean());
				if (jo.has("vanillaColorBanding"))
					HdPluginConfig.setVanillaColorBanding(jo.get("vanillaColorBanding").getAsBoolean());
				if (jo.has("lowMemoryMode"))
					HdPluginConfig.setLowMemoryMode(jo.get("lowMemoryMode").getAsBoolean());
				if (jo.has("fillGapsInTerrain"))
					HdPluginConfig.setFillGapsInTerrain(jo.get("fillGapsInTerrain").getAsBoolean());
				if (jo.has("fasterModelHashing"))
					HdPluginConfig.setFasterModelHashing(jo.get("fasterModelHashing").getAsBoolean());
				if (jo.has("preserveVanillaNormals"))
					HdPluginConfig.setPreserveVanillaNormals(jo.get("preserveVanillaNormals").getAsBoolean());
				ShadingMode shadingMode;
				if (jo.has("shadingMode")) {
					shadingMode = ShadingMode.valueOf(jo.get("shadingMode").getAsString());
					if (shadingMode != null)
						HdPluginConfig.setShadingMode(shadingMode);
				}
				if (jo.has("flatShading"))
					HdPluginConfig.setFlatShading(jo.get("flatShading").getAsBoolean());
				if (jo.has("decoupleSkyAndWaterColor"))
					HdPluginConfig.setDecoupleSkyAndWaterColor(jo.get("decoupleSkyAndWaterColor").getAsBoolean());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (enabled)
				Client.instance.setRenderEnabled(true, true);
		}
		
		/*
		 * Load gamechatFilters.
		 */
		path = Paths.get(DataPaths.getBaseDir() + "settings/gamechat_filters.json");
		// This file holds the kill-count filter flag and two string arrays of message filters.
		file = path.toFile();
		if (file.exists()) {
			try (FileReader reader = new FileReader(file)) {
				Gson gson = new GsonBuilder().setLenient().create();				
				JsonObject settingsObject = JsonParser.parseReader(reader).getAsJsonObject();
				
				if (settingsObject.has("filterKillcounts"))
					Config.filterKillcounts = settingsObject.get("filterKillcounts").getAsBoolean();
				
				if (settingsObject.has("filterStarts")) {
					// Each array replaces Config.messageFilters or Config.endingFilters outright;
					// new String[0].getClass() is simply String[].class. This differs from the
					// groupNItems arrays, which are appended.
					Config.messageFilters = gson.fromJson(settingsObject.get("filterStarts").getAsJsonArray(), new String[0].getClass());
				}
				
				if (settingsObject.has("filterEnds")) {
					Config.endingFilters = gson.fromJson(settingsObject.get("filterEnds").getAsJsonArray(), new String[0].getClass());
				}
				
							

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Saving is re-enabled only here, after the last file. Values corrected during load, such
		// as the brightness clamp, are written on the next save call.
		saveDisabled = false;
	}

	/**
	 * Rebuilds settings.json from the current state each time. Any key left out here will be
	 * missing on the next load, and its value will then fall back to whatever the client starts
	 * with.
	 */
	public static void saveSettings() {
		// Returns without touching disk while loadSettings is running.
		if(saveDisabled) return;
		Path path = Paths.get(DataPaths.getBaseDir() + "settings.json");
		File file = path.toFile();
		
		// For settings.json the parent is the base data directory itself. This step creates it
		// when missing, and any SecurityException from mkdirs is ignored.
		file.getParentFile().setWritable(true);
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (SecurityException se) {
			}
		}
		
		// FileWriter opens the file in overwrite mode, so the new JSON replaces the old content
		// rather than being appended.
		try (FileWriter writer = new FileWriter(file)) {
			// Pretty printing only changes layout. The load side parses the file with JsonParser
			// and does not depend on it.
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonObject jo = new JsonObject();

			jo.addProperty("rememberMe", Client.instance.rememberMe);
			// The username is written only when rememberMe is true. Otherwise the key is absent,
			// and on the next load myUsername keeps its in-memory value.
			if(Client.instance.rememberMe)
				jo.addProperty("myUsername", Client.instance.myUsername);
			jo.addProperty("closeWarning", Config.closeWarning);
			jo.addProperty("closeMode", Config.exitWarningMode);
			jo.addProperty("skillOrbs", Client.instance.skillOrbs);
			jo.addProperty("expDrops", Client.instance.expCounter);
			jo.addProperty("brightnessState", Client.brightnessState);
			jo.addProperty("splitPrivateChat", Client.instance.splitPrivateChat);
			jo.addProperty("loginMusic", Config.loginMusic);
			// These are the same four varp slots that loadSettings fills and refreshes, written
			// back under the same keys.
			jo.addProperty("autoplayMusic", VarpCache.values[832]);
			jo.addProperty("musicVolume", VarpCache.values[168]);
			jo.addProperty("soundVolume", VarpCache.values[169]);
			jo.addProperty("areaVolume", VarpCache.values[780]);
			// Written as a plain array of the current keys. On load it is used only if its length
			// still matches KeyBindings.boundKeys.
			jo.add("keyBindings", gson.toJsonTree(KeyBindings.boundKeys));
			jo.addProperty("escClose", Config.hotkeysEnabled);
			jo.addProperty("playerAttackOptionPriority", Config.playerAttackOption);
			jo.addProperty("npcAttackOptionPriority", Config.npcAttackOption);
			jo.addProperty("enableShiftDrop", Config.shiftDrop);
			jo.addProperty("menuEntrySwapper", Config.menuEntrySwap);
			jo.addProperty("swapItemBuryOption", Config.rightClickBury);
			jo.addProperty("swapItemCleanOption", Config.rightClickClean);
			jo.addProperty("npcShiftWalkOption", Config.shiftClickWalk);
			jo.addProperty("npcSwapLeftOption", Config.shiftSwapNpcs);
			jo.addProperty("enableAgilityMarkers", AgilityPlugin.enableAgilityMarkers);
			jo.addProperty("enableWASDCam", Config.wasdCamera);
			jo.addProperty("namesAboveHeads", Config.namesAboveHeads);
			jo.addProperty("hiscoreLookup", Config.highscoreLookup);
			jo.addProperty("enableGroundItemNames", Config.groundItems);
			// formatColor produces the string that loadSettings feeds back to parseColor for this
			// key.
			jo.addProperty("groundItemColor", ColorUtil.formatColor(Config.priorityColor));
			jo.addProperty("groundItemValue", Config.itemValue);
			jo.addProperty("itemTooltips", Config.mouseTooltips);
			jo.addProperty("itemTooltipOnly", Config.tooltipOnlyInteractions);
			jo.addProperty("itemTooltipMouseWheel", Config.tooltipHideOnWheel);
			jo.addProperty("itemTooltipsMode", Config.itemStatsMode);
			jo.addProperty("itemTooltipStatsDiff", Config.itemStatDifferences);
			jo.addProperty("itemTooltipStatsDetails", Config.itemDifferenceDetails);
			jo.addProperty("animateChatIcons", Config.animateChatIcons);
			jo.addProperty("animateInvTextures", Config.animateInvTextures);
			// These getters are the read side of the setters used on load, so the file stores the
			// client's current state rather than a cached copy.
			jo.addProperty("stretchedMode", Client.instance.isStretched());
			jo.addProperty("stretchedFast", Client.instance.isPerformanceMode());
			jo.addProperty("stretchedKeepAspectRatio", Client.instance.isKeepAspectRatio());
			jo.addProperty("scalingFactor", Client.instance.getResizableScale());
			jo.addProperty("skyboxEnabled", SkyColor.enabled);
			jo.addProperty("skyboxDefault", SkyColor.getPresetName());
			jo.addProperty("skyboxColor", SkyColor.colorHex);
			jo.addProperty("combatOverlayBox", Config.combatOverlay);
			jo.addProperty("bountyHunterInterface", Config.bountyHunter);
			jo.addProperty("enableOrbs", Config.minimapOrbs);
			// displayFps is written here, out of the order used on load. This has no effect,
			// because every key is looked up by name.
			jo.addProperty("displayFps", Config.displayFps);
			jo.addProperty("hitmarks554", Config.newHitmarkers);
			jo.addProperty("enableRoofs", Config.rooftops);
			jo.addProperty("changeChatArea", Client.opaqueChat);
			jo.addProperty("transparentTabArea", Client.opaqueTabLayout);
			jo.addProperty("statusBars", Client.instance.invStatusBars);
			jo.addProperty("nightmareCurse", Config.nightmareCurse);
			jo.addProperty("inventoryTags", Config.invTags);
			jo.addProperty("wildyLines", Config.wildernessLines);
			jo.addProperty("onlyWildyLines", WildernessLinesConfig.onlyShowInWilderness());
			jo.addProperty("multiLinesColor", ColorUtil.formatColor(WildernessLinesConfig.multiLinesColor()));
			jo.addProperty("showSpearLines", WildernessLinesConfig.showSpearLines());
			jo.addProperty("spearLinesColor", ColorUtil.formatColor(WildernessLinesConfig.spearLinesColor()));
			jo.addProperty("show20Line", WildernessLinesConfig.show20Line());
			jo.addProperty("twentyLineColor", ColorUtil.formatColor(WildernessLinesConfig.twentyLineColor()));
			jo.addProperty("show30Line", WildernessLinesConfig.show30Line());
			jo.addProperty("thirtyLineColor", ColorUtil.formatColor(WildernessLinesConfig.thirtyLineColor()));
			// Each group collection is serialized as a JSON array. loadSettings reads it back as
			// Integer[] and appends the ids.
			jo.add("group1Items", gson.toJsonTree(Client.instance.group1Items));
			jo.add("group2Items", gson.toJsonTree(Client.instance.group2Items));
			jo.add("group3Items", gson.toJsonTree(Client.instance.group3Items));
			jo.add("group4Items", gson.toJsonTree(Client.instance.group4Items));
			jo.add("group5Items", gson.toJsonTree(Client.instance.group5Items));
			jo.add("group6Items", gson.toJsonTree(Client.instance.group6Items));

			// The whole object is serialized at once, and the try-with-resources closes the
			// writer. Any exception is caught below and swallowed, so callers get no signal that
			// the save failed.
			writer.write(gson.toJson(jo));
        } catch (Exception e) {
        }
	}
	
	/**
	 * Writes the kill-count flag and both filter arrays to settings/gamechat_filters.json.
	 * loadSettings reads this file last.
	 */
	public static void saveGamechatFilters() {
		if(saveDisabled) return;
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/gamechat_filters.json");
		File file = path.toFile();
		
		// mkdirs creates the settings folder under the base directory when it does not exist yet.
		// Every save method except saveSettings writes into this folder.
		file.getParentFile().setWritable(true);
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (SecurityException se) {
			}
		}
		
		try (FileWriter writer = new FileWriter(file)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonObject jo = new JsonObject();
			
			jo.addProperty("filterKillcounts", Config.filterKillcounts);
			// The two String arrays are written as JSON arrays of strings. On load they replace
			// the Config arrays wholesale.
			jo.add("filterStarts", gson.toJsonTree(Config.messageFilters));
			jo.add("filterEnds", gson.toJsonTree(Config.endingFilters));
			
			writer.write(gson.toJson(jo));
        } catch (Exception e) {
        }
	}

	/**
	 * Private and called only from loadSettings, so it always runs with saveDisabled set. A
	 * missing file returns early and leaves the tile markers untouched.
	 */
	private static void loadMarkedTiles() {
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/marked_tiles.json");
		File file = path.toFile();
		if (!file.exists())
			return;
		
		try (FileReader reader = new FileReader(file)) {
			Gson gson = new GsonBuilder().setLenient().create();				
			JsonObject settingsObject = JsonParser.parseReader(reader).getAsJsonObject();

			if (settingsObject.has("enableMarkedTiles"))
				Config.tileMarkers = settingsObject.get("enableMarkedTiles").getAsBoolean();
			
			if (settingsObject.has("markedTileColor")) {
				// The colour is parsed with parseColor, while saveMarkedTiles writes it with
				// encodeColor. refreshColor runs only after the assignment succeeds.
				Config.tileMarkerColor = ColorUtil.parseColor(settingsObject.get("markedTileColor").getAsString());
				TileMarkers.refreshColor();
			}
			
			if (settingsObject.has("markedTiles")) {
				// Gson builds each MarkedTile by reflection from its fields. The tiles are
				// appended to Client.markedTiles, which is not cleared first.
				MarkedTile[] loadedMarkedTiles = gson.fromJson(settingsObject.get("markedTiles").getAsJsonArray(), MarkedTile[].class);
				for (MarkedTile loadedMarkedTile : loadedMarkedTiles) {
					Client.markedTiles.add(loadedMarkedTile);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the tile-marker toggle, colour and the full markedTiles collection to
	 * settings/marked_tiles.json. Like the other saves, it does nothing while saveDisabled is set.
	 */
	public static void saveMarkedTiles() {
		if(saveDisabled) return;
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/marked_tiles.json");
		File file = path.toFile();

		file.getParentFile().setWritable(true);
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (SecurityException se) {
			}
		}

		try (FileWriter writer = new FileWriter(file)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonObject jo = new JsonObject();

			jo.addProperty("enableMarkedTiles", Config.tileMarkers);
			// encodeColor is used here, while saveSettings uses formatColor for its colours. The
			// load side parses both with parseColor.
			jo.addProperty("markedTileColor", ColorUtil.encodeColor(Config.tileMarkerColor));
			// The collection is serialized through each MarkedTile's fields, which is the same
			// shape loadMarkedTiles expects.
			jo.add("markedTiles", gson.toJsonTree(Client.markedTiles));

			writer.write(gson.toJson(jo));
        } catch (Exception e) {
        }
	}

	/**
	 * Private and called only from loadSettings, right after loadMarkedTiles. A missing file
	 * leaves all NPC marker settings and lists as they are.
	 */
	private static void loadMarkedNpcs() {
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/marked_npcs.json");
		File file = path.toFile();
		if (!file.exists())
			return;
		
		try (FileReader reader = new FileReader(file)) {
			Gson gson = new GsonBuilder().setLenient().create();				
			JsonObject settingsObject = JsonParser.parseReader(reader).getAsJsonObject();

			if (settingsObject.has("enableMarkedNpcs"))
				Config.npcMarkers = settingsObject.get("enableMarkedNpcs").getAsBoolean();
			
			if (settingsObject.has("enableMarkedNpcHull"))
				Config.npcMarkerHull = settingsObject.get("enableMarkedNpcHull").getAsBoolean();
			
			if (settingsObject.has("enableMarkedNpcTile"))
				Config.npcMarkerTile = settingsObject.get("enableMarkedNpcTile").getAsBoolean();

			if (settingsObject.has("enableMarkedNpcOutline"))
				Config.npcMarkerOutline = settingsObject.get("enableMarkedNpcOutline").getAsBoolean();

			if (settingsObject.has("markedNpcColor"))
				Config.npcMarkerColor = ColorUtil.parseColor(settingsObject.get("markedNpcColor").getAsString());
			
			if (settingsObject.has("markedNpcs")) {
				// NPC ids are read as Integer[] and appended to Client.markedNpcs without clearing
				// it.
				Integer[] loadedMarkedNpcs = gson.fromJson(settingsObject.get("markedNpcs").getAsJsonArray(), Integer[].class);
				for (Integer loadedMarkedNpc : loadedMarkedNpcs) {
					Client.markedNpcs.add(loadedMarkedNpc);
				}
			}
			
			if (settingsObject.has("markedNpcNames")) {
				// Names are stored in a separate list from the ids, and both lists are appended
				// independently.
				String[] loadedMarkedNpcNames = gson.fromJson(settingsObject.get("markedNpcNames").getAsJsonArray(), String[].class);
				for (String loadedMarkedNpcName : loadedMarkedNpcNames) {
					Client.markedNpcNames.add(loadedMarkedNpcName);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the four NPC marker toggles, the colour, and both the id list and the name list to
	 * settings/marked_npcs.json.
	 */
	public static void saveMarkedNpcs() {
		if(saveDisabled) return;
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/marked_npcs.json");
		File file = path.toFile();

		file.getParentFile().setWritable(true);
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (SecurityException se) {
			}
		}

		try (FileWriter writer = new FileWriter(file)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonObject jo = new JsonObject();

			jo.addProperty("enableMarkedNpcs", Config.npcMarkers);
			jo.addProperty("enableMarkedNpcHull", Config.npcMarkerHull);
			jo.addProperty("enableMarkedNpcTile", Config.npcMarkerTile);
			jo.addProperty("enableMarkedNpcOutline", Config.npcMarkerOutline);
			// As in saveMarkedTiles, the colour is written with encodeColor and read back with
			// parseColor.
			jo.addProperty("markedNpcColor", ColorUtil.encodeColor(Config.npcMarkerColor));
			jo.add("markedNpcs", gson.toJsonTree(Client.markedNpcs));
			jo.add("markedNpcNames", gson.toJsonTree(Client.markedNpcNames));

			writer.write(gson.toJson(jo));
		} catch (Exception e) {
		}
	}

	/**
	 * Writes Client.npcOptions as a single JSON object under the key npcOptions. On load that map
	 * replaces the in-memory one.
	 */
	public static void saveNpcOptions() {
		if(saveDisabled) return;
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/npc_options.json");
		File file = path.toFile();

		file.getParentFile().setWritable(true);
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (SecurityException se) {
			}
		}

		try (FileWriter writer = new FileWriter(file)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonObject jo = new JsonObject();

			jo.add("npcOptions", gson.toJsonTree(Client.npcOptions));

			writer.write(gson.toJson(jo));
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the GPU plugin's on/off state and every GPU config value to
	 * settings/gpu_settings.json, under the keys loadSettings reads.
	 */
	public static void saveGpuSettings() {
		if(saveDisabled) return;
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/gpu_settings.json");
		File file = path.toFile();

		file.getParentFile().setWritable(true);
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (SecurityException se) {
			}
		}

		try (FileWriter writer = new FileWriter(file)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonObject jo = new JsonObject();

			// The enabled flag comes from GpuPlugin.isGpuEnabled, the live plugin state, rather
			// than from GpuPluginConfig.
			jo.addProperty("gpuEnabled", GpuPlugin.isGpuEnabled);
			jo.addProperty("drawDistance", GpuPluginConfig.getDrawDistance());
			jo.addProperty("smoothBanding", GpuPluginConfig.isSmoothBanding());
			// Enums are written with name(), which is the exact form valueOf needs on load.
			// Renaming an enum constant makes older files throw at that key.
			jo.addProperty("antiAliasingMode", GpuPluginConfig.getAntiAliasingMode().name());
			jo.addProperty("uiScalingMode", GpuPluginConfig.getUiScalingMode().name());
			jo.addProperty("fogDepth", GpuPluginConfig.getFogDepth());
			jo.addProperty("useComputeShaders", GpuPluginConfig.useComputeShaders());
			jo.addProperty("anisotropicFilteringLevel", GpuPluginConfig.getAnisotropicFilteringLevel());
			jo.addProperty("colorBlindMode", GpuPluginConfig.getColorBlindMode().name());
			jo.addProperty("brightTextures", GpuPluginConfig.isBrightTextures());
			jo.addProperty("unlockFps", GpuPluginConfig.isUnlockFps());
			jo.addProperty("syncMode", GpuPluginConfig.getSyncMode().name());
			jo.addProperty("fpsTarget", GpuPluginConfig.getFpsTarget());

			writer.write(gson.toJson(jo));
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the HD plugin's on/off state, the HD minimap flag and every HD config value to
	 * settings/hd_settings.json.
	 */
	public static void saveHdSettings() {
		if(saveDisabled) return;
		Path path = Paths.get(DataPaths.getBaseDir() + "settings/hd_settings.json");
		File file = path.toFile();

		file.getParentFile().setWritable(true);
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (SecurityException se) {
			}
		}

		try (FileWriter writer = new FileWriter(file)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			JsonObject jo = new JsonObject();

			// The key is hdEnabled, but the value comes from HdPlugin.isGpuEnabled. loadSettings
			// uses this key to decide whether to call setRenderEnabled(true, true).
			jo.addProperty("hdEnabled", HdPlugin.isGpuEnabled);
			jo.addProperty("hdMinimap", Client.instance.isHdMinimap());
			jo.addProperty("drawDistance", HdPluginConfig.drawDistance());
			jo.addProperty("antiAliasingMode", HdPluginConfig.antiAliasingMode().name());
			jo.addProperty("uiScalingMode", HdPluginConfig.uiScalingMode().name());
			jo.addProperty("anisotropicFilteringLevel", HdPluginConfig.anisotropicFilteringLevel());
			jo.addProperty("unlockFps", HdPluginConfig.unlockFps());
			jo.addProperty("syncMode", HdPluginConfig.syncMode().name());
			jo.addProperty("fpsTarget", HdPluginConfig.fpsTarget());
			jo.addProperty("colorBlindMode", HdPluginConfig.colorBlindness().name());
			jo.addProperty("colorBlindnessIntensity", HdPluginConfig.colorBlindnessIntensity());
			jo.addProperty("flashingEffects", HdPluginConfig.flashingEffects());
			jo.addProperty("saturation", HdPluginConfig.saturation().name());
			jo.addProperty("contrast", HdPluginConfig.contrast().name());
			jo.addProperty("brightness", HdPluginConfig.brightness());
			jo.addProperty("maxDynamicLights", HdPluginConfig.maxDynamicLights().name());
			jo.addProperty("projectileLights", HdPluginConfig.projectileLights());
			jo.addProperty("npcLights", HdPluginConfig.npcLights());
			jo.addProperty("atmosphericLighting", HdPluginConfig.atmosphericLighting());
			jo.addProperty("shadowMode", HdPluginConfig.shadowMode().name());
			jo.addProperty("enableShadowTransparency", HdPluginConfig.enableShadowTransparency());
			jo.addProperty("shadowResolution", HdPluginConfig.shadowResolution().name());
			jo.addProperty("shadowDistance", HdPluginConfig.shadowDistance().name());
			jo.addProperty("expandShadowDraw", HdPluginConfig.expandShadowDraw());
			// The same key-to-getter pairs as on load, for example hideBakedEffects with
			// hideFakeShadows and reduceOverExposure with legacyGreyColors. Both methods must use
			// the same key names.
			jo.addProperty("hideBakedEffects", HdPluginConfig.hideFakeShadows());
			jo.addProperty("normalMapping", HdPluginConfig.normalMapping());
			jo.addProperty("parallaxOcclusionMapping", HdPluginConfig.parallaxOcclusionMapping());
			jo.addProperty("seasonalTheme", HdPluginConfig.seasonalTheme().name());
			jo.addProperty("fogDepthMode", HdPluginConfig.fogDepthMode().name());
			jo.addProperty("fogDepth", HdPluginConfig.fogDepth());
			jo.addProperty("groundFog", HdPluginConfig.groundFog());
			jo.addProperty("defaultSkyColor", HdPluginConfig.defaultSkyColor().name());
			jo.addProperty("overrideSky", HdPluginConfig.overrideSky());
			jo.addProperty("objectTextures", HdPluginConfig.modelTextures());
			jo.addProperty("groundTextures", HdPluginConfig.groundTextures());
			jo.addProperty("textureResolution", HdPluginConfig.textureResolution().name());
			jo.addProperty("groundBlending", HdPluginConfig.groundBlending());
			jo.addProperty("underwaterCaustics", HdPluginConfig.underwaterCaustics());
			jo.addProperty("tzhaarHD", HdPluginConfig.hdTzHaarReskin());
			jo.addProperty("enableModelBatching", HdPluginConfig.modelBatching());
			jo.addProperty("enableModelCaching", HdPluginConfig.modelCaching());
			jo.addProperty("modelCacheSizeMiB", HdPluginConfig.modelCacheSizeMiB());
			jo.addProperty("macosIntelWorkaround", HdPluginConfig.macosIntelWorkaround());
			jo.addProperty("hdInfernalTexture", HdPluginConfig.hdInfernalTexture());
			jo.addProperty("reduceOverExposure", HdPluginConfig.legacyGreyColors());
			jo.addProperty("vanillaColorBanding", HdPluginConfig.vanillaColorBanding());
			jo.addProperty("lowMemoryMode", HdPluginConfig.lowMemoryMode());
			jo.addProperty("fillGapsInTerrain", HdPluginConfig.fillGapsInTerrain());
			jo.addProperty("fasterModelHashing", HdPluginConfig.fasterModelHashing());
			jo.addProperty("preserveVanillaNormals", HdPluginConfig.preserveVanillaNormals());
			jo.addProperty("shadingMode", HdPluginConfig.shadingMode().name());
			jo.addProperty("flatShading", HdPluginConfig.flatShading());
			jo.addProperty("decoupleSkyAndWaterColor", HdPluginConfig.decoupleSkyAndWaterColor());

			writer.write(gson.toJson(jo));
		} catch (Exception e) {
		}
	}
	
}
