package app.scene.markers.tiles;

/**
 * A tile the player marked; saved as JSON in marked_tiles.json.
 */
public final class MarkedTile {

   /**
    * These three public fields are what a marked tile saves to the JSON file.
    */
   public int x;
   public int y;
   public int plane;
}
