/*
 * Builds the GPU settings panel and keeps its controls in step with GpuPluginConfig. createPanel
 * places checkboxes, spinners and combo boxes on a shared static panel, and each control's
 * callback writes its new value into GpuPluginConfig and then calls SettingsIO.saveGpuSettings, so
 * every change is saved at once. refresh goes the other way, copying the current GpuPluginConfig
 * values into the controls and skipping any spinner that createPanel has not yet created.
 */
package app.hd.ui;

import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.runelite.client.plugins.config.Units;
import net.runelite.client.plugins.gpu.GpuPluginConfig;
import net.runelite.client.plugins.gpu.config.AntiAliasingMode;
import net.runelite.client.plugins.gpu.config.ColorBlindMode;
import net.runelite.client.plugins.gpu.config.UIScalingMode;

public final class GpuPanel {

	private static JPanel panel = new JPanel();

	/**
	 * The spinners stay null until createPanel stores the components PanelBuilder returns, which
	 * is why refresh checks them for null; the checkboxes and combo boxes exist from class load.
	 */
	private static JSpinner drawDistanceSpinner, fogDepthSpinner, anisotropicSpinner, fpsTargetSpinner;

	private static JCheckBox computeShadersCheckBox = new JCheckBox();
	private static JCheckBox smoothBandingCheckBox = new JCheckBox();
	private static JCheckBox brightTexturesCheckBox = new JCheckBox();
	private static JCheckBox unlockFpsCheckBox = new JCheckBox();

	/**
	 * Each combo box holds every constant of its enum, so the selected item can be cast straight
	 * back to that enum type in the callbacks.
	 */
	private static JComboBox<Enum<AntiAliasingMode>> antiAliasingBox = new JComboBox<>(AntiAliasingMode.values());
	private static JComboBox<Enum<UIScalingMode>> uiScalingBox = new JComboBox<>(UIScalingMode.values());
	private static JComboBox<Enum<ColorBlindMode>> colorBlindBox = new JComboBox<>(ColorBlindMode.values());
	private static JComboBox<Enum<GpuPluginConfig.SyncMode>> syncModeBox = new JComboBox<>(GpuPluginConfig.SyncMode.values());

	public static JPanel getPanel() {
		return panel;
	}

	/**
	 * Can run before createPanel: spinner updates are skipped while the spinners are null, and the
	 * other controls are updated even though they are not yet on the panel.
	 */
	public static void refresh() {
		if(drawDistanceSpinner != null)
			drawDistanceSpinner.setValue(GpuPluginConfig.getDrawDistance());
		if(fogDepthSpinner != null)
			fogDepthSpinner.setValue(GpuPluginConfig.getFogDepth());
		if(anisotropicSpinner != null)
			anisotropicSpinner.setValue(GpuPluginConfig.getAnisotropicFilteringLevel());
		if(fpsTargetSpinner != null)
			fpsTargetSpinner.setValue(GpuPluginConfig.getFpsTarget());


		if(computeShadersCheckBox != null)
			computeShadersCheckBox.setSelected(GpuPluginConfig.useComputeShaders());

		if(smoothBandingCheckBox != null)
			smoothBandingCheckBox.setSelected(GpuPluginConfig.isSmoothBanding());

		if(brightTexturesCheckBox != null)
			brightTexturesCheckBox.setSelected(GpuPluginConfig.isBrightTextures());

		if(unlockFpsCheckBox != null)
			unlockFpsCheckBox.setSelected(GpuPluginConfig.isUnlockFps());


		// setSelectedItem matches the constant returned by the getter against the enum constants
		// loaded into the box.
		if(antiAliasingBox != null)
			antiAliasingBox.setSelectedItem(GpuPluginConfig.getAntiAliasingMode());

		if(uiScalingBox != null)
			uiScalingBox.setSelectedItem(GpuPluginConfig.getUiScalingMode());

		if(colorBlindBox != null)
			colorBlindBox.setSelectedItem(GpuPluginConfig.getColorBlindMode());

		if(syncModeBox != null)
			syncModeBox.setSelectedItem(GpuPluginConfig.getSyncMode());
	}

	public static JPanel createPanel()
	{
		PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.GPU);


