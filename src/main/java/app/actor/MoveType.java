package app.actor;

/**
 * How an actor covers a queued tile: RUN doubles the step speed and CRAWL halves it.
 */
public enum MoveType {
    /**
     * Ordinals follow this declaration order, so reordering changes ordinal() and any value stored
     * from it.
     */
    WALK,
    RUN,
    CRAWL
}
