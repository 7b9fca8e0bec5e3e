package app.ui.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import app.ui.widgets.PanelColors;

/**
 * A modeless colour-chooser dialog. Every pick in the chooser goes to the change callback at once
 * (a live preview); the "Done" button hands the colour to the confirm callback and closes the
 * dialog. Closing the dialog any other way keeps the previewed colour but does not confirm it.
 */
public final class ColorPicker extends JDialog
{
	private final JColorChooser chooser;
	private final JLabel hexLabel = new JLabel();
	private final boolean upperCaseHex;

	private Consumer<Color> onChange;
	private Consumer<Color> onConfirm;

	// Set while setColor runs, so a colour set from code is not reported back as a pick.
	private boolean settingColor;

	/**
	 * @param owner        the window the dialog belongs to; may be null
	 * @param initial      the colour shown first
	 * @param title        the dialog's title
	 * @param upperCaseHex whether the hex code under the chooser is shown in upper case
	 */
	public ColorPicker(Window owner, Color initial, String title, boolean upperCaseHex)
	{
		super(owner, title, ModalityType.MODELESS);
		this.upperCaseHex = upperCaseHex;

		// A null initial colour starts the chooser on white.
		chooser = new JColorChooser(initial != null ? initial : Color.WHITE);
		chooser.getSelectionModel().addChangeListener(e ->
		{
			Color color = chooser.getColor();
			// The hex label follows every change, including ones made by setColor.
			showHex(color);
			// Picks made by the user reach onChange. Colours set through setColor do not.
			if (!settingColor && onChange != null)
			{
				onChange.accept(color);
			}
		});

		JButton done = new JButton("Done");
		done.setBackground(Color.DARK_GRAY);
		done.setForeground(Color.LIGHT_GRAY);
		done.setFocusable(false);
		done.addActionListener(e ->
		{
			// The dialog is hidden before the confirm callback runs.
			setVisible(false);
			if (onConfirm != null)
			{
				onConfirm.accept(chooser.getColor());
			}
		});

		hexLabel.setForeground(Color.LIGHT_GRAY);
		showHex(chooser.getColor());

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottom.setBackground(PanelColors.CHARCOAL);
		bottom.add(hexLabel);
		bottom.add(done);

		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(PanelColors.CHARCOAL);
		content.add(chooser, BorderLayout.CENTER);
		content.add(bottom, BorderLayout.SOUTH);
		setContentPane(content);

		// Closing only hides the dialog, so it can be shown again. It never calls onConfirm.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setResizable(false);
		pack();
	}

	/**
	 * Shows the given colour in the chooser without calling the change callback.
	 */
	public void setColor(Color color)
	{
		settingColor = true;
		try
		{
			chooser.setColor(color);
		}
		finally
		{
			// The flag is reset in finally, so a throwing setColor does not silence later picks.
			settingColor = false;
		}
	}

	/**
	 * Called with each colour picked while the dialog is open.
	 */
	public void setOnChange(Consumer<Color> listener)
	{
		onChange = listener;
	}

	/**
	 * Called with the chosen colour when the user presses "Done".
	 */
	public void setOnConfirm(Consumer<Color> listener)
	{
		onConfirm = listener;
	}

	private void showHex(Color color)
	{
		// The mask drops alpha and %06x pads with zeros. For example, 0x00ff00 gives "00ff00".
		String hex = String.format("%06x", color.getRGB() & 0xFFFFFF);
		hexLabel.setText("#" + (upperCaseHex ? hex.toUpperCase() : hex));
	}
}