		PanelBuilder.addCheckBoxWithTooltip(42, "Compute shaders", "Enable OpenGL (or OpenCL on MacOS)", computeShadersCheckBox, panel, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GpuPluginConfig.setUseComputeShaders(computeShadersCheckBox.isSelected());
				SettingsIO.saveGpuSettings();
			}
		});


		// The callback reads the static spinner field when it runs, not when it is created, so it
		// sees the component that addSpinner returned.
		drawDistanceSpinner = PanelBuilder.addSpinner(72, 85, "Draw distance", 25, 0, 90, Units.TILES, panel, e ->
		{
			// Any exception from the int cast or the save is swallowed here, so a value that is
			// not an Integer leaves the config unchanged and shows the user nothing.
			try
			{
				GpuPluginConfig.setDrawDistance((int) drawDistanceSpinner.getValue());
				SettingsIO.saveGpuSettings();
			}
			catch(Exception ignored)
			{

			}
		});



		fogDepthSpinner = PanelBuilder.addSpinnerWithTooltip(102, 85, "Fog depth", "Distance fog will start to appear from the map border", 0, 0, 100, Units.TILES, panel, e ->
		{
			try
			{
				GpuPluginConfig.setFogDepth((int) fogDepthSpinner.getValue());
				SettingsIO.saveGpuSettings();
			}
			catch(Exception ignored)
			{

			}
		});


		PanelBuilder.addComboBox(132, 85, "Anti-Aliasing", antiAliasingBox, panel, e ->
		{
			// Combo box callbacks have no try block, so an exception from the setter or the save
			// goes on to whatever fired the listener.
			GpuPluginConfig.setAntiAliasingMode((AntiAliasingMode) antiAliasingBox.getSelectedItem());
			SettingsIO.saveGpuSettings();
		});

		PanelBuilder.addComboBoxWithTooltip(162, 130, "UI Scaling", "Scaling function for the UI while in stretched mode", uiScalingBox, panel, e ->
		{
			GpuPluginConfig.setUiScalingMode((UIScalingMode) uiScalingBox.getSelectedItem());
			SettingsIO.saveGpuSettings();
		});

		anisotropicSpinner = PanelBuilder.addSpinner(192, 80, "Anisotropic filtering", 0, 0, 16, null, panel, e ->
		{
			try
			{
				GpuPluginConfig.setAnisotropicFilteringLevel((int) anisotropicSpinner.getValue());
				SettingsIO.saveGpuSettings();
			}
			catch(Exception ignored)
			{

			}
		});


		PanelBuilder.addCheckBoxWithTooltip(222, "Remove color banding", "Smooths out the color banding that is in the CPU renderer", smoothBandingCheckBox, panel, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GpuPluginConfig.setSmoothBanding(smoothBandingCheckBox.isSelected());
				SettingsIO.saveGpuSettings();
			}
		});

		PanelBuilder.addCheckBoxWithTooltip(252, "Bright Textures", "Enables old texture lighting which results in brighter textures", brightTexturesCheckBox, panel, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GpuPluginConfig.setBrightTextures(brightTexturesCheckBox.isSelected());
				SettingsIO.saveGpuSettings();
			}
		});

		PanelBuilder.addComboBoxWithTooltip(282, 80, "Colorblindness", "Adjusts colors based on the selected colorblindness", colorBlindBox, panel, e ->
		{
			GpuPluginConfig.setColorBlindMode((ColorBlindMode) colorBlindBox.getSelectedItem());
			SettingsIO.saveGpuSettings();
		});

		PanelBuilder.addCheckBoxWithTooltip(312, "Unlock FPS", "Disable the 50 FPS limit", unlockFpsCheckBox, panel, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GpuPluginConfig.setUnlockFps(unlockFpsCheckBox.isSelected());
				SettingsIO.saveGpuSettings();
			}
		});

		// The FPS target is written and saved on its own, like the other spinners; nothing in this
		// panel links it to the Unlock FPS or V-Sync controls.
		fpsTargetSpinner = PanelBuilder.addSpinnerWithTooltip(342, 80, "FPS Target (Vsync off)", "Target fps limit (only works with vsync disabled)", 60, 1, 999, null, panel, e ->
		{
			try
			{
				GpuPluginConfig.setFpsTarget((int) fpsTargetSpinner.getValue());
				SettingsIO.saveGpuSettings();
			}
			catch(Exception ignored)
			{

			}
		});

		PanelBuilder.addComboBoxWithTooltip(372, 80, "V-Sync mode", "Sync your frames with your displays refresh rate", syncModeBox, panel, e ->
		{
			GpuPluginConfig.setSyncMode((GpuPluginConfig.SyncMode) syncModeBox.getSelectedItem());
			SettingsIO.saveGpuSettings();
		});

		return panel;
	}
}
