/*
 * Mutable holder of a count, a timestamp and flag bits, all starting at zero.
 */
package player.rank;

public final class StatSnapshot {

    public int count = 0;
    public long timestamp = 0L;
    public int flags = 0;


}
