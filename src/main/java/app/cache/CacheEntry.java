package app.cache;

public final class CacheEntry implements Comparable {
    /**
     * The value associated to key
     **/
    Object value;

    /**
     * The key
     **/
    Object key;

    /**
     * Time when this entry was last accessed, expressed in milliseconds
     **/
    long timestamp;

    /**
     * Use order for eviction: the last access time or the number of
     * accesses, depending on the tracking mode
     **/
    long accessCount;

    CacheEntry(Object value, Object key) {
        this.value = value;
        this.key = key;
    }

    /**
     * entries are equal when their keys are equal; any other type throws
     **/
    //@ ensures #result == (key.equals(that.key));
    /*@ signals_only ClassCastException,
      IllegalArgumentException;
     */
    public final boolean equals(Object that) {
        // Any non-CacheEntry argument throws instead of returning false, so an entry must never be
        // compared with another type, as happens in a mixed collection.
        if (that instanceof CacheEntry) {
            return key.equals(((CacheEntry) that).key);
        }

        throw new IllegalArgumentException();
    }

    /**
     * compares this.accessCount with the accessCount of obj
     **/
    //@ ensures #result == (* this.accessCount comp i.accessCount *);
    //@ also signals (ClassCastException) true;
    //@ signals_only ClassCastException;
    public final int compareTo(Object obj) {
        CacheEntry i = (CacheEntry) obj;

        if (accessCount < i.accessCount)
            return -1;
        else if (accessCount > i.accessCount)
            return 1;

        return 0;
    }

    /**
     * Consistent with equals: both use only the key, so hash lookups for an entry go by its key.
     */
    public final int hashCode() {
        return key.hashCode();
    }
}
