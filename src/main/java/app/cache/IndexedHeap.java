package app.cache;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Binary min-heap that also maps each item to its node, so contains and remove by item cost a hash
 * lookup instead of a scan. Items must be distinct under equals; offer rejects a duplicate.
 */
public final class IndexedHeap extends AbstractQueue {

    /**
     * @explain is a map from item to its heap node.
     **/
    private Map index;

    /**
     * @explain is the items in this Heap.
     **/
    HeapNode[] nodes;

    /**
     * @explain is the comparator used by this Heap.
     **/
    private Comparator comparator;

    /**
     * @explain is the number of modifications made to this Heap.
     **/
    int modCount = 0;

    /**
     * @explain is the number of items in this Heap.
     **/
    int size;

    public IndexedHeap(int capacity, Comparator comparator) {
        nodes = new HeapNode[capacity];
        index = new HashMap();
        this.comparator = comparator;
    }

    public IndexedHeap(int capacity) {
        this(capacity, null);
    }

    /**
     * This method pushes i upwards at a cost of log nodes.length.
     **/
    //@ requires 0 <= i && i < nodes.length;
    private void siftUp(int i) {
        HeapNode x = nodes[i];
        while (i > 0) {
            int p = (i - 1) >>> 1;
            HeapNode y = nodes[p];

            // Strict less-than: a node equal to its parent stays below it, so equal items keep
            // their relative positions along that path.
            if (comparator != null ? comparator.compare(x.value, y.value) < 0 : ((Comparable) x.value).compareTo(y.value) < 0) {
                nodes[i] = y;
                nodes[i].index = i;
                i = p;
            } else
                break;
        }
        nodes[i] = x;
        nodes[i].index = i;
    }

    /**
     * This method pushes i downwards at a cost of log nodes.length.
     **/
    //@ requires 0 <= i && i < nodes.length;
    private void siftDown(int i) {
        HeapNode x = nodes[i];
        // Nodes at size/2 and above are leaves, so the loop stops there. Example: size 7 leaves
        // indexes 3..6.
        int half = size >>> 1;
        while (i < half) {
            int child = (i << 1) + 1;
            HeapNode temp = nodes[child];
            int right = child + 1;
            // Reading nodes[right] is in bounds here: the array length is at least size, and right
            // is at most size when i is below half. It is only used after the right < size check.
            HeapNode y = nodes[right];

            int t = child;
            if (comparator != null) {
                if (right < size &&
                        comparator.compare(temp.value, y.value) > 0) {
                    t = right;
                }
            } else {
                if (right < size &&
                        ((Comparable) temp.value).compareTo(y.value) > 0) {
                    t = right;
                }
            }
            if (comparator != null ? comparator.compare(x.value, nodes[t].value) > 0 : ((Comparable) x.value).compareTo(nodes[t].value) > 0) {
                nodes[i] = nodes[t];
                nodes[i].index = i;
                i = t;
            } else
                break;
        }
        nodes[i] = x;
        nodes[i].index = i;
    }

    /**
     * This method removes o from this Heap.
     **/
    //@ modifies nodes, index, modCount, size;
    //@ ensures (* o is not in the heap *);
    public final boolean remove(Object o) {
        HeapNode node;
        if ((node = (HeapNode) index.remove(o)) == null) return false;

        modCount++;
        size--;
        // The removed node was the last slot, so nothing has to move.
        if ((size == (node.index))) {
            nodes[size] = null;
        } else {
            HeapNode y = nodes[size];
            nodes[size] = null;
            // The last node fills the hole. If it did not move down, it may be smaller than its
            // new parent, so it is sifted up instead.
            nodes[node.index] = y;
            nodes[node.index].index = node.index;
            siftDown(node.index);
            if (y == nodes[node.index])
                siftUp(node.index);
        }
        return true;
    }

    /**
     * This method does nothing except return the minimum element of this
     * Heap.
     **/
    //@ ensures #result == (* the minimum element of this Heap *);
    public final Object peek() {
        if (size == 0) return null;
        return nodes[0].value;

    }

    /**
     * This method inserts element into this Heap.
     **/
    //@ modifies nodes, index, modCount, size;
    public final boolean offer(Object element) {
        // A second node for an equal item would overwrite the index entry and leave an unreachable
        // node in the array.
        if (index.containsKey(element))
            throw new IllegalArgumentException("");

        modCount++;
        int i;
        if ((i = size) >= nodes.length)
            nodes = Arrays.copyOf(nodes, (nodes.length << 1) + 1);
        size++;
        if ((i == 0)) {
            nodes[0] = new HeapNode(element, 0);
            index.put(element, nodes[0]);
        } else {
            nodes[i] = new HeapNode(element, i);
            index.put(element, nodes[i]);
            siftUp(i);
        }
        return true;
    }

    /**
     * This method does nothing except indicate whether o is an element of
     * this Heap.
     **/
    //@ ensures #result == (o is in this Heap);
    public final boolean contains(Object o) {
        return index.containsKey(o);
    }

    /**
     * This method returns the contents of this Heap, sorted.
     **/
    public final Object[] toArray() {
        // The iterator walks heap order, so the copy is sorted here to return items in ascending
        // order.
        Object[] result = super.toArray();
        if (comparator != null)
            Arrays.sort(result, comparator);
        else
            Arrays.sort(result);

        return result;
    }

    public final int size() {
        return size;
    }


    public final Iterator iterator() {
        return new HeapIterator(this);
    }

    public final Object poll() {
        if (size == 0) return null;

        modCount++;
        Object result = nodes[0].value;
        index.remove(result);
        size--;
        if (size == 0)
            nodes[size] = null;
        else {
            // The last node moves to the root and sinks, which keeps the array compact.
            nodes[0] = nodes[size];
            nodes[0].index = 0;
            nodes[size] = null;
            siftDown(0);
        }
        return result;
    }
}
