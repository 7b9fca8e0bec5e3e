/*
 * Wraps several sprites as one image. When chat-icon animation is on, it shows a frame chosen from
 * the wall clock; otherwise it shows the first frame. Size and offsets are copied from the first
 * sprite, so at least one sprite is required.
 */
package app.render;

import app.Config;

public final class CyclingSprite extends ImageFactory
{

    public CyclingSprite(ImageFactory... sprites)
    {
        this.sprites = sprites;
        width = sprites[0].width;
        height = sprites[0].height;
        offsetX = sprites[0].offsetX;
        offsetY = sprites[0].offsetY;
    }

    @Override
    public final void draw(int x, int y)
    {
        if(sprites.length <= 0)
        {
            return;
        }

        int frameid = 0;

        if(Config.animateChatIcons)
        {
            // Example: with three frames at 200 ms each, a clock of 1,000 ms gives 5 % 3 = 2, and
            // reverse turns that into frame 0.
            frameid = (int)((System.currentTimeMillis() / frameDurationMs) % sprites.length);

            if(reverse)
            {
                frameid = (sprites.length - 1) - frameid;
            }
        }

        sprites[frameid].draw(x, y);
    }

    private final ImageFactory[] sprites;
    public static long frameDurationMs;
    public static boolean reverse;

    static
    {
        frameDurationMs = 200L;
        reverse = false;
    }
}
