/*
 * Restyles a combo box through hooks the basic UI calls as it installs and paints: the defaults
 * set colours and a line border, the arrow button and popup are built already coloured, and the
 * value area is filled with the box's own background.
 */
package app.ui.widgets.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import app.ui.widgets.PanelColors;

/**
 * Dark look for the settings panels' combo boxes: a dark box with light text, a flat arrow
 * button and a dark bordered drop-down list.
 */
public class ComboBoxUi extends BasicComboBoxUI
{
	private static final Color BORDER = new Color(0x2c2c2c);

	@Override
	protected void installDefaults()
	{
		super.installDefaults();
		// Only colours that came from the look and feel are replaced; ones a caller set stay.
		if (comboBox.getBackground() == null || comboBox.getBackground() instanceof UIResource)
		{
			comboBox.setBackground(new ColorUIResource(PanelColors.DARK_GRAY));
		}
		if (comboBox.getForeground() == null || comboBox.getForeground() instanceof UIResource)
		{
			comboBox.setForeground(new ColorUIResource(Color.LIGHT_GRAY));
		}
		// The border is set every time, so a border a caller put on the box is replaced whenever
		// this UI is installed.
		comboBox.setBorder(new LineBorder(BORDER));
	}

	@Override
	protected JButton createArrowButton()
	{
		// BasicArrowButton takes the direction, then background, shadow, dark shadow and
		// highlight; only the dark shadow, which draws the triangle, differs from the box, so the
		// button shows as a flat light arrow.
		JButton button = new BasicArrowButton(SwingConstants.SOUTH,
			PanelColors.DARK_GRAY, PanelColors.DARK_GRAY, Color.LIGHT_GRAY, PanelColors.DARK_GRAY);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setName("ComboBox.arrowButton");
		return button;
	}

	@Override
	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
	{
		// Fills with the box's background whatever the focus, so a focused box is not painted in
		// the selection colour.
		g.setColor(comboBox.getBackground());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	@Override
	protected ComboPopup createPopup()
	{
		// The cast holds because the basic createPopup returns a BasicComboPopup; its list is the
		// one the drop-down shows.
		BasicComboPopup popup = (BasicComboPopup) super.createPopup();
		popup.setBorder(new LineBorder(BORDER));
		popup.getList().setBackground(PanelColors.DARK_GRAY);
		popup.getList().setForeground(Color.LIGHT_GRAY);
		popup.getList().setSelectionBackground(PanelColors.DARKEST_GRAY);
		popup.getList().setSelectionForeground(Color.WHITE);
		return popup;
	}
}
