/*
 * Wraps another component as an AWT canvas and forwards update and paint to it. In stretched mode
 * it pins its size and position to the client's canvas size, centred at the top. drawProgress
 * paints the loading screen directly onto the canvas.
 */
package client.window;

import app.Client;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusListener;

public final class GameCanvas extends Canvas {

	private Component wrapped;
	private static boolean unfocused;
	public static boolean needsClear;

	public GameCanvas(Component wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public final void update(Graphics g) {
		wrapped.update(g);
	}

	@Override
	public final void paint(Graphics g) {
		wrapped.paint(g);
	}

	@Override
	public final void removeFocusListener(FocusListener l) {
		super.removeFocusListener(l);
		// Static, so one removal made while lacking focus blocks requestFocus on every instance
		// until a later removal happens while focused.
		unfocused = !hasFocus();
	}

	@Override
	public final void requestFocus() {
		if (!unfocused) {
			requestFocusInWindow();
		}
	}

	@Override
	public final void setSize(int w, int h) {
		if (Client.isStretched()) {
			final Dimension d = Client.instance.getCanvasSize();
			super.setSize(d.width, d.height);
		} else {
			super.setSize(w, h);
		}
	}

	@Override
	public final void setLocation(int x, int y) {
		if (Client.isStretched()) {
			// Centres horizontally: a parent 1000 wide with a canvas 765 wide gives x = 117, and y
			// is pinned to 0.
			super.setLocation((getParent().getWidth()
					- Client.instance.getCanvasSize().width) / 2, 0);
		} else {
			super.setLocation(x, y);
		}
	}

	/**
	 * Draws the loading bar (progress 0-100, three pixels per step) and the status message.
	 */
	public final void drawProgress(int progress, String message) {
		final Graphics g = this.getGraphics();
		final Font f = new Font("Helvetica", Font.BOLD, 13);
		final FontMetrics fm = getFontMetrics(f);
		if (needsClear) {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
			needsClear = false;
		}
		final Color col = new Color(37, 81, 164);
		final Color black = Color.black;
		int yoff = 0;
		// On a canvas 503 pixels high, the bar's top is at 233 and the text baseline at 255, or at
		// 225 for the "Checking versions" message.
		int y = getHeight() / 2 - 18;

		if (message.equals("Checking versions")) {
			yoff -= 30;
		}

		// The 304-wide frame surrounds a 300-wide bar, so progress 100 fills it. At 40, the first
		// 120 pixels are blue and the other 180 are painted black, erasing a longer earlier bar.
		// At zero only the text is drawn.
		if (progress > 0) {
			g.setColor(col);
			g.drawRect(getWidth() / 2 - 152, y, 304, 34);
			g.fillRect(getWidth() / 2 - 150, y + 2, 3 * progress, 30);
			g.setColor(black);
			g.fillRect(getWidth() / 2 - 150 + 3 * progress, y + 2, 300
					- 3 * progress, 30);
		}
		g.setFont(f);
		g.setColor(Color.white);
		g.drawString(message, (getWidth() - fm.stringWidth(message)) / 2, y
				+ 22 + yoff);
	}

}
