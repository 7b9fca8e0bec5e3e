/*
 * Draws a progress bar: a coloured strip up to 205 by 20 pixels fills in proportion to a
 * percentage given in tenths of a percent. A name sits on the left, the value on the right and the
 * percentage in the centre, each over a black shadow. setValues redoes all of this after
 * construction.
 */
package app.ui.widgets;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class StatBar extends JPanel
{
	private static final Color BACKGROUND_COLOR = new Color(0x3d3831);
	private static final Font LABEL_FONT = new Font("Arial", Font.PLAIN, 11);

	private JLabel fillBar = new JLabel();
	private JLabel percentLabel;
	private JLabel nameLabel;
	private JLabel valueLabel;
	private JLabel percentShadow;
	private JLabel nameShadow;
	private JLabel valueShadow;
	private final int barWidth = 205;
	private final int barHeight = 20;

	public StatBar(int _unused1, int _unused2, Color fillColor, int percentage, String label, String value)
	{
		setBackground(BACKGROUND_COLOR);
		setLayout(null);

		// A single digit gets a leading zero, so 5 shows as "0.5%", 537 as "53.7%" and 1000 as
		// "100.0%".
		String percentText = String.valueOf(percentage);
		if (percentText.length() <= 1)
		{
			percentText = "0" + percentText;
		}
		percentText = percentText.substring(0, percentText.length() - 1) + "."
			+ percentText.substring(percentText.length() - 1, percentText.length()) + "%";

		percentLabel = new JLabel(percentText, SwingConstants.CENTER);
		percentLabel.setFont(LABEL_FONT);
		percentLabel.setForeground(Color.WHITE);
		percentLabel.setBounds(0, 0, barWidth, barHeight);

		// Swing paints children with a lower index on top, so adding each label before its shadow
		// keeps the white text above its black copy.
		percentShadow = new ShadowLabel(percentLabel);

		add(percentLabel);
		add(percentShadow);

		nameLabel = new JLabel(label, SwingConstants.LEFT);
		nameLabel.setFont(LABEL_FONT);
		nameLabel.setForeground(Color.WHITE);
		nameLabel.setBounds(5, 0, barWidth, barHeight);

		nameShadow = new ShadowLabel(nameLabel);

		add(nameLabel);
		add(nameShadow);

		valueLabel = new JLabel(value, SwingConstants.RIGHT);
		valueLabel.setFont(LABEL_FONT);
		valueLabel.setForeground(Color.WHITE);
		valueLabel.setBounds(0, 0, barWidth - 5, barHeight);

		valueShadow = new ShadowLabel(valueLabel);

		add(valueLabel);
		add(valueShadow);

		// Multiplying before dividing keeps precision: 537 gives 537 * 205 / 1000 = 110 pixels
		// after truncation, and 1000 fills all 205.
		int filledWidth = percentage * barWidth / 1000;
		fillBar.setBounds(0, 0, filledWidth, barHeight);
		fillBar.setBackground(fillColor);
		fillBar.setOpaque(true);
		// The strip is added last, so it has the highest index and is painted beneath all the
		// text.
		add(fillBar);
	}

	/**
	 * ShadowLabel copies the text only once, so each label and its shadow are written together
	 * here.
	 */
	public final void setValues(int percentage, String label, String value)
	{
		String percentText = String.valueOf(percentage);
		if (percentText.length() <= 1)
		{
			percentText = "0" + percentText;
		}
		percentText = percentText.substring(0, percentText.length() - 1) + "."
			+ percentText.substring(percentText.length() - 1, percentText.length()) + "%";

		percentLabel.setText(percentText);
		percentShadow.setText(percentText);

		int filledWidth = percentage * barWidth / 1000;
		fillBar.setBounds(0, 0, filledWidth, barHeight);

		nameLabel.setText(label);
		nameShadow.setText(label);
		valueLabel.setText(value);
		valueShadow.setText(value);
	}
}
