/*
 * Builds the game-chat filter settings panel and moves filter settings between Config and its
 * controls. createPanel lays out a killcount checkbox and two text areas on the shared static
 * panel and wires their listeners, while loadFilters writes the current Config values into those
 * controls. Each edit to a text area rewrites the matching Config array at once, but the text
 * areas are saved to disk only when they lose focus; the checkbox saves on every click.
 */
package app.hd.ui;

import app.Config;
import app.playerpanel.SettingsTab;
import app.ui.widgets.DocumentChangeListener;
import app.ui.widgets.PanelBuilder;
import settings.SettingsIO;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.runelite.client.ui.FontManager;

public final class ChatFilterPanel {

	/**
	 * Controls are static and shared by loadFilters and createPanel, so a second call to
	 * createPanel would add another set of components and listeners to the same panel.
	 */
	private static JPanel panel = new JPanel();
	private static JCheckBox killcountCheckBox = new JCheckBox();
	private static JTextArea messageFilterArea = new JTextArea();
	private static JTextArea endingFilterArea = new JTextArea();

	public static void loadFilters() {
		if(killcountCheckBox != null)
			killcountCheckBox.setSelected(Config.filterKillcounts);

		// Joins the trimmed, non-blank entries one per line, so {" a ", "", "b"} becomes "a\nb\n";
		// the Config arrays must be non-null for the loop.
		String filterBlob = "";
		for(String s : Config.messageFilters) {
			if(s.trim().length() > 0)
				filterBlob += s.trim() + "\n";
		}
		// setText fires the area's document listener, which writes the same trimmed list back into
		// Config.messageFilters.
		messageFilterArea.setText(filterBlob);

		filterBlob = "";
		for(String s : Config.endingFilters) {
			if(s.trim().length() > 0)
				filterBlob += s.trim() + "\n";
		}
		endingFilterArea.setText(filterBlob);
	}

	public static JPanel getPanel() {
		return panel;
	}

	public static JPanel createPanel()
	{
		PanelBuilder.setupHeaderPanel(panel, SettingsTab.Feature.GAMECHAT_FILTER);

		PanelBuilder.addCheckBox(42, "Filter Killcounts", killcountCheckBox, panel, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Unlike the text areas, the checkbox writes Config and saves in the same step on
				// each toggle.
				Config.filterKillcounts = killcountCheckBox.isSelected();
				SettingsIO.saveGamechatFilters();
			}
		});


		PanelBuilder.addStyledLabel(77, "Additional filter lists", FontManager.getRunescapeBoldFont(), panel);

		PanelBuilder.addLabel(97, "Filter messages starting with:", panel);
		PanelBuilder.addLabel(112, "(seperate by line)", panel);

		PanelBuilder.addTextArea(132, 211, 150, messageFilterArea, panel);
		// Keep the filter list in sync with the non-empty, trimmed lines of the text area
		messageFilterArea.getDocument().addDocumentListener((DocumentChangeListener) e -> {
			String blob = messageFilterArea.getText();
			String[] lines = blob.split("\\R");

			int emptyLineCount = 0;
			for(String s : lines) {
				if(s.trim().length() <= 0)
					emptyLineCount++;
			}

			// Sized to the non-blank count so no null slots remain: "foo \n\n bar" splits into
			// three lines with one blank, giving {"foo", "bar"}, and an empty area yields a
			// zero-length array.
			String[] filterLines = new String[lines.length - emptyLineCount];
			int currentId = 0;
			for(int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				if(line.length() <= 0)
					continue;

				filterLines[currentId++] = line;
			}

			Config.messageFilters = filterLines;
		});
		messageFilterArea.addFocusListener(new MessageFilterFocusListener());


		PanelBuilder.addLabel(292, "Filter messages ending with:", panel);
		PanelBuilder.addLabel(307, "(seperate by line)", panel);

		PanelBuilder.addTextArea(327, 211, 150, endingFilterArea, panel);
		// Same trimming and blank-skipping as the message list, but the result goes to
		// Config.endingFilters.
		endingFilterArea.getDocument().addDocumentListener((DocumentChangeListener) e -> {
			String blob = endingFilterArea.getText();
			String[] lines = blob.split("\\R");

			int emptyLineCount = 0;
			for(String s : lines) {
				if(s.trim().length() <= 0)
					emptyLineCount++;
			}

			String[] filterLines = new String[lines.length - emptyLineCount];
			int currentId = 0;
			for(int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				if(line.length() <= 0)
					continue;

				filterLines[currentId++] = line;
			}

			Config.endingFilters = filterLines;

		});
		endingFilterArea.addFocusListener(new EndingFilterFocusListener());

		return panel;
	}
}
