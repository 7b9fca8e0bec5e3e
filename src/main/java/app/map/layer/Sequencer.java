package app.map.layer;

/**
 * The groups of the world-map archive a map is read from; each holds one file per map, named
 * after the map.
 */
public enum Sequencer {

    /** The map's chunk bounds, planes and tiles (MapData). */
    INDEX_A("tiles"),
    /** The objects placed on the map (MapData). */
    INDEX_B("objects"),
    /** An optional image laid over the map, in an image file format. */
    INDEX_C("overlay");

    /** The group's name in the archive. */
    public final String id;

    Sequencer(String id) {
        // This must match the group's name in the world-map archive.
        this.id = id;
    }
}
