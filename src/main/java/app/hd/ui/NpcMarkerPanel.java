/*
 * Builds the settings panel for marked NPC highlighting: three checkboxes for hull, tile and
 * outline, a colour button with a picker, and a button that clears every marked NPC. PanelBuilder
 * does the layout, with rows 30 pixels apart starting at y 42. Each change is written to Config
 * and persisted with SettingsIO.saveMarkedNpcs. syncCheckBoxes copies Config back into the
 * controls and the picker after loading.
 */
package app.hd.ui;

import app.Client;
import app.Config;
import app.ui.color.ColorPicker;
import net.runelite.client.util.ColorUtil;
import app.playerpanel.SettingsTab;
import app.ui.widgets.Dialogs;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The settings panel for marked NPC's.
 */
public final class NpcMarkerPanel {

	private static JPanel panel = new JPanel();
	private static JCheckBox hullCheckBox;
	private static JCheckBox tileCheckBox;
	private static JCheckBox outlineCheckBox;
	private static ColorPicker colorPicker;
	private static JButton colorButton;

	static {
		hullCheckBox = new JCheckBox();
		tileCheckBox = new JCheckBox();
		outlineCheckBox = new JCheckBox();
		// The panel has just been created and sits in no window yet, so windowForComponent yields
		// null and the picker gets no owner window.
		colorPicker = new ColorPicker(SwingUtilities.windowForComponent(panel), Config.npcMarkerColor, "Npc markers", false);
		colorButton = new JButton("#" + ColorUtil.toHex(Config.npcMarkerColor).toUpperCase());
	}

	public static void syncCheckBoxes() {
		if (null != hullCheckBox) {
			hullCheckBox.setSelected(Config.npcMarkerHull);
		}

		if (null != tileCheckBox) {
			tileCheckBox.setSelected(Config.npcMarkerTile);
		}

		if (null != outlineCheckBox) {
			outlineCheckBox.setSelected(Config.npcMarkerOutline);
		}

		// The picker, the button colour and the hex label are all refreshed, so the three agree
		// with the loaded Config colour.
		colorPicker.setColor(Config.npcMarkerColor);
		colorButton.setBackground(Config.npcMarkerColor);
		colorButton.setText("#" + ColorUtil.toHex(Config.npcMarkerColor).toUpperCase());
	}

	public static JPanel getPanel() {
		return panel;
	}

	public static JPanel createPanel() {
		PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.NPC_MARKER);

		int iy = 42;
		PanelBuilder.addLabel(iy, "Hold Shift and right click 'Tag NPC'", panel);

		iy += 30;
		PanelBuilder.addCheckBox(iy, "Highlight hull", hullCheckBox, panel, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the box's state instead of flipping the flag, so Config always matches
				// what the box shows.
				Config.npcMarkerHull = hullCheckBox.isSelected();
				SettingsIO.saveMarkedNpcs();
			}
		});

		iy += 30;
		PanelBuilder.addCheckBox(iy, "Highlight tile", tileCheckBox, panel, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Config.npcMarkerTile = tileCheckBox.isSelected();
				SettingsIO.saveMarkedNpcs();
			}
		});

		iy += 30;
		PanelBuilder.addCheckBox(iy, "Highlight outline", outlineCheckBox, panel, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Config.npcMarkerOutline = outlineCheckBox.isSelected();
				SettingsIO.saveMarkedNpcs();
			}
		});

		iy += 30;
		PanelBuilder.addColorButton(iy, "Highlight colors", colorPicker, colorButton, Config.npcMarkerColor, panel);

		// Each change while picking updates Config and the button at once, but saves nothing.
		colorPicker.setOnChange(color -> {
			Config.npcMarkerColor = color;
			colorButton.setBackground(color);
			colorButton.setText("#" + ColorUtil.toHex(color).toUpperCase());
		});
		// Only a confirmed colour is written to disk, through saveMarkedNpcs.
		colorPicker.setOnConfirm(color -> {
			colorPicker.setColor(color);
			SettingsIO.saveMarkedNpcs();
		});

		iy += 30;
		PanelBuilder.addButton(iy, "Reset NPCs", panel,
				event -> Dialogs.showConfirm("Reset marked NPCs", "Are you sure you want to remove all your marked npcs?",
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Runs only after the user confirms. It disposes the shared option-pane
						// root frame, then clears both the marked NPC collection and the marked
						// names, and saves the now empty data.
						JOptionPane.getRootFrame().dispose();
						Client.markedNpcs.clear();
						Client.markedNpcNames.clear();
						SettingsIO.saveMarkedNpcs();
					}
				}));

		return panel;
	}
}
