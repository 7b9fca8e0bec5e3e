/*
 * Builds the top-level window around a game canvas. It sizes the window so the area inside its
 * borders is the requested width and height, centres it on screen, and uses no layout manager.
 * Frame updates go to the canvas.
 */
package client.window;

import app.Config;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

import javax.swing.JFrame;

public final class GameFrame extends JFrame implements AWTEventListener {

	private final GameCanvas canvas;
	
	private Toolkit toolkit = Toolkit.getDefaultToolkit();
	private Dimension screenSize = toolkit.getScreenSize();
	private Insets insets;

	public GameFrame(final GameCanvas canvas, final int width, final int height, boolean resizable) {
		double x = screenSize.getWidth(), y = screenSize.getHeight();
		this.canvas = canvas;
		setTitle(Config.title + " - The #1 RSPS Community");
		setResizable(true);
		setVisible(true);
		// Insets are read only after setVisible, because border sizes are generally known only
		// once the frame is shown. For example, 765x503 content with 8-pixel side borders and a
		// 31-pixel title bar gives a 781x542 window.
		insets = getInsets();
		setMinimumSize(new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom));
		setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
		setLocationRelativeTo(null);
		setLayout(null);
		setBackground(Color.BLACK);

		requestFocus();
		toFront();
	}

	@Override
	public final void eventDispatched(AWTEvent event) {

	}

	@Override
	public final Graphics getGraphics() {
		final Graphics g = super.getGraphics();
		final Insets insets = null;
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.translate(insets != null ? insets.left : 0, insets != null ? insets.top : 0);
		return g;
	}

	@Override
	public final void update(final Graphics g) {
		canvas.update(g);
	}
}
