/*
 * Builds 22 tabs from consecutive sprites starting at 361 and each call lays the visible ones out
 * in a row at y 12, 62 pixels apart. Tabs whose countdown has run out are skipped. initTabs must
 * run first, since the array starts empty.
 */
package app.ui;

import app.Client;

public final class TabBar {
	public static final TopTab[] tabs = new TopTab[22];
	public static boolean tabsOpen = false;

	public static void initTabs() {
		for (int index = 0; index < tabs.length; index++) {
			tabs[index] = new TopTab(index, Client.sprites[(361 + index)]);
		}
	}

	public static void layoutTabs() {
		int tabs = 0;
		for (TopTab tab : TabBar.tabs) {
			if (isTabVisible(tab)) {
				tabs++;
			}
		}

		boolean altLayout = Client.instance.layoutId == 23300;
		boolean compact = Client.isCompactLayout();
		int x;
		if (!Client.instance.isResizable()) {
			// In fixed mode a 765-wide canvas with 5 visible tabs starts at (int)(765 / 3.1) - 150
			// + 4 = 100.
			x = (int) ((double) Client.canvasWidth / 3.1) - tabs * 30 + 4;
		} else {
			x = Client.canvasWidth / 2 - tabs * 30;
		}

		if (altLayout) {
			x -= tabs * 10;
		} else {
			if (compact && x < 130) {
				x = 130;
			}
		}

		if (x < 5) {
			x = 5;
		}

		TopTab hovered = null;
		for (TopTab tab : TabBar.tabs) {
			if (isTabVisible(tab)) {
				if (tab.countdown().isStarted()) {
					tab.updateSecondsLeft();
				}

				tab.draw(x, 12);
				if (Client.isMouseOver(x, 12, Client.sprites[359])) {
					hovered = tab;
				}

				x += 62;
				int limit = !Client.instance.isResizable() ? 300 : Client.canvasWidth - 203;
				// Drawing stops once x passes the limit; outside the alternate layout the limit is
				// 160 pixels further right.
				if (x > (altLayout ? limit : limit + 160)) {
					break;
				}
			}
		}

		// Only the last hovered tab, in drawing order, is highlighted.
		tabsOpen = hovered != null;
		if (tabsOpen) {
			hovered.highlight();
		}
	}

	private static boolean isTabVisible(TopTab tab) {
		// A tab is hidden only once its countdown has started and has no seconds left.
		if (tab.countdown().isStarted() && tab.secondsLeft() <= 0) {
			return false;
		}
		return true;
	}
}
