package client.window.input;

import app.ui.keys.InputListener;

/**
 * One keyboard or focus event queued by InputHandler on the AWT thread and handed to the
 * listeners when the game cycle flushes the queue.
 */
public final class QueuedEvent {

	/**
	 * A key went down; the value is its key code.
	 */
	public static final int KEY_PRESSED = 1;

	/**
	 * A key went up; the value is its key code.
	 */
	public static final int KEY_RELEASED = 2;

	/**
	 * A character was typed; the value is the character.
	 */
	public static final int KEY_TYPED = 3;

	/**
	 * The component gained (value 1) or lost (value 0) the focus.
	 */
	public static final int FOCUS = 4;

	/**
	 * One of the four kinds above.
	 */
	public final int type;

	/**
	 * The key code, the character or the focus flag, depending on the type.
	 */
	public final int value;

	/**
	 * type is not checked; a value outside the four kinds goes to the default branch of dispatch
	 * and is consumed by no listener.
	 */
	public QueuedEvent(final int type, final int value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Hands this event to a listener: a press to isKeyDown, a release to isKeyPressed and a typed
	 * character to isCharDown. The listener has no focus method, so focus events are consumed by
	 * none; a lost focus reaches it as the releases queued before it.
	 * 
	 * @param listener
	 *            The listener, or null for an empty slot.
	 * @return true if the listener consumed the event, so that later listeners do not get it.
	 */
	public boolean dispatch(final InputListener listener) {
		// An empty slot consumes nothing, so the event goes on to the next listener.
		if (listener == null) {
			return false;
		}
		switch (type) {
			case KEY_PRESSED:
				return listener.isKeyDown(value);
			case KEY_RELEASED:
				return listener.isKeyPressed(value);
			case KEY_TYPED:
				// The value is narrowed to char, keeping its low 16 bits.
				return listener.isCharDown((char) value);
			default:
				// FOCUS and unknown types return false, so every listener in turn is offered them
				// and none consumes them.
				return false;
		}
	}
}
