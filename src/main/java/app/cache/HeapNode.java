package app.cache;

/**
 * One slot of an IndexedHeap: the item and its current position in the heap array.
 */
final class HeapNode {

    Object value;

    /**
     * Kept in step with the node's slot, so the heap can find the node without searching its
     * array.
     */
    int index;

    HeapNode(Object value, int index) {
        this.value = value;
        this.index = index;
    }
}
