package app.ui.widgets;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A DocumentListener with one method for every kind of change, so it can be written as a lambda.
 */
@FunctionalInterface
public interface DocumentChangeListener extends DocumentListener
{
	/**
	 * Called for every insert, removal and attribute change of the document.
	 */
	void documentChanged(DocumentEvent e);

	/**
	 * All three callbacks go to documentChanged. A lambda that must tell the kinds apart can read
	 * e.getType().
	 */
	@Override
	default void insertUpdate(DocumentEvent e)
	{
		documentChanged(e);
	}

	@Override
	default void removeUpdate(DocumentEvent e)
	{
		documentChanged(e);
	}

	@Override
	default void changedUpdate(DocumentEvent e)
	{
		documentChanged(e);
	}
}
