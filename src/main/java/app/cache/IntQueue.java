package app.cache;

/**
 * A queue of ints in the order they were added; it grows when full.
 */
public final class IntQueue {

    private int[] values;
    private int size;

    public IntQueue(int capacity) {
        // At least one slot, because doubling a zero-length array would never grow it.
        values = new int[Math.max(capacity, 1)];
    }

    public void add(int value) {
        if (size == values.length) {
            values = java.util.Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }
}
