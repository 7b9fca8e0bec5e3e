/*
 * Builds the hidden settings panel for four menu swap switches and a button that resets per-NPC
 * option swaps. Each checkbox is tied to a boolean in Config: clicking it flips that boolean and
 * saves settings, and syncCheckBoxes copies the stored values back onto the boxes. Rows are placed
 * by hand on a null layout 30 pixels apart. The reset button hands off to ResetNpcSwapsListener,
 * which asks for confirmation before clearing the saved swaps.
 */
package app.hd.ui;

import app.Config;
import app.ui2.IconAtlas;
import app.playerpanel.SettingsTab;
import settings.SettingsIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Panel for menu entry swap settings.
 */
public final class MenuEntrySwapPanel {

	private static JPanel panel = new JPanel();
	/**
	 * The boxes are created in the static block, so syncCheckBoxes can set them before createPanel
	 * adds them to the panel.
	 */
	private static JCheckBox buryCheckBox;
	private static JCheckBox cleanCheckBox;
	private static JCheckBox swapNpcCheckBox;
	private static JCheckBox walkCheckBox;

	static {
		buryCheckBox = new JCheckBox();
		cleanCheckBox = new JCheckBox();
		swapNpcCheckBox = new JCheckBox();
		walkCheckBox = new JCheckBox();
	}

	/**
	 * Call this after settings load and before the user clicks. Each action flips its Config flag
	 * instead of reading the box, so the box and the flag must start out equal to stay equal.
	 */
	public static void syncCheckBoxes() {
		if (null != buryCheckBox) {
			buryCheckBox.setSelected(Config.rightClickBury);
		}

		if (null != cleanCheckBox) {
			cleanCheckBox.setSelected(Config.rightClickClean);
		}

		if (null != walkCheckBox) {
			walkCheckBox.setSelected(Config.shiftClickWalk);
		}

		if (null != swapNpcCheckBox) {
			swapNpcCheckBox.setSelected(Config.shiftSwapNpcs);
		}
	}

