package app.scene2;

import app.scene2.object.tile.Tile;

/**
 * The loaded map area: its tiles by plane, then x, then y. A slot stays null until something is
 * placed on that tile.
 */
public final class Scene {

    private final Tile[][][] tiles;

    public Scene(int planes, int width, int length) {
        // Every slot starts null; index it as [plane][x][y], each within the size given here.
        tiles = new Tile[planes][width][length];
    }

    /**
     * This returns the array itself, so writes through it change the scene.
     */
    public Tile[][][] getTiles() {
        return tiles;
    }
}
