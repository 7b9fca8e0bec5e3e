package app.cache;

/**
 * Determines how access is tracked for eviction purposes
 **/
final public class TrackingMode {

    /**
     * Use a timestamp
     **/
    public static final TrackingMode ZERO = new TrackingMode(0);

    static {
        // The second mode is built but never stored, so only ZERO can be passed in.
        new TrackingMode(1);
    }

    final int value;

    private TrackingMode(int i) {
        value = i;
    }
}
