/*
 * Converts between spinner integers and text that carries the unit suffix from units.getType().
 * The suffix is appended for display and, when present, stripped before parsing.
 */
package app.ui.widgets;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

import net.runelite.client.plugins.config.Units;

final class UnitsFormatter extends JFormattedTextField.AbstractFormatter
{
	private final String unitSuffix;

	UnitsFormatter(Units units)
	{
		this.unitSuffix = units.getType();
	}

	@Override
	public Object stringToValue(String text) throws ParseException
	{
		String numericText = text;
		// With the suffix "px", both "250px" and "250" parse to 250, while "2.5px" throws
		// ParseException.
		if (numericText.endsWith(unitSuffix))
		{
			numericText = numericText.substring(0, numericText.length() - unitSuffix.length());
		}

		try
		{
			return Integer.valueOf(numericText);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException(numericText + " is not an integer.", 0);
		}
	}

	@Override
	public String valueToString(Object value)
	{
		return value + unitSuffix;
	}
}
