package app.scene2.object.tile;

import app.scene2.object.CompositeObject;
import app.scene2.object.GameObject;
import app.scene2.object.GroundObject;
import app.scene2.object.SizedObject;
import app.scene2.object.WallObject;

/**
 * One tile of the scene and the objects placed on it. Each slot is null while nothing fills it.
 */
public final class Tile {

    /** A wall decoration. */
    public CompositeObject composite;
    /** A wall, with its second side at a corner. */
    public GameObject gameObject;
    /** A floor decoration. */
    public GroundObject groundObject;
    /** The ground items on the tile: the newest three, newest first. */
    public WallObject items;
    /**
     * Objects whose footprint covers this tile, up to five; empty slots are null.
     */
    public final SizedObject[] sizedObjects = new SizedObject[5];
}
