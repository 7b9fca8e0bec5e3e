/*
 * Builds the absolutely positioned Swing widgets of the settings side panels. A feature panel is
 * first created hidden at a fixed spot by setupHeaderPanel or setupScrollablePanel. Each control
 * is then placed with one of the add methods at a y chosen by the caller, using fixed x offsets
 * inside a panel about 231 pixels wide. Scroll panes made by setupScrollablePanel are kept in a
 * static list so resizeScrollPanes can stretch them when the client height changes. The plain
 * label, check box, combo box and spinner methods forward to their tooltip variants with a null
 * tooltip.
 */
package app.ui.widgets;

import com.google.common.primitives.Ints;
import app.hd.ui.ChatFilterPanel;
import app.hd.ui.GpuPanel;
import app.hd.ui.HdSettingsPanel;
import app.hd.ui.NpcMarkerPanel;
import app.hd.ui.RenderToggles;
import app.hd.ui.SkyColor;
import app.hd.ui.StretchSettings;
import app.hd.ui.TileMarkers;
import app.hd.ui.TooltipPanel;
import app.hd.ui.WildernessLines;
import app.playerpanel.SettingsTab;
import app.ui2.IconAtlas;
import app.ui.widgets.ui.ComboBoxUi;
import app.ui.widgets.layout.RowLayout;
import app.ui.widgets.ui.SpinnerUi;
import app.ui.color.ColorPicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;

import net.runelite.client.plugins.config.Units;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.components.ComboBoxListRenderer;

/**
 * Static helpers that build the settings panels and their labels, check boxes,
 * combo boxes, spinners, text areas and buttons.
 */
public final class PanelBuilder
{
	/**
	 * Scroll panes registered by setupScrollablePanel, in call order. Entries are never removed,
	 * so each call adds one more pane that resizeScrollPanes will resize.
	 */
	private static final ArrayList<JScrollPane> scrollPanes = new ArrayList<>();

	/**
	 * Builds the settings panel of every feature.
	 */
	public static void initDefaults()
	{
		// The feature panel builders run in this fixed order.
		ChatFilterPanel.createPanel();
		GpuPanel.createPanel();
		HdSettingsPanel.buildPanel();
		TooltipPanel.createPanel();
		NpcMarkerPanel.createPanel();
		SkyColor.build();
		StretchSettings.build();
		TileMarkers.build();
		WildernessLines.build();
		RenderToggles.build();
	}

	/**
	 * Resizes every registered scroll pane so that it reaches from its Y position
	 * down to the given height.
	 */
	public static void resizeScrollPanes(int clientHeight)
	{
		for (JScrollPane scrollPane : scrollPanes)
		{
			// Keeps the pane's current top edge and changes only its height, so the pane ends
			// exactly at clientHeight. For a pane at y 35 and a height of 503 the result is 468,
			// the same as the bounds setupScrollablePanel first gives it. The width stays 231, and
			// a clientHeight below y gives a negative height.
			int y = scrollPane.getY();
			scrollPane.setBounds(0, y, 231, clientHeight - y);
		}
	}

