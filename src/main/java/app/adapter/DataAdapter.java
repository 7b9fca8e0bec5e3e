package app.adapter;

import app.collections.node.Linkable;

/**
 * Adds nothing to Linkable; it exists only as a subtype.
 */
public class DataAdapter extends Linkable {

}
