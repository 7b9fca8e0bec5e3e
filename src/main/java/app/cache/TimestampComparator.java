/*
 * Orders cache entries by ascending timestamp, so a heap built with it keeps the oldest entry at
 * its root; the constructor ignores its argument.
 */
package app.cache;

import java.util.Comparator;

final class TimestampComparator implements Comparator {

    TimestampComparator(TimedCache cache) {
    }

    public final boolean equals(Object that) {
        return super.equals(that);
    }

    //@ ensures #result == (* a.timestamp comp b.timestamp *);
    //@ also signals (ClassCastException) true;
    //@ signals_only ClassCastException;
    public final int compare(Object a, Object b) {
        // Arguments that are not CacheEntry objects throw ClassCastException here.
        CacheEntry x = (CacheEntry) a;
        CacheEntry y = (CacheEntry) b;
        if (x.timestamp > y.timestamp)
            return 1;
        else if (x.timestamp < y.timestamp)
            return -1;

        return 0;
    }

}
