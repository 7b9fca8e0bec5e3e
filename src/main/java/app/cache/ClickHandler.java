package app.cache;

/**
 * Keeps the left and right clicks made in the game, in game coordinates, for the game cycle to act
 * on. A click is counted when its button goes down.
 */
public final class ClickHandler {

	/**
	 * The position of the latest click, or -1 before the first one, and its button: 1 left, 2 right.
	 */
	public static volatile int clickX = -1;
	public static volatile int clickY = -1;
	public static volatile int clickButton;

	/**
	 * The number of clicks so far; a cycle that sees it change knows a new click came.
	 */
	public static volatile int clickCount = 0;

	/**
	 * All state is static; the class is never instantiated.
	 */
	private ClickHandler() {
	}

	/**
	 * Called by the mouse handler on the AWT thread for each left or right press.
	 *
	 * @param x
	 *            The x position in game coordinates.
	 * @param y
	 *            The y position in game coordinates.
	 * @param button
	 *            1 for the left button, 2 for the right.
	 */
	public static void handleClick(final int x, final int y, final int button) {
		clickX = x;
		clickY = y;
		clickButton = button;
		// The count is written last, so a cycle that reads clickCount and then the fields sees at
		// least this click's position and button.
		clickCount++;
	}
}
