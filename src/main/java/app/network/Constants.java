package app.network;

/**
 * Holds a single shared instance whose value is always 3.
 */
public final class Constants {

    /**
     * The constructor argument has no effect, so INSTANCE.value is 3 whatever is passed here.
     */
    public static final Constants INSTANCE = new Constants(3);

    public final int value;

    /**
     * The argument is ignored; the value is always 3.
     */
    private Constants(int values) {
        this.value = 3;
    }
}
