/*
 * Copies the text, alignment, font and bounds of a label into a black label shifted one pixel
 * right and down, for use as its drop shadow.
 */
package app.ui.widgets;

import java.awt.Color;

import javax.swing.JLabel;

public final class ShadowLabel extends JLabel
{
	public ShadowLabel(JLabel source)
	{
		setText(source.getText());
		setHorizontalAlignment(source.getHorizontalAlignment());
		setVerticalAlignment(source.getVerticalAlignment());
		setFont(source.getFont());
		setForeground(Color.BLACK);
		setBounds(source.getX() + 1, source.getY() + 1, source.getWidth(), source.getHeight());
	}
}
