/*
 * Display suffixes for config values; some carry a leading space, such as " mins", while others
 * such as "ms" attach directly.
 */
package net.runelite.client.plugins.config;

public enum Units 
{
	MILLISECONDS("ms"),
	MINUTES(" mins"),
	PERCENT("%"),
	PIXELS("px"),
	SECONDS("s"),
	TICKS(" ticks"),
	TILES(" tiles");

	private final String type;

	Units(String type) 
	{
		this.type = type;
	}

	public final String getType() 
	{
		return type;
	}
}