	public static JPanel createPanel() {
		// Rows start at y 40 and step by 30: bury at 40, clean at 70, walk at 100, NPC swap at
		// 130, and the reset button at 160.
		int ix = 10, iy = 40;
		panel.setBorder(new LineBorder(new Color(44, 44, 44)));
		panel.setBounds(771, 31, 231, 503);
		panel.setOpaque(false);
		panel.setLayout(null);
		panel.setVisible(false);

		JLabel lblMenuEntrySwapper = new JLabel("Menu Entry Swapper");
		lblMenuEntrySwapper.setHorizontalAlignment(SwingConstants.LEFT);
		lblMenuEntrySwapper.setForeground(Color.WHITE);
		lblMenuEntrySwapper.setFont(new Font("Arial", Font.BOLD, 12));
		lblMenuEntrySwapper.setBounds(35, 7, 180, 22);
		panel.add(lblMenuEntrySwapper);

		JLabel label = new JLabel(IconAtlas.toggleIcon, SwingConstants.CENTER);
		label.setBackground(Color.DARK_GRAY);
		label.setBounds(8, 10, 12, 18);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				SettingsTab.addToggle(SettingsTab.Feature.MENU_ENTRY_SWAP);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				label.setOpaque(true);
				// Hiding and reshowing the label forces a repaint, so the opacity change becomes
				// visible right away.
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


		buryCheckBox.setIcon(IconAtlas.checkboxIcon);
		buryCheckBox.setSelectedIcon(IconAtlas.checkboxSelectedIcon);
		// The box sits 10 pixels below the row top and the label 4, so the 11-pixel box and the
		// 22-pixel label share a centre near y 55 on the first row.
		buryCheckBox.setBounds(ix, iy + 10, 23, 11);
		buryCheckBox.setOpaque(false);
		buryCheckBox.setLayout(null);
		buryCheckBox.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The box has already toggled its own selection when this runs; the action flips
				// Config to match and saves at once.
				Config.rightClickBury = !Config.rightClickBury;
				SettingsIO.saveSettings();
			}
		});
		panel.add(buryCheckBox);
		JLabel lblHintIconsEnabled = new JLabel("Right click 'Bury' on items");
		lblHintIconsEnabled.setHorizontalAlignment(SwingConstants.LEFT);
		lblHintIconsEnabled.setForeground(Color.LIGHT_GRAY);
		lblHintIconsEnabled.setFont(new Font("Arial", Font.PLAIN, 12));
		lblHintIconsEnabled.setBounds(ix + 30, iy + 4, 180, 22);
		panel.add(lblHintIconsEnabled);


		iy += 30;
		cleanCheckBox.setIcon(IconAtlas.checkboxIcon);
		cleanCheckBox.setSelectedIcon(IconAtlas.checkboxSelectedIcon);
		cleanCheckBox.setBounds(ix, iy + 10, 23, 11);
		cleanCheckBox.setOpaque(false);
		cleanCheckBox.setLayout(null);
		cleanCheckBox.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Config.rightClickClean = !Config.rightClickClean;
				SettingsIO.saveSettings();
			}
		});
		panel.add(cleanCheckBox);
		JLabel lblStackRemainingProjecitles = new JLabel("Right click 'Clean' on items");
		lblStackRemainingProjecitles.setHorizontalAlignment(SwingConstants.LEFT);
		lblStackRemainingProjecitles.setForeground(Color.LIGHT_GRAY);
		lblStackRemainingProjecitles.setFont(new Font("Arial", Font.PLAIN, 12));
		lblStackRemainingProjecitles.setBounds(ix + 30, iy + 4, 180, 22);
		panel.add(lblStackRemainingProjecitles);

		iy += 30;
		walkCheckBox.setIcon(IconAtlas.checkboxIcon);
		walkCheckBox.setSelectedIcon(IconAtlas.checkboxSelectedIcon);
		walkCheckBox.setBounds(ix, iy + 10, 23, 11);
		walkCheckBox.setOpaque(false);
		walkCheckBox.setLayout(null);
		walkCheckBox.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same flip-and-save pattern; the tooltip on the label below explains the effect
				// to the user.
				Config.shiftClickWalk = !Config.shiftClickWalk;
				SettingsIO.saveSettings();
			}
		});
		panel.add(walkCheckBox);
		JLabel lblChangeLeftClick = new JLabel("Left click 'Walk' (Hold shift)");
		lblChangeLeftClick.setToolTipText("Changes left click option to 'Walk here' on NPCs while holding the shift key");
		lblChangeLeftClick.setHorizontalAlignment(SwingConstants.LEFT);
		lblChangeLeftClick.setForeground(Color.LIGHT_GRAY);
		lblChangeLeftClick.setFont(new Font("Arial", Font.PLAIN, 12));
		lblChangeLeftClick.setBounds(ix + 30, iy + 4, 180, 22);
		panel.add(lblChangeLeftClick);


		iy += 30;
		swapNpcCheckBox.setIcon(IconAtlas.checkboxIcon);
		swapNpcCheckBox.setSelectedIcon(IconAtlas.checkboxSelectedIcon);
		swapNpcCheckBox.setBounds(ix, iy + 10, 23, 11);
		swapNpcCheckBox.setOpaque(false);
		swapNpcCheckBox.setLayout(null);
		swapNpcCheckBox.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Config.shiftSwapNpcs = !Config.shiftSwapNpcs;
				SettingsIO.saveSettings();
			}
		});
		panel.add(swapNpcCheckBox);
		JLabel lblSwapCopyEntries = new JLabel("Swap left click NPCs (Hold shift)");
		lblSwapCopyEntries.setHorizontalAlignment(SwingConstants.LEFT);
		lblSwapCopyEntries.setForeground(Color.LIGHT_GRAY);
		lblSwapCopyEntries.setFont(new Font("Arial", Font.PLAIN, 12));
		lblSwapCopyEntries.setBounds(ix + 30, iy + 4, 180, 22);
		panel.add(lblSwapCopyEntries);

		iy += 30;
		JButton btnResetEntries = new JButton("Reset all NPC swaps");
		btnResetEntries.setBackground(Color.DARK_GRAY);
		btnResetEntries.setForeground(Color.LIGHT_GRAY);
		btnResetEntries.setBounds(ix, iy + 4, 160, 22);
		// Not focusable, so clicking it does not take keyboard focus from the rest of the client.
		btnResetEntries.setFocusable(false);
		// The listener only asks for confirmation; nothing is cleared until the user accepts.
		btnResetEntries.addActionListener(new ResetNpcSwapsListener());
		panel.add(btnResetEntries);
		return panel;
	}
}
