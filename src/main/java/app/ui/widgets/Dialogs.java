package app.ui.widgets;

import app.ui2.IconAtlas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public final class Dialogs
{
	// Closes the dialog by disposing the shared root frame of JOptionPane.
	private static ActionListener CLOSE_DIALOG_LISTENER = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			JOptionPane.getRootFrame().dispose();
		}
	};

	/**
	 * Does nothing.
	 */
	public static void noOp()
	{
	}

	/**
	 * Shows a Yes/No option dialog. {@code yesListener} is called when the
	 * user clicks Yes; No always just dismisses the dialog.
	 */
	public static void showConfirm(String title, String message, ActionListener yesListener)
	{
		final JButton yes = new JButton("Yes");
		yes.setBackground(Color.BLACK);
		yes.setForeground(Color.WHITE);
		yes.setFocusable(false);
		// Only the supplied listener is attached, so Yes closes the dialog only if that listener
		// does so itself.
		yes.addActionListener(yesListener);

		final JButton no = new JButton("No");
		no.setBackground(Color.BLACK);
		no.setForeground(Color.WHITE);
		no.setFocusable(false);
		no.addActionListener(CLOSE_DIALOG_LISTENER);

		JButton[] options = {yes, no};
		// Option type 0 and message type 3 are passed raw; the custom buttons replace the standard
		// ones, and Yes starts selected.
		JOptionPane.showOptionDialog(null, message, title, 0, 3, IconAtlas.dialogIcon, options, options[0]);
	}

	/**
	 * Shows a simple informational dialog with a single "Ok" button.
	 */
	public static void showMessage(String title, String message)
	{
		final JButton ok = new JButton("Ok");
		ok.setBackground(Color.BLACK);
		ok.setForeground(Color.WHITE);
		ok.setFocusable(false);
		ok.addActionListener(CLOSE_DIALOG_LISTENER);

		JButton[] options = {ok};
		// The Ok button closes through the shared listener; the custom icon replaces the default
		// one for message type 3.
		JOptionPane.showOptionDialog(null, message, title, 0, 3, IconAtlas.dialogIcon, options, options[0]);
	}
}
