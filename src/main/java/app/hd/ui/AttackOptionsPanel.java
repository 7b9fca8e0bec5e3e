/*
 * Builds the hidden, hand-positioned settings panel where the user picks how attack entries are
 * offered for players and for monsters. Two shared combo boxes hold the four AttackOption choices.
 * A new choice writes its index into Config, copies it onto a game widget's option list once
 * widgets are loaded, and saves settings. updatePlayersIndex and updateMonstersIndex push Config
 * back into the boxes, and createPanel must run once to lay out the panel and register the
 * listeners.
 */
package app.hd.ui;

import app.Config;
import app.render.Widget;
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
 * Panel for attack option settings.
 */
public final class AttackOptionsPanel {

	/**
	 * Single shared panel; each createPanel call restyles this same instance and adds new children
	 * to it.
	 */
	private static JPanel panel = new JPanel();
	private static JComboBox<Enum<AttackOption>> playersCombo;
	private static JComboBox<Enum<AttackOption>> monstersCombo;

	static {
		// Both boxes list the same cached enum array, so a box's selected index equals the enum
		// ordinal kept in Config.
		playersCombo = new JComboBox<>(AttackOption.values);
		monstersCombo = new JComboBox<>(AttackOption.values);
	}

	/**
	 * Config.playerAttackOption must be between -1 and 3. If the index changes after createPanel
	 * has run, the item listener fires, writes the same value back, updates the widget and saves
	 * settings.
	 */
	public static void updatePlayersIndex() {
		playersCombo.setSelectedIndex(Config.playerAttackOption);
	}

	public static void updateMonstersIndex() {
		monstersCombo.setSelectedIndex(Config.npcAttackOption);
	}

	public static JPanel createPanel() {
		int ix = 10, iy = 40;
		panel.setBorder(new LineBorder(new Color(44, 44, 44)));
		panel.setBounds(771, 31, 231, 503);
		panel.setOpaque(false);
		panel.setLayout(null);
		panel.setVisible(false);

		JLabel lblHdTextures = new JLabel("Attack options");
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
				SettingsTab.addToggle(SettingsTab.Feature.ATTACK_OPTIONS);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				// Hiding and reshowing the label makes Swing repaint it, so the dark background
				// from the opacity change shows at once.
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


		JLabel lblHintIconsEnabled_1 = new JLabel("Players");
		lblHintIconsEnabled_1.setHorizontalAlignment(SwingConstants.LEFT);
		lblHintIconsEnabled_1.setForeground(Color.LIGHT_GRAY);
		lblHintIconsEnabled_1.setFont(new Font("Arial", Font.PLAIN, 12));
		lblHintIconsEnabled_1.setBounds(ix, iy, 180, 22);
		panel.add(lblHintIconsEnabled_1);

		playersCombo.setUI(new ComboBoxUi());
		playersCombo.setFont(new Font("Arial", Font.PLAIN, 11));
		// The offset of 58 leaves room for the label: 68 plus width 154 ends at 222, inside the
		// 231-wide panel.
		playersCombo.setBounds(ix + 58, iy + 1, 154, 22);
		playersCombo.addItemListener(e -> {
			// A combo change fires DESELECTED for the old item and SELECTED for the new one; only
			// the second is handled, so settings are saved once.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				Config.playerAttackOption = playersCombo.getSelectedIndex();
				if (Widget.widgets != null) {
					Widget btn = Widget.widgets[42554];
					// Takes the widget option at the same position as the chosen index, so the
					// widget's option order must match AttackOption's order.
					btn.options.select(btn.options.getOptions()[Config.playerAttackOption]);
				}
				SettingsIO.saveSettings();
			}
		});
		panel.add(playersCombo);

		iy += 30;
		JLabel lblHintIconsEnabled = new JLabel("Monsters");
		lblHintIconsEnabled.setHorizontalAlignment(SwingConstants.LEFT);
		lblHintIconsEnabled.setForeground(Color.LIGHT_GRAY);
		lblHintIconsEnabled.setFont(new Font("Arial", Font.PLAIN, 12));
		lblHintIconsEnabled.setBounds(ix, iy, 180, 22);
		panel.add(lblHintIconsEnabled);

		monstersCombo.setUI(new ComboBoxUi());
		monstersCombo.setFont(new Font("Arial", Font.PLAIN, 11));
		monstersCombo.setBounds(ix + 58, iy + 1, 154, 22);
		monstersCombo.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				Config.npcAttackOption = monstersCombo.getSelectedIndex();
				if (Widget.widgets != null) {
					Widget btn = Widget.widgets[42556];
					btn.options.select(btn.options.getOptions()[Config.npcAttackOption]);
				}
				SettingsIO.saveSettings();
			}
		});
		panel.add(monstersCombo);
		return panel;
	}

	enum AttackOption {
		DEPENDS_ON_COMBAT(" Depends on combat levels"),
		ALWAYS_RIGHT(" Always right-click"),
		LEFT_WHERE_AVAILABLE(" Left-click where available"),
		HIDDEN(" Hidden");

		private String name;
		/**
		 * Cached because values() returns a new array on each call.
		 */
		private static AttackOption[] values = values();

		AttackOption(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
