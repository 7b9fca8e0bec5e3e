/*
 * Builds the hidden settings panel that chooses when closing the client shows a warning: always,
 * only when logged in, or never. One shared combo box stores its selected index in
 * Config.exitWarningMode and saves settings on each new choice. syncSelection copies the stored
 * mode back into the box after settings load.
 */
package app.hd.ui;

import app.Config;
import app.ui2.IconAtlas;
import app.playerpanel.SettingsTab;
import app.ui.widgets.ui.ComboBoxUi;
import settings.SettingsIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Panel for close client warning settings.
 */
public final class CloseWarningPanel {
	private static JPanel panel = new JPanel();
	/**
	 * The order matters because each label's index is the value kept in Config.exitWarningMode: 0
	 * always, 1 logged in, 2 never.
	 */
	private static final String[] loginLabels = {" Always", " Logged in", " Never"};
	private static JComboBox<String> warningCombo;

	static {
		warningCombo = new JComboBox<>(loginLabels);
		// Shows the mode in force before any settings file is read.
		warningCombo.setSelectedIndex(Config.exitWarningMode);
	}

	/**
	 * Config.exitWarningMode must be between -1 and 2, or setSelectedIndex throws. A changed index
	 * re-enters the item listener once createPanel has added it, which saves settings again.
	 */
	public static void syncSelection() {
		warningCombo.setSelectedIndex(Config.exitWarningMode);
	}

	public static JPanel createPanel() {
		int ix = 10, iy = 40;
		panel.setBorder(new LineBorder(new Color(44, 44, 44)));
		panel.setBounds(771, 31, 231, 503);
		panel.setOpaque(false);
		panel.setLayout(null);
		panel.setVisible(false);

		JLabel lblHdTextures = new JLabel("Close client warning");
		lblHdTextures.setHorizontalAlignment(SwingConstants.LEFT);
		lblHdTextures.setForeground(Color.WHITE);
		lblHdTextures.setFont(new Font("Arial", Font.BOLD, 12));
		lblHdTextures.setBounds(35, 7, 180, 22);
		panel.add(lblHdTextures);

		JLabel label = new JLabel(IconAtlas.toggleIcon, SwingConstants.CENTER);
		label.setBackground(Color.DARK_GRAY);
		label.setBounds(8, 10, 12, 18);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				SettingsTab.addToggle(SettingsTab.Feature.CLOSE_WARNING);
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

		JLabel lblHintIconsEnabled_2 = new JLabel("Exit warning");
		lblHintIconsEnabled_2.setHorizontalAlignment(SwingConstants.LEFT);
		lblHintIconsEnabled_2.setForeground(Color.LIGHT_GRAY);
		lblHintIconsEnabled_2.setFont(new Font("Arial", Font.PLAIN, 12));
		lblHintIconsEnabled_2.setBounds(ix, iy, 180, 22);
		panel.add(lblHintIconsEnabled_2);

		warningCombo.setUI(new ComboBoxUi());
		warningCombo.setFont(new Font("Arial", Font.PLAIN, 11));
		// The offset of 82 fits the longer label: 92 plus width 130 ends at 222, the same right
		// edge as the other panels' combos.
		warningCombo.setBounds(ix + 82, iy + 1, 130, 22);
		warningCombo.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				Config.exitWarningMode = warningCombo.getSelectedIndex();
				SettingsIO.saveSettings();
			}
		});
		panel.add(warningCombo);
		return panel;
	}
}
