package app.base;

/**
 * A main component used in the GUI that functions as an individual display
 * unit.
 */
public abstract class ComponentBase {

}
