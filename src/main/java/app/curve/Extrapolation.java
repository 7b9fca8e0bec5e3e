/*
 * Defines five extrapolation modes as shared constants, each carrying an integer code returned by
 * value(). fromValue passes the five constants and a code to Browser.find and falls back to
 * CONSTANT whenever that returns null, so it never returns null.
 */
package app.curve;

import app.cache.Browser;
import app.cache.Valued;

public final class Extrapolation implements Valued {

    public static final Extrapolation CONSTANT =
            new Extrapolation(0, 0);
    public static final Extrapolation LINEAR =
            new Extrapolation(1, 1);
    public static final Extrapolation MIRROR =
            new Extrapolation(4, 4);
    public static final Extrapolation CYCLIC_OFFSET =
            new Extrapolation(3, 3);
    public static final Extrapolation CYCLIC =
            new Extrapolation(2, 2);
    private int value;


    private Extrapolation(int index, int value)
    {
        // Only the code is kept; the index argument is not stored.
        this.value = value;
    }

    public static Extrapolation fromValue(int val)
    {
        Extrapolation extra =
                (Extrapolation) Browser.find(new Extrapolation[]{CONSTANT, LINEAR, CYCLIC, CYCLIC_OFFSET,
                        MIRROR}, val);
        if (null == extra) extra = CONSTANT;
        return extra;
    }

    @Override
    public final int value()
    {
        return value;
    }

}
