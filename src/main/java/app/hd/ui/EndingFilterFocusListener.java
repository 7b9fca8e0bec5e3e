/*
 * Saves the game-chat filters when the ending-filter text area loses focus, queuing the save on
 * the event dispatch thread to run after the focus event.
 */
package app.hd.ui;

import java.awt.EventQueue;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import settings.SettingsIO;

final class EndingFilterFocusListener extends FocusAdapter
{
	@Override
	public void focusLost(FocusEvent e)
	{
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				SettingsIO.saveGamechatFilters();
			}
		});
	}
}
