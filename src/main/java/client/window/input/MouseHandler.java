package client.window.input;

import app.Client;
import app.cache.ClickHandler;
import app.playerpanel.Scheduler;
import app.hd.ui.StretchSettings;
import app.network.ConnectionManager;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

import net.runelite.api.Point;

/**
 * Mouse listener that keeps the latest positions and button state in static fields, converting
 * them to game coordinates while the game is drawn stretched.
 */
public final class MouseHandler implements FocusListener, MouseListener, MouseMotionListener {

	public static MouseHandler instance = new MouseHandler();

	private int depth;

	/**
	 * The button of the latest press (1 left, 2 right) until it is released or the pointer leaves.
	 */
	public static volatile int pressed = 0;

	/**
	 * The button held down (1 left, 2 right) until it is released or the focus is lost.
	 */
	public static volatile int held = 0;
	public static volatile long lastExitTime = -1L;
	
	public static int mouseX = -1;
	public static int mouseY = -1;
	/**
	 * Set to 0 by every press and movement; the game cycle counts it up in between.
	 */
	public static volatile int idleTicks = 0;
	public static volatile long pressTime = 0;
	public static volatile int pressX = 0;
	public static volatile int pressY = 0;
	public int button;

	public int pressedButton;

	/**
	 * Middle-button camera drag: whether one is going on, and the last position it was at.
	 */
	static boolean dragging;
	static int dragX;
	static int dragY;
	
	@Override
	public final void focusGained(final FocusEvent e) {

	}

	@Override
	public final void focusLost(final FocusEvent e) {
		if (instance != null) {
			held = 0;
		}
	}
	
	@Override
	public final void mouseClicked(final MouseEvent e) {
		if (!e.isConsumed()) {
			if (e.isPopupTrigger()) {
				e.consume();
			}
		}
	}

	@Override
	public final void mousePressed(final MouseEvent e) {

		if (instance != null) {

			// Called before the early returns, so it runs even when the press is otherwise
			// ignored.
			Scheduler.tick();
			if (Client.altDown && Client.instance.isBusy()) {
				return;
			}
			
			if (Client.instance.inputBlocked) {
				return;
			}
			if (!e.isConsumed()) {
				depth++;
				try {

					int x = e.getX();
					int y = e.getY();
					if (Client.isStretched()) {
						Point p = StretchSettings.toGamePoint(x, y);
						x = p.getX();
						y = p.getY();
					}
					pressed = 0;
					idleTicks = 0;
					pressX = x;
					pressY = y;
					pressTime = ConnectionManager.currentTimeMillisMonotonic();

					// Middle button starts a camera drag
					if (SwingUtilities.isMiddleMouseButton(e)) {

						dragging = true;
						dragX = x;
						dragY = y;

						return;
					}
					
					if(SwingUtilities.isRightMouseButton(e)) {
						pressedButton = 2;
						button = 2;
						pressed = 2;
						held = 2;
					} else if(SwingUtilities.isLeftMouseButton(e)) {
						pressedButton = 1;
						button = 1;
						pressed = 1;
						held = 1;
					}
					// Every button but the middle one is a click, with the button pressed.
					ClickHandler.handleClick(pressX, pressY, button);
					
					
					if (e.isPopupTrigger()) {
						e.consume();
					}
				} finally {
					depth--;
				}

			}
		}
	}

	@Override
	public final void mouseReleased(final MouseEvent e) {

		if (instance != null) {
			// Cleared before the consumed check, so a consumed release still resets press state.
			pressed = 0;
			held = 0;

			if (!e.isConsumed()) {
				depth++;
				try {

					dragging = false;
					button = 0;
					if (e.isPopupTrigger()) {
						e.consume();
					}
				} finally {
					depth--;
				}

			}
		}
	}

	@Override
	public final void mouseEntered(final MouseEvent e) {
		if (!e.isConsumed()) {
			depth++;
			try {
				mouseMoved(e);
			} finally {
				depth--;
			}

		}
	}

	@Override
	public final void mouseExited(final MouseEvent e) {

		if (instance != null) {
			if (!e.isConsumed()) {
				depth++;
				try {
					pressed = 0;
					// -1 marks the pointer as outside the component.
					mouseX = -1;
					mouseY = -1;
					lastExitTime = e.getWhen();
				} finally {
					depth--;
				}
			}
		}
	}
	@Override
	public final void mouseDragged(final MouseEvent e) {

		if (!e.isConsumed()) {
			depth++;
			try {

				int x = e.getX();
				int y = e.getY();
				if (Client.isStretched()) {
					Point z = StretchSettings.toGamePoint(x, y);
					x = z.getX();
					y = z.getY();
				}
				if (dragging) {
					final int dx = dragX - x;
					final int dy = dragY - y;
					Client client = Client.instance;
					// Horizontal movement is scaled by 3 and vertical by 2, with the sign of dy
					// inverted; moving 10 pixels right and 5 down changes cameraDragX by -30 and
					// cameraDragY by +10.
					client.cameraDragX += dx * 3;
					client.cameraDragY += -dy << 1;
					// The anchor moves with each event so that every delta is relative to the
					// previous position.
					dragX = x;
					dragY = y;
				}

				mouseX = x;
				mouseY = y;
				idleTicks = 0;

			} finally {
				depth--;
			}

		}
	}

	@Override
	public final void mouseMoved(final MouseEvent e) {

		if (!e.isConsumed()) {
			depth++;
			try {

				int x = e.getX();
				int y = e.getY();
				if (Client.isStretched()) {
					Point p = StretchSettings.toGamePoint(x, y);
					x = p.getX();
					y = p.getY();
				}

				mouseX = x;
				mouseY = y;
				idleTicks = 0;

			} finally {
				depth--;
			}

		}
	}

}
