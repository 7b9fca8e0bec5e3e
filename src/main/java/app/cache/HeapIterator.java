package app.cache;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an IndexedHeap in array order, which is not sorted order. A change to the heap during the
 * walk makes the next call throw ConcurrentModificationException. remove is not supported.
 */
final class HeapIterator implements Iterator {

    private final IndexedHeap heap;

    private final int expectedModCount;

    private int cursor;

    HeapIterator(IndexedHeap heap) {
        this.heap = heap;
        // Records modCount now; any later change to the heap makes the two differ.
        this.expectedModCount = heap.modCount;
    }

    public final boolean hasNext() {
        checkUnchanged();
        // The heap is checked even here, so a change shows up as soon as the walk is next touched.
        return cursor < heap.size;
    }

    public final Object next() {
        checkUnchanged();
        if (cursor >= heap.size)
            throw new NoSuchElementException();
        // Returns the stored item rather than the HeapNode, then moves the cursor past it.
        return heap.nodes[cursor++].value;
    }

    private void checkUnchanged() {
        if (heap.modCount != expectedModCount)
            throw new ConcurrentModificationException();
    }
}
