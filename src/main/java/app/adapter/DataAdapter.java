package app.adapter;

import com.google.a.b.ag;

/**
 * Adds nothing to ag; it exists only as a subtype.
 */
public class DataAdapter extends ag {

}
