/*
 * Restyles a spinner through hooks the basic UI calls as it builds it: the defaults give a dark
 * background and a line border, both arrow buttons come from one factory, and the default editor's
 * text field is coloured so its text shows on the dark fill.
 */
package app.ui.widgets.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicSpinnerUI;

import app.ui.widgets.PanelColors;

/**
 * Dark look for the settings panels' spinners: a dark text field with light text and flat
 * up/down arrow buttons.
 */
public class SpinnerUi extends BasicSpinnerUI
{
	@Override
	protected void installDefaults()
	{
		super.installDefaults();
		// Only a colour that came from the look and feel is replaced; one a caller set stays.
		if (spinner.getBackground() == null || spinner.getBackground() instanceof UIResource)
		{
			spinner.setBackground(new ColorUIResource(PanelColors.DARK_GRAY));
		}
		// Set every time, so any border a caller gave the spinner is replaced when this UI is
		// installed.
		spinner.setBorder(new LineBorder(new Color(0x2c2c2c)));
	}

	@Override
	protected Component createNextButton()
	{
		Component button = arrowButton(SwingConstants.NORTH);
		button.setName("Spinner.nextButton");
		// Attaches the basic UI's handler that steps the value on a press and repeats while held;
		// without it the button would draw but not change the value.
		installNextButtonListeners(button);
		return button;
	}

	@Override
	protected Component createPreviousButton()
	{
		Component button = arrowButton(SwingConstants.SOUTH);
		button.setName("Spinner.previousButton");
		installPreviousButtonListeners(button);
		return button;
	}

	@Override
	protected JComponent createEditor()
	{
		JComponent editor = super.createEditor();
		// Only the default editors are restyled; any other editor is returned as it is. Making the
		// editor non-opaque lets the spinner's background show around the field.
		if (editor instanceof JSpinner.DefaultEditor)
		{
			JSpinner.DefaultEditor defaultEditor = (JSpinner.DefaultEditor) editor;
			defaultEditor.setOpaque(false);
			defaultEditor.getTextField().setBackground(PanelColors.DARK_GRAY);
			defaultEditor.getTextField().setForeground(Color.LIGHT_GRAY);
			defaultEditor.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		}
		return editor;
	}

	private static Component arrowButton(int direction)
	{
		BasicArrowButton button = new BasicArrowButton(direction,
			PanelColors.DARK_GRAY, PanelColors.DARK_GRAY, Color.LIGHT_GRAY, PanelColors.DARK_GRAY);
		button.setBorder(BorderFactory.createEmptyBorder());
		// Not focusable, so a click on an arrow does not take focus from the text field.
		button.setFocusable(false);
		return button;
	}
}
