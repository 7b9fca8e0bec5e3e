/*
 * Asks the user to confirm, then clears every per-NPC option swap held in Client.npcOptions and
 * saves the emptied set.
 */
package app.hd.ui;

import app.Client;
import app.ui.widgets.Dialogs;
import settings.SettingsIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Listener for resetting swapped npc options.
 */
final class ResetNpcSwapsListener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		Dialogs.showConfirm("Reset swapped NPC options",
				"Are you sure you want to reset all NPC options to default?",
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Runs only on confirmation; the shared option-pane root frame is disposed
						// first.
						JOptionPane.getRootFrame().dispose();
						Client.npcOptions.clear();
						SettingsIO.saveNpcOptions();
					}
				});
	}
}
