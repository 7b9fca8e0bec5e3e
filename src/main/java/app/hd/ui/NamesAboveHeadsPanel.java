/*
 * Builds the hidden settings panel for the hidden NPC names list, a text file in the client's data
 * directory. One icon opens that file in the system's default editor, and a second asks the
 * running client to reload the list. Edits therefore take effect after the file is saved and
 * reload is clicked. Problems opening the file are reported as in-game chat messages, and only
 * while logged in.
 */
package app.hd.ui;

import app.Client;
import app.storage.DataPaths;
import app.ui2.IconAtlas;
import app.playerpanel.SettingsTab;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Panel for "Names above heads" feature.
 */
public final class NamesAboveHeadsPanel {

	/**
	 * Single shared instance. No Config value is read back here, so this panel has no sync method.
	 */
	private static JPanel panel = new JPanel();
	
	public static JPanel createPanel() {
		int ix = 10, iy = 40;
		panel.setBorder(new LineBorder(new Color(44, 44, 44)));
		panel.setBounds(771, 31, 231, 503);
		panel.setOpaque(false);
		panel.setLayout(null);
		panel.setVisible(false);

		JLabel lblNamesAboveHeads = new JLabel("Names above heads");
		lblNamesAboveHeads.setHorizontalAlignment(SwingConstants.LEFT);
		lblNamesAboveHeads.setForeground(Color.WHITE);
		lblNamesAboveHeads.setFont(new Font("Arial", Font.BOLD, 12));
		lblNamesAboveHeads.setBounds(35, 7, 180, 22);
		panel.add(lblNamesAboveHeads);

		JLabel label = new JLabel(IconAtlas.toggleIcon, SwingConstants.CENTER);
		label.setBackground(Color.DARK_GRAY);
		label.setBounds(8, 10, 12, 18);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				SettingsTab.addToggle(SettingsTab.Feature.NAMES_ABOVE_HEADS);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				label.setOpaque(true);
				label.setVisible(false);
				label.setVisible(true);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				label.setOpaque(false);
				label.setVisible(false);
				label.setVisible(true);
			}
		});
		panel.add(label);

		JLabel lblHintIconsEnabled = new JLabel("Hidden NPC names list");
		lblHintIconsEnabled.setHorizontalAlignment(SwingConstants.LEFT);
		lblHintIconsEnabled.setForeground(Color.LIGHT_GRAY);
		lblHintIconsEnabled.setFont(new Font("Arial", Font.PLAIN, 12));
		lblHintIconsEnabled.setBounds(ix, iy, 180, 22);
		panel.add(lblHintIconsEnabled);


		JLabel lblHiddenNpcs = new JLabel(IconAtlas.openIcon, SwingConstants.CENTER);
		// These icons sit at the right end of the label row: this one at x 185 and the reload icon
		// at 205, level with the label at y 40.
		lblHiddenNpcs.setBounds(185, 42, 12, 18);
		lblHiddenNpcs.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// The file is checked again on each click. If it is missing, nothing is created; a
				// chat message is the only response.
				final File file = new File(DataPaths.getDirectory() + "/hidden_npcs.txt");
				if (file.exists()) {
					try {
						// Desktop.edit hands the file to the platform's registered editor and
						// throws IOException when no editor can be launched.
						Desktop.getDesktop().edit(file);
					} catch (IOException e) {
						// When logged out the failure passes silently, because the only report
						// channel is the in-game chat.
						if (Client.isLoggedIn()) {
							Client.instance.sendMessage("Failed opening the file! [" + e.getLocalizedMessage() + "]", 0, "");
						}
					}
				} else if (Client.isLoggedIn()) {
					Client.instance.sendMessage("We were unable to open your save file!", 0, "");
				}
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				lblHiddenNpcs.setIcon(IconAtlas.openHoverIcon);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				lblHiddenNpcs.setIcon(IconAtlas.openIcon);
			}
		});
		panel.add(lblHiddenNpcs);

		JLabel lblReload = new JLabel(IconAtlas.reloadIcon, SwingConstants.CENTER);
		lblReload.setBounds(205, 44, 14, 14);
		lblReload.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// Reached through Client.instance, so the client object must already exist when
				// the icon is clicked.
				Client.instance.reloadHiddenNpcs();
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				lblReload.setIcon(IconAtlas.reloadHoverIcon);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				lblReload.setIcon(IconAtlas.reloadIcon);
			}
		});
		panel.add(lblReload);

		return panel;
	}
}
