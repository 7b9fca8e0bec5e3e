package app.cache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * is a hashtable of containable objects. An object o in a cache is
 * "reachable" until o is evicted. During a <tt>get</tt> or <tt>put</tt>
 * call, entries that were added to this cache more than
 * <tt>expireAfterMillis</tt> ago are expired. Upon insert into a full cache,
 * the entry that comes first in the use order of the tracking mode is
 * evicted.
 */
final public class TimedCache {

    /**
     * Milliseconds to live. A value of -1 disables expiration.
     **/
    private long expireAfterMillis = -1;

    /**
     * Maximum number of entries before evictions occur. A value of -1
     * disables size-based eviction.
     **/
    private int maxSize;

    /**
     * Used to order entries by their timestamp
     **/
    private Comparator timeOrder = new TimestampComparator(this);


    /**
     * Determines how access is tracked for eviction purposes
     **/
    private TrackingMode mode;

    /**
     * Map of all keys
     **/
    private Map entries;

    /**
     * The entries in this cache, ordered by timestamp
     **/
    //@ invariant byTime != null;
    private IndexedHeap byTime;

    /**
     * The entries in this cache, ordered by use
     **/
    private IndexedHeap byUse;

    private boolean isSizeBounded() {
        return maxSize != -1;
    }

    /**
     * Constructs a cache; a maxSize of -1 leaves the size unbounded.
     * The expiry argument is not used.
     **/
    private TimedCache(long expireAfterMillis, int maxSize, TrackingMode tm) {
        this.maxSize = maxSize;
        this.mode = tm;
        // An unbounded cache keeps only the time heap. byUse stays null, so every byUse access is
        // guarded by isSizeBounded.
        if (this.maxSize == -1) {
            // by time only
            entries = new HashMap(64);
            byTime = new IndexedHeap(64, timeOrder);
            byUse = null;
            return;
        }
        if (this.mode == null)
            throw new IllegalArgumentException("");

        // dual heap mode
        entries = new HashMap(this.maxSize);
        byTime = new IndexedHeap(this.maxSize, timeOrder);
        byUse = new IndexedHeap(this.maxSize);
    }

    /**
     * Constructs a cache holding at most 8 entries; <tt>capacity</tt> is
     * not used.
     **/
    public TimedCache(int capacity, TrackingMode tm) {
        this(-1, 8, tm);
    }


    /**
     * This method deletes entries older than <tt>expireAfterMillis</tt>.
     **/
    //@ requires expireAfterMillis != -1;
    private final void evictExpired() {
        // Reached only when expireAfterMillis is not -1. The constructor never sets it, so expiry
        // stays off.
        if (expireAfterMillis == -1)
            throw new IllegalStateException("");

        // the cutoff limit
        long cutoff = System.currentTimeMillis() - expireAfterMillis;

        while (!byTime.isEmpty()) {
            CacheEntry raw;
            // The heap minimum is the oldest timestamp. Once it is within the cutoff, every other
            // entry is too.
            if ((raw = (CacheEntry) byTime.peek()).timestamp >= cutoff)
                // subsequent entries cannot have a timestamp lower
                // than this one
                return;
            entries.remove(raw.key);
            // An entry must leave all three structures together, or the maps and heaps fall out of
            // step.
            byTime.remove(raw);
            if (isSizeBounded()) {
                byUse.remove(raw);
            }
        }
    }

    /**
     * This method gets the object for the specified key from the cache.
     */
    public final Object get(Object key) {
        // synchronized mode
        synchronized (this) {
            // evict expired entries, if such a feature is active
            if (expireAfterMillis != -1) {
                evictExpired();
            }

            CacheEntry entry;
            if ((entry = (CacheEntry) entries.get(key)) == null)
                return null;

            // now the current entry is a most recently used one
            reposition(entry, false);
            return entry.value;
        }
    }


    /**
     * This method puts keys and values into the cache, evicting expired
     * entries and, when the cache is full, the entry that comes first in
     * the use order.
     **/
    public final Object put(Object key, Object value) {
        // synchronized mode

        synchronized (this) {
            // evict expired entries, if such a feature is active
            if (expireAfterMillis != -1) {
                evictExpired();
            }

            CacheEntry entry;
            if ((entry = (CacheEntry) entries.get(key)) != null) {
                Object oldValue = entry.value;
                entry.value = value;
                reposition(entry, false);
                return oldValue;
            }

            // check the cache size now.
            if (isSizeBounded() && entries.size() == maxSize) {
                CacheEntry victim = (CacheEntry) byUse.remove();
                entries.remove(victim.key);
                byTime.remove(victim);
            }

            // since the entry is new, let's put it into the cache
            entry = new CacheEntry(value, key);
            entries.put(key, entry);
            reposition(entry, true);
            return null;
        }
    }


    /**
     * This method moves an entry to the bottom of the entries worth
     * vacating.
     **/
    private final void reposition(CacheEntry entry, boolean newInsert) {
        // The heaps sort by timestamp and accessCount, so an entry is removed before those fields
        // change and added back afterwards. Changing them in place would break the heap order.
        if (!newInsert) {
            // byTime
            byTime.remove(entry);
            // In bounded mode every entry must be in both heaps; a miss means the structures have
            // diverged.
            if (isSizeBounded() && !byUse.remove(entry))
                throw new IllegalStateException("");
        }

        // position changes with a new timestamp
        entry.timestamp = System.currentTimeMillis();

        if (isSizeBounded()) {
            // byUse
            switch (mode.value) {
                case 0:
                    // Mode 0 copies the access time, which makes byUse least-recently-used order.
                    entry.accessCount = entry.timestamp;
                    break;

                case 1:
                    // Mode 1 counts accesses, which makes byUse least-frequently-used order.
                    ++entry.accessCount;
                    break;
            }
            byUse.add(entry);
        }

        // in any case, they were put back
        byTime.add(entry);
    }
}
