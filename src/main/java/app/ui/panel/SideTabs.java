package app.ui.panel;

import app.Client;
import app.game.varp.VarpCache;
import app.npc.ItemDefinitions;
import app.render.ImageFactory;
import app.render.Widget;

/**
 * Lays out the item tabs (up to ten) and their icon widgets, which are four widget ids apart
 * starting at 50070.
 */
public final class SideTabs {
	/** Widget ids of the item tab containers */
	public static final int[] TAB_IDS = {50300, 50301, 50302, 50303, 50304, 50305, 50306, 50307, 50308, 50309};

	public static LabelStyle labelStyle = LabelStyle.FIRST_ITEM_IN_TAB;

	/** The selected tab index */
	public static int selectedTab = 0;

	/** The current item filter (compared case insensitively) */
	public static String filter = "";

	/**
	 * Draws the tab icons, shows or hides the tabs
	 * and sets the scroll height of the tab container.
	 */
	public static void layoutTabs(int x, int y) {
		int tabX = x + 20;
		boolean newtab = false;
		int emptyId = 1;

		for (int i = 0; i < TAB_IDS.length; i++) {
			final Widget w = Widget.widgets[TAB_IDS[i]];
			int itemId = -1;
			int itemCount = 0;

			// Item ids are stored plus one, so zero means an empty slot; the first filled slot
			// supplies the tab label.
			for (int j = 0; j < w.itemIds.length; j++) {
				if (w.itemIds[j] > 0) {
					itemId = w.itemIds[j] - 1;
					itemCount = w.itemCounts[j];
					break;
				}
			}

			final Widget icon = Widget.widgets[50070 + (i << 2)];

			// Tab 0 is always shown even when empty; other tabs are shown only while they hold an
			// item (item id 0 included).
			if (itemId >= 0 || i == 0) {
				if (i == selectedTab) {
					icon.icon = Client.sprites[205];
				} else {
					icon.icon = Client.sprites[206];
				}

				// The varp at 1000 + tab index is 0 for a shown tab and 1 for a hidden one.
				VarpCache.values[i + 1000] = 0;
				icon.hidden = false;
				// Tab 0 offers no Collapse option.
				icon.menuOptions = new String[] { "Select", i == 0 ? null : "Collapse", null, null, null };

				if (i != 0) {
					ImageFactory img = null;

					if (i == 10) {
						img = Client.sprites[126];
					} else {
						switch (labelStyle) {
							case DIGIT -> img = Client.sprites[219 + i];
							case FIRST_ITEM_IN_TAB -> img = ItemDefinitions.getIcon(itemId, itemCount, 0);
							case ROMAN_NUMERAL -> img = Client.sprites[210 + i];
						}
					}

					if (img != null) {
						img.draw(tabX + 3, y + 41);
					}
				}

				tabX += 40;
			} else {
				VarpCache.values[i + 1000] = 1;
				icon.icon = Client.sprites[206];
				icon.hidden = true;

				// remember the first empty tab
				if (newtab == false) {
					newtab = true;
					emptyId = i;
				}
			}
		}

		// Tab 10 is handled separately through its own varp and button widget.
		if (VarpCache.values[1010] != 1) {
			final Widget b = Widget.widgets[50110];
			b.icon = Client.sprites[10 == selectedTab ? 123 : 124];

			Client.sprites[126].draw(x + 438, y + 39);
		}

		// Only the first empty tab is revealed, as a Create Tab slot drawn after the last shown
		// tab.
		if (newtab != false) {
			VarpCache.values[emptyId + 1000] = 0;
			Widget.widgets[50070 + (emptyId << 2)].menuOptions = new String[] { "Create Tab", null, null, null, null };
			Widget.widgets[50070 + (emptyId << 2)].hidden = false;
			Client.sprites[210].draw(tabX, y + 40);
		}

		final Widget container = Widget.widgets[5385];

		for (int i = 0; i < container.childIds.length; i++) {
			container.childSpacing[i] = 40;
			container.childOffsets[i] = 0;
			Widget.widgets[container.childIds[i]].hidden = true;
		}

		container.scrollHeight = 500;

		if (selectedTab != 0) {
			final Widget w = Widget.widgets[50300 + selectedTab];
			w.hidden = false;
			// A single tab needs 42 px per filled row plus 30, but never less than 207; e.g. 3
			// rows give 156, raised to 207.
			int height = 42 * countFilledRows(w) + 30;

			if (height < 207) {
				height = 207;
			}

			container.scrollHeight = height;
		} else {
			int nextOffset = 0;
			int sum = 0;

			for (int i = 0; i < TAB_IDS.length; i++) {
				final Widget w = Widget.widgets[TAB_IDS[i]];
				w.hidden = false;
				int offset = nextOffset;
				int rows = countFilledRows(w);
				int height = 0;

				// In the all-tabs view, several rows take (rows+1)*42 px, one row 70 px and an
				// empty tab 40 px, each tab stacked under the one before.
				if (rows > 1) {
					height = (rows + 1) * 42;
				} else if (rows == 1) {
					height = 70;
				} else {
					height = 40;
				}

				nextOffset = offset + height;
				container.childOffsets[i] = offset;
				sum += rows;
			}

			container.scrollHeight += sum * 52;
		}
	}

	/**
	 * Counts 10-slot rows holding at least one item; a last row cut short by the end of the array
	 * counts when it holds one.
	 */
	private static int countFilledRows(Widget w) {
		int filled = 0;

		for (int j = 0; j < w.getItemIds().length; j += 10) {
			boolean blank = true;

			for (int z = 0; z < 10; z++) {
				if (j + z >= w.getItemIds().length) {
					return filled;
				}

				if (w.getItemIds()[j + z] > 0) {
					blank = false;
					break;
				}
			}

			if (blank == false) {
				filled += 1;
			}
		}

		return filled;
	}

	public static boolean isTabId(int id) {
		for (final int tab : TAB_IDS) {
			if (tab == id) {
				return true;
			}
		}

		// 50310 is also accepted as a tab id, though it is not in TAB_IDS.
		return id == 50310;
	}

	/**
	 * The type of numbering system to use for item tabs.
	 */
	public enum LabelStyle {
		/** Use the icon of the first item in the tab */
		FIRST_ITEM_IN_TAB,

		/** Use a digit sprite */
		DIGIT,

		/** Use a Roman numeral sprite */
		ROMAN_NUMERAL,
	}

	/**
	 * Sets the filter string of containers.
	 * Triggers a refresh, if the filter changed.
	 * @param newFilter The new filter string.
	 */
	public static void setFilter(String newFilter) {
		// ignore filter changes that do not actually change the filter
		if (newFilter.equalsIgnoreCase(filter)) {
			// The comparison ignores case, so a change of case alone triggers no refresh.
			return;
		}

		filter = newFilter;

		// Refreshes 50300 to 50310, one more widget than TAB_IDS holds.
		for (int index = 50300; index <= 50310; index++) {
			Widget.widgets[index].refresh();
		}
	}
}
