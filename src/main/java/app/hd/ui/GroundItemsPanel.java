/*
 * Builds the ground-items settings panel: a feature toggle icon, open-in-editor and clear buttons
 * for the highlighted and hidden item name lists, a priority colour button backed by a colour
 * picker, and an item value field. Components sit at absolute positions on a static panel that has
 * no layout manager, and a running marginTop gives each row its y. The colour and value controls
 * write into Config as they change, but disk saves happen only when a colour is confirmed or the
 * value field loses focus. updateColor and updateValue push Config values back into the controls.
 */
package app.hd.ui;

import app.Client;
import app.Config;
import app.storage.DataPaths;
import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelColors;
import app.ui.color.ColorPicker;
import net.runelite.client.util.ColorUtil;
import app.cache.NumberFormatter;
import settings.SettingsIO;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public final class GroundItemsPanel {

	private static JPanel panel = new JPanel();
	/**
	 * The picker, button and field are static and built at class load from Config.priorityColor,
	 * so they show the colour held at that moment until updateColor runs.
	 */
	private static ColorPicker colorPicker = new ColorPicker(SwingUtilities.windowForComponent(panel), Config.priorityColor, "Priority ground items", true);
	private static JButton colorButton = new JButton("#" + ColorUtil.toHex(Config.priorityColor).toUpperCase());
	private static JFormattedTextField valueField = new JFormattedTextField(NumberFormat.getInstance());

	/**
	 * Sets the picker, the button background and the "#"-prefixed upper-case hex label from
	 * Config.priorityColor so all three agree after the colour is set elsewhere.
	 */
	public static void updateColor() {
		colorPicker.setColor(Config.priorityColor);
		colorButton.setBackground(Config.priorityColor);
		colorButton.setText("#" + ColorUtil.toHex(Config.priorityColor).toUpperCase());
	}

	public static void updateValue() {
		// Only changes the displayed text; Config is not changed and nothing is saved.
		valueField.setText(NumberFormatter.format(Config.itemValue));
	}

	public static JPanel createPanel() {
		panel.setBorder(new LineBorder(new Color(44, 44, 44)));
		panel.setBounds(771, 31, 231, 503);
		panel.setOpaque(false);
		// With a null layout every child needs explicit setBounds (x, y, width, height); the panel
		// starts hidden.
		panel.setLayout(null);
		panel.setVisible(false);

		JLabel disableLabel;

		// marginTop is the running y of each row: 7 for the title, then adding 33, 25, 25 and 30
		// gives 40, 65, 90 and 120 for the two list rows, the colour row and the value row.
		int marginTop = 7;
		(disableLabel = new JLabel("Ground item names")).setHorizontalAlignment(SwingConstants.LEFT);
		disableLabel.setForeground(Color.WHITE);
		disableLabel.setFont(new Font("Arial", Font.BOLD, 12));
		disableLabel.setBounds(35, marginTop, 180, 22);
		panel.add(disableLabel);

		JLabel groundItemsIconLabel;
		(groundItemsIconLabel = new JLabel(app.ui2.IconAtlas.toggleIcon, SwingConstants.CENTER)).setBackground(Color.DARK_GRAY);
		groundItemsIconLabel.setBounds(8, marginTop + 3, 12, 18);
		groundItemsIconLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e) {
				// The click hands the toggle to SettingsTab for GROUND_ITEMS; this panel keeps no
				// on/off state of its own.
				SettingsTab.addToggle(SettingsTab.Feature.GROUND_ITEMS);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Hiding and re-showing the label after changing its opacity makes Swing repaint
				// it, so the dark-gray background shows or clears at once.
				groundItemsIconLabel.setOpaque(true);
				groundItemsIconLabel.setVisible(false);
				groundItemsIconLabel.setVisible(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				groundItemsIconLabel.setOpaque(false);
				groundItemsIconLabel.setVisible(false);
				groundItemsIconLabel.setVisible(true);
			}
		});
		panel.add(groundItemsIconLabel);

		marginTop += 33;


		(disableLabel = new JLabel("Highlighted item names list")).setHorizontalAlignment(SwingConstants.LEFT);
		disableLabel.setForeground(Color.LIGHT_GRAY);
		disableLabel.setFont(new Font("Arial", Font.PLAIN, 12));
		disableLabel.setBounds(10, marginTop, 180, 22);
		panel.add(disableLabel);

		JLabel highlightedEditLabel;
		(highlightedEditLabel = new JLabel(app.ui2.IconAtlas.openIcon, SwingConstants.CENTER)).setBounds(185, marginTop + 2, 12, 18);
		highlightedEditLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e) {
				// The list file sits in the data directory; if it is missing or the system editor
				// fails to open it, a chat message is sent only when logged in, and otherwise the
				// click shows nothing.
				File valueFile = new File(DataPaths.getDirectory() + "/priority_items.txt");
				if (valueFile.exists()) {
					try {
						Desktop.getDesktop().edit(valueFile);
					}
					catch (IOException ex) {
						if (Client.isLoggedIn())
							Client.instance.sendMessage("Failed opening the file! [" + ex.getLocalizedMessage() + "]", 0, "");
					}
				}
				else if (Client.isLoggedIn())
					Client.instance.sendMessage("We were unable to open your save file!", 0, "");
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				highlightedEditLabel.setIcon(app.ui2.IconAtlas.openHoverIcon);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				highlightedEditLabel.setIcon(app.ui2.IconAtlas.openIcon);
			}
		});
		panel.add(highlightedEditLabel);

		JLabel highlightedClearLabel;
		(highlightedClearLabel = new JLabel(app.ui2.IconAtlas.clearIcon, SwingConstants.CENTER)).setBounds(205, marginTop + 4, 14, 14);
		highlightedClearLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clearing is left to Client.instance and happens on a single click with no
				// confirmation.
				Client.instance.clearHighlightedItems();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				highlightedClearLabel.setIcon(app.ui2.IconAtlas.clearHoverIcon);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				highlightedClearLabel.setIcon(app.ui2.IconAtlas.clearIcon);
			}
		});
		panel.add(highlightedClearLabel);

		marginTop += 25;

		(disableLabel = new JLabel("Hidden item names list")).setHorizontalAlignment(SwingConstants.LEFT);
		disableLabel.setForeground(Color.LIGHT_GRAY);
		disableLabel.setFont(new Font("Arial", Font.PLAIN, 12));
		disableLabel.setBounds(10, marginTop, 180, 22);
		panel.add(disableLabel);

		JLabel hiddenEditLabel;
		(hiddenEditLabel = new JLabel(app.ui2.IconAtlas.openIcon, SwingConstants.CENTER)).setBounds(185, marginTop + 2, 12, 18);
		hiddenEditLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e) {
				// Same open-in-editor handling as the highlighted list, applied to
				// hidden_items.txt.
				File valueFile = new File(DataPaths.getDirectory() + "/hidden_items.txt");
				if (valueFile.exists()) {
					try {
						Desktop.getDesktop().edit(valueFile);
					}
					catch (IOException ex) {
						if (Client.isLoggedIn())
							Client.instance.sendMessage("Failed opening the file! [" + ex.getLocalizedMessage() + "]", 0, "");
					}
				}
				else if (Client.isLoggedIn())
					Client.instance.sendMessage("We were unable to open your save file!", 0, "");
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				hiddenEditLabel.setIcon(app.ui2.IconAtlas.openHoverIcon);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hiddenEditLabel.setIcon(app.ui2.IconAtlas.openIcon);
			}
		});
		panel.add(hiddenEditLabel);

		JLabel hiddenClearLabel;
		(hiddenClearLabel = new JLabel(app.ui2.IconAtlas.clearIcon, SwingConstants.CENTER)).setBounds(205, marginTop + 4, 14, 14);
		hiddenClearLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e) {
				Client.instance.clearHiddenItems();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				hiddenClearLabel.setIcon(app.ui2.IconAtlas.clearHoverIcon);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hiddenClearLabel.setIcon(app.ui2.IconAtlas.clearIcon);
			}
		});
		panel.add(hiddenClearLabel);

		marginTop += 25;

		(disableLabel = new JLabel("Highlighted colors")).setHorizontalAlignment(SwingConstants.LEFT);
		disableLabel.setForeground(Color.LIGHT_GRAY);
		disableLabel.setFont(new Font("Arial", Font.PLAIN, 12));
		disableLabel.setBounds(10, marginTop, 180, 22);
		panel.add(disableLabel);

		colorButton.setBackground(Config.priorityColor);
		colorButton.setFocusable(false);
		colorButton.setBounds(120, marginTop + 1, 100, 23);
		colorButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				colorPicker.setLocation(panel.getLocationOnScreen());
				colorPicker.setVisible(true);
			}
		});
		panel.add(colorButton);

		// onChange writes each picked colour into Config and the button as it changes but does not
		// save; only onConfirm saves, so a colour changed without confirming stays in Config
		// unsaved.
		colorPicker.setOnChange(newColor -> {
			Config.priorityColor = newColor;
			colorButton.setBackground(newColor);
			colorButton.setText("#" + ColorUtil.toHex(newColor).toUpperCase());
		});
		colorPicker.setOnConfirm(color -> {
			colorPicker.setColor(color);
			SettingsIO.saveSettings();
		});

		marginTop += 30;

		(disableLabel = new JLabel("Item value")).setHorizontalAlignment(SwingConstants.LEFT);
		disableLabel.setVerticalAlignment(SwingConstants.TOP);
		disableLabel.setForeground(Color.LIGHT_GRAY);
		disableLabel.setFont(new Font("Arial", Font.PLAIN, 12));
		disableLabel.setBounds(10, marginTop, 100, 22);
		panel.add(disableLabel);

		// The focus-loss save persists the Config.itemValue that the property listener below has
		// stored.
		valueField.addFocusListener(new GroundItemsFocusListener());
		// Runs when the field commits a new value: the text is parsed again by parseValue instead
		// of being read from getValue, then shown reformatted and stored in Config, so "1,234,567"
		// becomes 1234567.
		valueField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e) {
				int result = parseValue(valueField.getText());
				valueField.setText(NumberFormatter.format(result));
				Config.itemValue = result;
			}
		});
		valueField.setCaretColor(Color.LIGHT_GRAY);
		valueField.setSelectedTextColor(Color.LIGHT_GRAY);
		valueField.setSelectionColor(PanelColors.ACCENT_BLUE);
		valueField.setForeground(Color.LIGHT_GRAY);
		valueField.setBackground(new Color(22, 22, 22));
		valueField.setFont(new Font("Arial", Font.BOLD, 12));
		valueField.setHorizontalAlignment(JFormattedTextField.RIGHT);
		valueField.setOpaque(true);
		valueField.setBorder(null);
		valueField.setBounds(120, marginTop, 100, 20);
		panel.add(valueField);

		return panel;
	}

	// Keeps only the digits (at most 10) and caps the result so it fits in an int
	private static int parseValue(String text) {
		String textValue = text;
		// Removing every non-digit also removes a minus sign and a decimal point, so "-5" gives 5
		// and "1.5" gives 15.
		String numericValue = textValue.replaceAll("[^\\d]", "");

		if(numericValue.length() <= 0) {
			return 0;
		}else if(numericValue.length() > 10) {
			// Only the first ten digits are kept, so "123456789012" becomes "1234567890", which
			// always fits a long.
			numericValue = numericValue.substring(0, 10);
		}

		long value = Long.valueOf(numericValue);
		// Ten digits can go past Integer.MAX_VALUE (2147483647), so the value is parsed as a long
		// and clamped before the cast; "9999999999" gives 2147000000.
		if (value > 2147000000)
			value = 2147000000;

		return (int) value;
	}
}
