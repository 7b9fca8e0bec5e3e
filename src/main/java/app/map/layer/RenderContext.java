package app.map.layer;

import app.render.ImageFactory;
import app.render.SpriteCache;

/**
 * An object placed on a map tile, drawn as the client sprite of its icon id centred on the tile.
 * It remembers where it was last drawn, for the highlight Chunk.shade puts over it.
 */
class RenderContext {

    /** The icon: an index into the client's sprites. */
    final int id;
    /** Its tile within the chunk, 0 to 63, y counted from the chunk's south edge. */
    final int tileX;
    final int tileY;
    /**
     * Objects on a plane the chunk lacks are not drawn.
     */
    final int plane;
    /** The screen centre it was last drawn at; valid while drawn is set. */
    int screenX;
    int screenY;
    /**
     * Chunk.drawOverlays clears it before each pass.
     */
    boolean drawn;

    RenderContext(int id, int tileX, int tileY, int plane) {
        this.id = id;
        this.tileX = tileX;
        this.tileY = tileY;
        this.plane = plane;
    }

    /** The sprite shown now. */
    ImageFactory sprite() {
        return SpriteCache.getSprite(id);
    }

    /**
     * Draws the sprite centred on (x, y).
     */
    final void draw(int x, int y) {
        ImageFactory sprite = sprite();
        // Halves round down: a sprite 8 wide spans x - 4 to x + 3.
        sprite.draw(x - sprite.width / 2, y - sprite.height / 2);
        screenX = x;
        screenY = y;
        drawn = true;
    }

    /**
     * An object shown as frames, the sprites id to id + frames - 1, one after the other each time
     * it is animated.
     */
    static final class Cycling extends RenderContext implements Animated {

        private final int frames;
        private int frame;

        Cycling(int id, int tileX, int tileY, int plane, int frames) {
            super(id, tileX, tileY, plane);
            this.frames = frames;
        }

        @Override
        public void animate() {
            // frames is above 1, so frame cycles 0 to frames - 1.
            frame = (frame + 1) % frames;
        }

        @Override
        ImageFactory sprite() {
            // The frames must be consecutive sprite ids.
            return SpriteCache.getSprite(id + frame);
        }
    }
}
