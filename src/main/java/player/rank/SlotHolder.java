/*
 * Pairs a fixed capacity value with an IntQueue created at the given queue size; push adds to that
 * queue, while capacity is only stored and returned.
 */
package player.rank;

import app.cache.IntQueue;

public final class SlotHolder {

    private final int capacity;
    private final IntQueue queue;

    public SlotHolder(int queueCapacity, int capacity) {
        this.queue = new IntQueue(queueCapacity);
        this.capacity = capacity;
    }

    public final int getCapacity() {
        return capacity;
    }

    public final void push(int value) {
        queue.add(value);
    }

    public final IntQueue getQueue() {
        return queue;
    }

}
