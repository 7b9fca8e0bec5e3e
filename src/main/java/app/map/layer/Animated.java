package app.map.layer;

/**
 * A map object that changes each time the map is drawn with animation on.
 */
interface Animated {

    /**
     * Moves one step on; it is called once for each map draw with animation on.
     */
    void animate();
}