	/**
	 * Prepares a fixed-size, transparent, hidden panel with null layout, so every child is placed
	 * by explicit bounds. It holds the feature's name as a bold white title and an icon label
	 * whose click passes the feature to SettingsTab.addToggle.
	 */
	public static void setupHeaderPanel(final JPanel panel, final SettingsTab.Feature self)
	{
		panel.setBorder(new LineBorder(new Color(0x2c2c2c)));
		panel.setBounds(771, 31, 231, 503);
		panel.setOpaque(false);
		panel.setLayout(null);
		// The panel starts hidden, and showing it is left to the caller.
		panel.setVisible(false);

		final JLabel title = new JLabel(self.getName());
		title.setHorizontalAlignment(SwingConstants.LEFT);
		title.setForeground(Color.WHITE);
		title.setFont(FontManager.getRunescapeBoldFont());
		// The title begins at x 35, clear of the 12-pixel-wide icon at x 8.
		title.setBounds(35, 7, 180, 22);
		panel.add(title);

		final JLabel closeButton = new JLabel(IconAtlas.toggleIcon, SwingConstants.CENTER);
		closeButton.setBackground(Color.DARK_GRAY);
		closeButton.setBounds(8, 10, 12, 18);
		closeButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				SettingsTab.addToggle(self);
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				// The hover highlight makes the label opaque so its dark gray background shows.
				// Hiding and then showing the label again forces Swing to repaint it with the new
				// opacity.
				closeButton.setOpaque(true);
				closeButton.setVisible(false);
				closeButton.setVisible(true);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				closeButton.setOpaque(false);
				closeButton.setVisible(false);
				closeButton.setVisible(true);
			}
		});
		panel.add(closeButton);
	}

	/**
	 * Builds the same header as setupHeaderPanel, but on an opaque charcoal wrapper, and adds a
	 * scroll pane below the header that is registered for resizeScrollPanes. innerPanel gets a
	 * null layout, so controls added to it are placed by absolute bounds.
	 */
	public static void setupScrollablePanel(int innerHeight,
											final JPanel wrapperPanel,
											JPanel innerPanel,
											JScrollPane scrollPane,
											final SettingsTab.Feature self)
	{
		wrapperPanel.setBackground(PanelColors.CHARCOAL);
		wrapperPanel.setBounds(771, 31, 231, 503);
		wrapperPanel.setOpaque(true);
		wrapperPanel.setLayout(null);
		wrapperPanel.setVisible(false);

		final JLabel title = new JLabel(self.getName());
		title.setHorizontalAlignment(SwingConstants.LEFT);
		title.setForeground(Color.WHITE);
		title.setFont(FontManager.getRunescapeBoldFont());
		title.setBounds(35, 7, 180, 22);
		wrapperPanel.add(title);

		final JLabel closeButton = new JLabel(IconAtlas.toggleIcon, SwingConstants.CENTER);
		closeButton.setBackground(Color.DARK_GRAY);
		closeButton.setBounds(8, 10, 12, 18);
		closeButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				SettingsTab.addToggle(self);
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				closeButton.setOpaque(true);
				closeButton.setVisible(false);
				closeButton.setVisible(true);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				closeButton.setOpaque(false);
				closeButton.setVisible(false);
				closeButton.setVisible(true);
			}
		});
		wrapperPanel.add(closeButton);

		// With a null layout the panel cannot work out a preferred size from its children, so the
		// height is set here. The width of 229 is the 231-pixel pane width less the one-pixel
		// border on each side.
		innerPanel.setPreferredSize(new Dimension(229, innerHeight));
		innerPanel.setOpaque(true);
		innerPanel.setLayout(null);

		// Scrolls 8 pixels per unit step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(8);
		scrollPane.setBorder(new LineBorder(new Color(0x2c2c2c)));
		scrollPane.setBackground(PanelColors.CHARCOAL);
		// The pane is registered before its bounds are set. resizeScrollPanes later reads the y of
		// 35 set on the next line and keeps it.
		scrollPanes.add(scrollPane);
		// The pane sits just under the 35-pixel header strip, and 35 plus 468 fills the wrapper's
		// 503-pixel height.
		scrollPane.setBounds(0, 35, 231, 468);
		wrapperPanel.add(scrollPane);
	}

	public static void addLabel(int y, String text, final JPanel parent)
	{
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setForeground(Color.LIGHT_GRAY);
		label.setBounds(10, y, 200, 22);
		parent.add(label);
	}

	public static void addStyledLabel(int y, String text, Font font, final JPanel parent)
	{
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setForeground(Color.LIGHT_GRAY);
		label.setFont(font);
		label.setBounds(10, 77, 200, 22);
		parent.add(label);
	}

	/**
	 * Adds a bold title and a 212-pixel horizontal rule at y + 20, just under the 22-pixel-high
	 * label.
	 */
	public static void addSectionHeader(int y, String text, final JPanel parent)
	{
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setForeground(Color.LIGHT_GRAY);
		label.setFont(FontManager.getRunescapeBoldFont());
		label.setBounds(10, y, 180, 22);
		parent.add(label);

		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setBounds(10, y + 20, 212, 1);
		parent.add(separator);
	}

	/**
	 * Styles the text area dark with unwrapped lines and places it in a bordered scroll pane fixed
	 * at 211 by 150 pixels at x 10.
	 */
	public static void addTextArea(int y, int height, int pad, JTextArea textArea, final JPanel parent)
	{
		textArea.setLineWrap(false);
		textArea.setWrapStyleWord(true);
		textArea.setBorder(null);
		textArea.setBackground(new Color(0x161616));
		textArea.setForeground(PanelColors.MID_GRAY_TEXT);
		textArea.setCaretColor(PanelColors.MID_GRAY_TEXT);

		JScrollPane scrollPane = new RowLayout(textArea);
		scrollPane.getVerticalScrollBar().setUnitIncrement(8);
		scrollPane.setBorder(new LineBorder(new Color(0x2c2c2c)));
		scrollPane.setBounds(10, y, 211, 150);
		parent.add(scrollPane);
	}

	/**
	 * The button is not focusable, so clicking it leaves keyboard focus where it was.
	 */
	public static void addButton(int y, String text, JPanel parent, ActionListener listener)
	{
		JButton button = new JButton(text);
		button.setBackground(Color.DARK_GRAY);
		button.setForeground(Color.LIGHT_GRAY);
		button.setBounds(10, y, 120, 22);
		button.setFocusable(false);
		button.addActionListener(listener);
		parent.add(button);
	}

	/**
	 * Wraps tooltip text in html tags only when it contains a br or b tag, so that Swing renders
	 * those tags instead of showing them as literal text. For example, "A<br>B" becomes two lines.
	 * Plain text is returned unchanged, and other tags on their own, such as i, are not detected.
	 */
	private static String wrapHtml(String text)
	{
		if (text.contains("<br>") || text.contains("<b>"))
		{
			return "<html>" + text + "</html>";
		}
		return text;
	}

	public static void addCheckBox(int y, String label, JCheckBox checkBox, JPanel parent, AbstractAction action)
	{
		addCheckBoxWithTooltip(y, label, null, checkBox, parent, action);
	}

	/**
	 * Adds an optional label at x 40 and the check box at x 10 on the same row. The box is 23 by
	 * 11 pixels and sits 6 pixels lower, in line with the 22-pixel label. The tooltip goes only on
	 * the label, and only when both the label and the tooltip are non-null.
	 */
	public static void addCheckBoxWithTooltip(int y, String label, String tooltip, JCheckBox checkBox, JPanel parent, AbstractAction action)
	{
		if (label != null)
		{
			JLabel jLabel = new JLabel(label);
			if (tooltip != null)
			{
				jLabel.setToolTipText(wrapHtml(tooltip));
			}
			jLabel.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel.setForeground(Color.LIGHT_GRAY);
			jLabel.setBounds(40, y, 180, 22);
			parent.add(jLabel);
		}

		checkBox.setIcon(IconAtlas.checkboxIcon);
		checkBox.setSelectedIcon(IconAtlas.checkboxSelectedIcon);
		checkBox.setBounds(10, y + 6, 23, 11);
		checkBox.setOpaque(false);
		checkBox.setLayout(null);
		// The action becomes the box's click handler, so each toggle runs it.
		checkBox.setAction(action);
		parent.add(checkBox);
	}

	public static void addComboBox(int y, int width, String label, JComboBox comboBox, JPanel parent, ItemListener listener)
	{
		addComboBoxWithTooltip(y, width, label, null, comboBox, parent, listener);
	}

	/**
	 * The label on the left takes 210 - width pixels and the combo box takes width pixels ending
	 * at x 222. With a width of 100, the label spans x 10 to 120 and the box spans x 122 to 222.
	 */
	public static void addComboBoxWithTooltip(int y, int width, String label, String tooltip, JComboBox comboBox, JPanel parent, ItemListener listener)
	{
		if (label != null)
		{
			JLabel jLabel = new JLabel(label);
			if (tooltip != null)
			{
				jLabel.setToolTipText(wrapHtml(tooltip));
			}
			jLabel.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel.setForeground(Color.LIGHT_GRAY);
			jLabel.setBounds(10, y, 210 - width, 22);
			parent.add(jLabel);
		}

		comboBox.setUI(new ComboBoxUi());
		comboBox.setRenderer(ComboBoxListRenderer.getRenderer());
		// This works out to 222 - width, which right-aligns every combo box to x 222 whatever its
		// width; a width of 154 gives x 68.
		int x = 214 - 146 + (154 - width);
		comboBox.setFont(FontManager.getRunescapeFont());
		comboBox.setBounds(x, y + 1, width, 22);
		// The listener is added after setup, so it only hears item changes made from this point
		// on.
		comboBox.addItemListener(listener);
		parent.add(comboBox);
	}

	/**
	 * The min argument is passed through as the minimum.
	 */
	public static JSpinner addSpinner(int y, int width, String label, int value, int min, int max, Units units, JPanel panel, ChangeListener listener)
	{
		return addSpinnerWithTooltip(y, width, label, null, value, min, max, units, panel, listener);
	}

	/**
	 * Adds an optional label and an integer spinner that steps by 1 between min and max. The
	 * spinner is returned so the caller can read or change its value. When units is non-null, the
	 * text field shows and accepts the unit suffix.
	 */
	public static JSpinner addSpinnerWithTooltip(int y, int width, String label, String tooltip, int value, int min, int max, Units units, JPanel panel, ChangeListener listener)
	{
		if (label != null)
		{
			JLabel jLabel = new JLabel(label);
			if (tooltip != null)
			{
				jLabel.setToolTipText(wrapHtml(tooltip));
			}
			jLabel.setHorizontalAlignment(SwingConstants.LEFT);
			jLabel.setForeground(Color.LIGHT_GRAY);
			jLabel.setBounds(10, y, 210 - width, 22);
			panel.add(jLabel);
		}

		// SpinnerNumberModel throws IllegalArgumentException when the initial value lies outside
		// min to max, so the value is clamped first; for example, 150 with a range of 0 to 100
		// becomes 100. constrainToRange itself throws if min exceeds max.
		int clampedValue = Ints.constrainToRange(value, min, max);
		SpinnerNumberModel model = new SpinnerNumberModel(clampedValue, min, max, 1);
		JSpinner spinner = new JSpinner(model);
		spinner.setUI(new SpinnerUi());
		JComponent editor = spinner.getEditor();
		JFormattedTextField tf = ((JSpinner.DefaultEditor) editor).getTextField();
		tf.setColumns(6);
		tf.setCaretColor(Color.WHITE);
		spinner.addChangeListener(listener);
		if (units != null)
		{
			// Each spinner gets its own factory. Its formatter appends the unit suffix when
			// showing the value and strips it when parsing typed text.
			tf.setFormatterFactory(new UnitsFormatterFactory(units));
		}
		// Using x 222 - width matches the combo box rule, so spinners and combo boxes share a
		// right edge.
		spinner.setBounds(222 - width, y + 1, width, 22);
		panel.add(spinner);
		return spinner;
	}

	public static void addColorButton(int y, String label, ColorPicker colorPicker, JButton colorButton, Color presetColor, JPanel panel)
	{
		JLabel jLabel = new JLabel(label);
		jLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel.setForeground(Color.LIGHT_GRAY);
		jLabel.setBounds(10, y, 180, 22);
		panel.add(jLabel);

		colorButton.setBackground(presetColor);
		colorButton.setFocusable(false);
		colorButton.setBounds(120, y + 1, 100, 23);
		colorButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// getLocationOnScreen needs the panel to be showing, which is true whenever its
				// button can be clicked.
				colorPicker.setLocation(panel.getLocationOnScreen());
				colorPicker.setVisible(true);
			}
		});
		panel.add(colorButton);
	}
}
