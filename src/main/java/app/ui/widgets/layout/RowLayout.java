package app.ui.widgets.layout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

import app.ui.widgets.PanelColors;

/**
 * The dark scroll pane of the side panels: the view scrolls vertically only, under a thin
 * scroll bar without arrow buttons.
 */
public class RowLayout extends JScrollPane
{
	// Width of the vertical scroll bar.
	private static final int BAR_WIDTH = 7;

	public RowLayout(Component view)
	{
		// The pane never shows a horizontal bar, so the view scrolls only up and down.
		super(view, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
		setBackground(PanelColors.CHARCOAL);
		// The viewport is painted too, since it shows wherever the view does not cover it.
		getViewport().setBackground(PanelColors.CHARCOAL);

		JScrollBar bar = getVerticalScrollBar();
		bar.setUI(new DarkScrollBarUi());
		// The height 0 is only a preferred size. The pane's layout stretches the bar to its own
		// height.
		bar.setPreferredSize(new Dimension(BAR_WIDTH, 0));
		bar.setBackground(PanelColors.CHARCOAL);
	}

	/**
	 * Paints a flat track in the panel colour and a lighter flat thumb, with no arrow buttons.
	 */
	private static final class DarkScrollBarUi extends BasicScrollBarUI
	{
		private static final Color THUMB = new Color(0x4d4d4d);

		@Override
		protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
		{
			g.setColor(PanelColors.CHARCOAL);
			g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
		}

		@Override
		protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
		{
			// Nothing is drawn for an empty thumb or a disabled bar.
			if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
			{
				return;
			}
			// The thumb turns a lighter grey while it is dragged.
			g.setColor(isDragging ? Color.GRAY : THUMB);
			// The thumb is inset 1 pixel on each side, so a 7-wide bar has a 5-wide thumb.
			g.fillRect(thumbBounds.x + 1, thumbBounds.y, thumbBounds.width - 2, thumbBounds.height);
		}

		@Override
		protected JButton createDecreaseButton(int orientation)
		{
			return noButton();
		}

		@Override
		protected JButton createIncreaseButton(int orientation)
		{
			return noButton();
		}

		private static JButton noButton()
		{
			// A zero-size button rather than none, so the track takes the whole length of the bar.
			JButton button = new JButton();
			Dimension none = new Dimension(0, 0);
			button.setPreferredSize(none);
			button.setMinimumSize(none);
			button.setMaximumSize(none);
			return button;
		}
	}
}
