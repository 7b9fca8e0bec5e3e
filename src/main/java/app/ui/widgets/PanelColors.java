package app.ui.widgets;

import java.awt.Color;

// Shared colours of the settings panels.
public final class PanelColors
{
	/**
	 * Palette shared by the settings panels; each value is an RGB hex literal with full opacity.
	 */
	public static final Color CHARCOAL = new Color(0x222222);
	public static final Color ACCENT_BLUE = new Color(0x1494cc);

	public static final Color DARK_GRAY = new Color(0x282828);
	public static final Color DARKEST_GRAY = new Color(0x1e1e1e);

	public static final Color MID_GRAY_TEXT = new Color(0xa5a5a5);
	public static final Color SUCCESS_GREEN = new Color(0x37f046);

	/**
	 * Builds three colours and keeps none of them, so it only runs once when the class loads.
	 */
	static
	{
		// further palette entries that are built but never kept
		new Color(77, 77, 77);
		new Color(230, 30, 30);
		new Color(230, 150, 30);
	}
}
