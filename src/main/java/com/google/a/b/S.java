package com.google.a.b;

/**
 * Keeps the presses of the left, right and other side buttons made in the game (the middle button
 * drags the camera and is not one of them), in game coordinates, for the game cycle to act on.
 */
public final class S {

	/**
	 * The position of the latest press, or -1 before the first one.
	 */
	public static volatile int lastX = -1;
	public static volatile int lastY = -1;

	/**
	 * The number of presses so far; a cycle that sees it change knows a new press came.
	 */
	public static volatile int count = 0;

	private S() {
	}

	/**
	 * Called by the mouse handler on the AWT thread for each press other than the middle button.
	 *
	 * @param x
	 *            The x position in game coordinates.
	 * @param y
	 *            The y position in game coordinates.
	 */
	public static void a(final int x, final int y) {
		lastX = x;
		lastY = y;
		count++;
	}
}
