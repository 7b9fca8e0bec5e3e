/*
 * Picks a masked frame from a three-level frame table by tile type tl and rotation tr, then draws
 * it. Nothing is drawn when tl or flags is 0 or frames is null.
 */
package app.map.layer;

import app.render2.SoftCanvas;

public final class TileFrames {

    int flags;
    byte[][][] frames;

    TileFrames(int bgCol) {
        this.flags = bgCol;
    }

    final void draw(int sx, int sy, int ux, int uy, int uw, int uh, int tl, int tr) {
        if (tl == 0 || flags == 0 || frames == null) {
            return;
        }
        // rotate needs the raw tl, so it runs before spriteSize; for example, tl 11 and tr 0
        // select frames[7][3].
        tr = rotate(tr, tl);
        tl = spriteSize(tl);
        SoftCanvas.drawMasked(sx, sy, uw, uh, ux, uy, frames[tl - 1][tr], flags);
    }

    private static int rotate(int tr, int tl) {
        if (tl == 9) {
            tr = tr + 1 & 3;
        }
        if (tl == 10) {
            tr = tr + 3 & 3;
        }
        if (tl == 11) {
            tr = tr + 3 & 3;
        }
        return tr;
    }

    private static int spriteSize(int tl) {
        if (tl == 9 || tl == 10) {
            return 1;
        }
        if (tl == 11) {
            return 8;
        }
        return tl;
    }
}
