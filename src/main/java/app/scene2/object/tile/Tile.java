package app.scene2.object.tile;

import app.scene2.object.CompositeObject;
import app.scene2.object.GameObject;
import app.scene2.object.GroundObject;
import app.scene2.object.SizedObject;

/**
 * One tile of the scene and the objects placed on it. Each slot is null while nothing fills it.
 */
public final class Tile {

    public CompositeObject composite;
    public GameObject gameObject;
    public GroundObject groundObject;
    /**
     * Objects whose footprint covers this tile, up to five; empty slots are null.
     */
    public final SizedObject[] sizedObjects = new SizedObject[5];
}
