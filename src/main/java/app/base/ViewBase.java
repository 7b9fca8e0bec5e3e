package app.base;

/**
 * Standard base of a view.
 */
public abstract class ViewBase
		extends ComponentBase {

}
