/*
 * Gives each formatted text field its own UnitsFormatter for the given units. The formatter is
 * created on first request and cached in a map, so later requests for the same field return the
 * same instance.
 */
package app.ui.widgets;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFormattedTextField;

import net.runelite.client.plugins.config.Units;

final class UnitsFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
{
	private final Units units;
	private final Map<JFormattedTextField, JFormattedTextField.AbstractFormatter> formatters = new HashMap<>();

	public UnitsFormatterFactory(Units units)
	{
		this.units = units;
	}

	@Override
	public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField field)
	{
		return formatters.computeIfAbsent(field, k -> new UnitsFormatter(units));
	}
}
