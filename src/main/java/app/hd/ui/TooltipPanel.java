/*
 * Builds the settings panel for the mouse tooltip: four checkboxes and one combo box, each bound
 * to a Config field and saved through SettingsIO.saveSettings when it changes. PanelBuilder places
 * the rows 30 pixels apart starting at y 42 and attaches the hover tooltips. syncCheckBoxes copies
 * the loaded Config values back into the controls.
 */
package app.hd.ui;

import app.Config;
import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Panel for tooltip settings.
 */
public final class TooltipPanel {
	private static JPanel panel = new JPanel();
	private static JCheckBox onlyInteractionsCheckBox;
	private static JCheckBox hideWheelCheckBox;
	/**
	 * The label order defines Config.itemStatsMode: 0 always, 1 only while CTRL is held, 2 never.
	 */
	private static final String[] itemLabels = {" Always", " Hold CTRL", " Never"};
	private static JComboBox<String> itemStatsCombo;
	private static JCheckBox statDiffCheckBox;
	private static JCheckBox diffDetailsCheckBox;

	static {
		onlyInteractionsCheckBox = new JCheckBox();
		hideWheelCheckBox = new JCheckBox();
		itemStatsCombo = new JComboBox<>(itemLabels);
		statDiffCheckBox = new JCheckBox();
		diffDetailsCheckBox = new JCheckBox();
	}
	
	/**
	 * Config.itemStatsMode must be between -1 and 2, or setSelectedIndex throws
	 * IllegalArgumentException.
	 */
	public static void syncCheckBoxes() {
		if (null != onlyInteractionsCheckBox) {
			onlyInteractionsCheckBox.setSelected(Config.tooltipOnlyInteractions);
		}
		if (null != hideWheelCheckBox) {
			hideWheelCheckBox.setSelected(Config.tooltipHideOnWheel);
		}
		if (null != itemStatsCombo) {
			itemStatsCombo.setSelectedIndex(Config.itemStatsMode);
		}
		if (null != statDiffCheckBox) {
			statDiffCheckBox.setSelected(Config.itemStatDifferences);
		}
		if (null != diffDetailsCheckBox) {
			diffDetailsCheckBox.setSelected(Config.itemDifferenceDetails);
		}
	}

	/**
	 * Returns the shared panel whether or not createPanel has run yet.
	 */
	public static JPanel getPanel() {
		return panel;
	}
	
	public static JPanel createPanel() {
		PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.MOUSE_TOOLTIPS);

		// Rows land at y 42, 72, 102, 132 and 162.
		int iy = 42;
		PanelBuilder.addCheckBoxWithTooltip(iy, "Only show interactions",
				"Hide the tooltip if there are no actions", onlyInteractionsCheckBox, panel, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Reads the box's state instead of flipping the flag, so Config always
						// matches what the box shows.
						Config.tooltipOnlyInteractions = onlyInteractionsCheckBox.isSelected();
						SettingsIO.saveSettings();
					}
				});

		iy += 30;
		PanelBuilder.addCheckBoxWithTooltip(iy, "Hide while mouse wheel is down",
				"<html>Hides the tooltip while you hold down your mouse wheel (to rotate the camera)" +
				"<br>As you are not able to click anything at this stage anyway until you let go</html>",
				hideWheelCheckBox, panel, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Config.tooltipHideOnWheel = hideWheelCheckBox.isSelected();
						SettingsIO.saveSettings();
					}
				});

		iy += 30;
		PanelBuilder.addComboBox(iy, 85, "Show item stats/effects", itemStatsCombo, panel,
				e -> {
					// The raw index is stored, so the label order above is the saved encoding.
					Config.itemStatsMode = itemStatsCombo.getSelectedIndex();
					SettingsIO.saveSettings();
				});

		iy += 30;
		PanelBuilder.addCheckBoxWithTooltip(iy, "Show item stat differences",
				"<html>Shows the stat differences compared to what you" +
				"<br>currently have equipped</html>",
				statDiffCheckBox, panel, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Config.itemStatDifferences = statDiffCheckBox.isSelected();
						SettingsIO.saveSettings();
					}
				});

		iy += 30;
		PanelBuilder.addCheckBoxWithTooltip(iy, "Show item difference details",
				"<html>Shows the actual stat differences compared to what you have equipped" +
				"<br>Requires 'Show item stat differences' to be enabled</html>",
				diffDetailsCheckBox, panel, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The two difference boxes are independent here; the dependency is stated
						// only in the tooltip text.
						Config.itemDifferenceDetails = diffDetailsCheckBox.isSelected();
						SettingsIO.saveSettings();
					}
				});

		return panel;
	}
}
