package app.curve;

/**
 * Float tolerances of the curve solver: ABSOLUTE for values near zero, RELATIVE as a share of a
 * magnitude.
 */
final class Tolerance
{
    /**
     * A value this close to zero is taken as zero.
     */
    static final float ABSOLUTE = 1.0E-6f;
    /**
     * A share of the magnitude compared: for a magnitude of 1000 it allows a difference of 0.01.
     */
    static final float RELATIVE = 1.0E-5f;
}
