package app.ui;

import app.Client;
import app.render.ImageFactory;
import app.render2.SoftCanvas;

/**
 * One tab of the row along the top of the game screen (app.ui.TabBar): an icon on the tab frame
 * sprite 359. A tab may run on a countdown; such a tab shows a bar of the time left under its icon
 * and is hidden once the time has run out.
 */
public final class TopTab {

	/** Its place in the row, 0 to 21. */
	public final int index;
	private final ImageFactory icon;
	private final Countdown countdown = new Countdown();
	/** Whole seconds left at the last update, rounded up. */
	private int secondsLeft;
	/** Where the tab was last drawn, for the hover highlight; off the screen until it is drawn. */
	private int drawnX = -10000;
	private int drawnY = -10000;

	public TopTab(int index, ImageFactory icon) {
		this.index = index;
		this.icon = icon;
	}

	/**
	 * The tab's countdown.
	 */
	public Countdown countdown() {
		return countdown;
	}

	/**
	 * Seconds left on the countdown as of the last update; 0 once it has run out.
	 */
	public int secondsLeft() {
		return secondsLeft;
	}

	/**
	 * Updates the seconds left from the clock.
	 */
	public void updateSecondsLeft() {
		long left = countdown.endsAt - System.currentTimeMillis();
		// Rounds up. 1500 ms left gives 2 and 1 ms gives 1, so 0 means the end time has been
		// reached.
		secondsLeft = left <= 0 ? 0 : (int) ((left + 999) / 1000);
	}

	/**
	 * Draws the tab with its frame's top-left at (x, y): the frame, the icon centred on it and,
	 * for a countdown, a bar along the frame's bottom as wide as the share of time left.
	 */
	public void draw(int x, int y) {
		drawnX = x;
		drawnY = y;
		ImageFactory frame = Client.sprites[359];
		frame.draw(x, y);
		if (icon != null) {
			icon.draw(x + (frame.width - icon.width) / 2, y + (frame.height - icon.height) / 2);
		}
		// The seconds > 0 check keeps the division below from dividing by zero.
		if (countdown.isStarted() && countdown.seconds > 0) {
			int full = frame.width - 4;
			// For example, with a frame 34 wide (full 30), a 60 s countdown and 15 s left, the bar
			// is 30 * 15 / 60 = 7 wide.
			int shown = Math.min(full, full * secondsLeft / countdown.seconds);
			// The dark track is drawn first, then the orange share over it.
			SoftCanvas.fillRect(x + 2, y + frame.height - 4, full, 2, 0x400000);
			SoftCanvas.fillRect(x + 2, y + frame.height - 4, shown, 2, 0xff981f);
		}
	}

	/**
	 * Whether a canvas point is on the tab's frame where it was last drawn.
	 */
	public boolean contains(int x, int y) {
		ImageFactory frame = Client.sprites[359];
		return x >= drawnX && y >= drawnY && x < drawnX + frame.width && y < drawnY + frame.height;
	}

	/**
	 * Marks the tab under the mouse: its frame, where it was last drawn, is lightened.
	 */
	public void highlight() {
		ImageFactory frame = Client.sprites[359];
		SoftCanvas.blendRect(drawnX, drawnY, frame.width, frame.height, 0xffffff, 48);
	}

	/**
	 * A tab's countdown; a tab without one is always shown.
	 */
	public final class Countdown {

		/** The wall-clock time it runs out, in milliseconds; 0 when not started. */
		private long endsAt;
		/** The length it was started with. */
		private int seconds;

		/**
		 * Whether the tab runs on this countdown.
		 */
		public boolean isStarted() {
			return endsAt != 0;
		}

		/**
		 * Starts the countdown at the given number of seconds from now; the tab shows until they
		 * have passed.
		 */
		public void start(int seconds) {
			this.seconds = seconds;
			// The 1000L keeps the product in long.
			endsAt = System.currentTimeMillis() + seconds * 1000L;
			// Writes the enclosing tab's field, so the bar shows full before the next update.
			secondsLeft = seconds;
		}
	}
}
