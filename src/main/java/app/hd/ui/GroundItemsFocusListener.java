/*
 * Saves all settings when the component it is attached to, the item value field, loses focus,
 * deferring the save on the event dispatch thread until the focus event completes.
 */
package app.hd.ui;

import java.awt.EventQueue;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import settings.SettingsIO;

final class GroundItemsFocusListener extends FocusAdapter
{
	@Override
	public void focusLost(FocusEvent e)
	{
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				SettingsIO.saveSettings();
			}
		});
	}
}
