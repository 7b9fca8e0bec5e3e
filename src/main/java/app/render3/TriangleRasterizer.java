package app.render3;

import app.render2.Rasterizer;
import app.render2.SoftCanvas;

/**
 * The default triangle backend: flat, Gouraud-shaded and perspective-textured triangles written
 * straight into {@link SoftCanvas#pixels} with no depth test, so a triangle drawn later covers
 * one drawn earlier and the caller draws faces back to front.
 *
 * <p>It keeps the contract of {@link AltRasterizer}: vertices come as (y0, y1, y2, x0, x1, x2),
 * relative to the clip's top-left corner; row r starts at state.buffer[r] and rows at or past
 * state.height are not drawn; a span covers the columns from its left edge up to, not including,
 * its right edge; the depth arguments are not used. state.mode, state.clipEnabled and state.dirty
 * are read as {@link RasterState} describes them.
 */
public final class TriangleRasterizer extends RasterBase {

    /**
     * span() picks its span routine by kind; any value past TEXTURED, including TEXTURED_EXACT,
     * takes the default branch.
     */
    private static final int FLAT = 0;
    private static final int GOURAUD = 1;
    private static final int TEXTURED = 2;
    private static final int TEXTURED_EXACT = 3;

    // What the spans of the triangle being drawn read.
    private int kind;
    private int flatColor;
    // The shade plane: at column x of row y it is shadeOrigin + x * shadeStepX + y * shadeStepY.
    // Gouraud shades carry 8 fractional bits and are palette indices; textured shades carry 9, so
    // shade >> 8 is twice the vertex light.
    private int shadeOrigin;
    private int shadeStepX;
    private int shadeStepY;
    private int[] texels;
    // The texture planes, measured from the projection centre: at (x, y) each is its base plus
    // (y - centerY) row steps and (x - centerX) column steps. The eight-column steps are kept
    // apart so they are not eight rounded single steps.
    private int uBase;
    private int vBase;
    private int wBase;
    private int uRow;
    private int vRow;
    private int wRow;
    private int uCol;
    private int vCol;
    private int wCol;
    private int uCol8;
    private int vCol8;
    private int wCol8;

    public TriangleRasterizer(RasterState state) {
        super(state);
    }

    /**
     * Gouraud triangle: hsl0..2 are palette indices, interpolated across the face.
     */
    @Override
    public final void drawFlatTriangle(int y0, int y1, int y2, int x0, int x1, int x2, float z0, float z1, float z2, int hsl0, int hsl1, int hsl2) {
        // Gouraud shades carry 8 fractional bits, so shade >> 8 in shadedSpan is the palette
        // index; a triangle with no area sets nothing and draws nothing.
        if (setShadePlane(y0, y1, y2, x0, x1, x2, hsl0, hsl1, hsl2, 8)) {
            kind = GOURAUD;
            fill(y0, y1, y2, x0, x1, x2);
        }
    }

    /**
     * Flat triangle: color is RGB and written as given.
     */
    @Override
    public final void drawFlatSpan(int y0, int y1, int y2, int x0, int x1, int x2, float z0, float z1, float z2, int color) {
        // No area test is needed here, since fill returns by itself for a zero cross product.
        kind = FLAT;
        flatColor = color;
        fill(y0, y1, y2, x0, x1, x2);
    }

    /**
     * Textured triangle, divided for perspective once every eight pixels. The nine values after
     * the shades are the x, then y, then z view coordinates of the face's three texture points;
     * the last is the texture id.
     */
    @Override
    public final void drawTexturedTriangle(int y0, int y1, int y2, int x0, int x1, int x2, float z0, float z1, float z2, int shade0, int shade1, int shade2, int px0, int px1, int px2, int py0, int py1, int py2, int pz0, int pz1, int pz2, int texture) {
        drawTextured(false, y0, y1, y2, x0, x1, x2, z0, z1, z2, shade0, shade1, shade2, px0, px1, px2, py0, py1, py2, pz0, pz1, pz2, texture);
    }

    /**
     * Same as drawTexturedTriangle, but each span is divided only at its two ends and stepped
     * linearly between them.
     */
    @Override
    public final void drawTexturedTriangleBlend(int y0, int y1, int y2, int x0, int x1, int x2, float z0, float z1, float z2, int shade0, int shade1, int shade2, int px0, int px1, int px2, int py0, int py1, int py2, int pz0, int pz1, int pz2, int texture) {
        drawTextured(true, y0, y1, y2, x0, x1, x2, z0, z1, z2, shade0, shade1, shade2, px0, px1, px2, py0, py1, py2, pz0, pz1, pz2, texture);
    }

    private void drawTextured(boolean exact, int y0, int y1, int y2, int x0, int x1, int x2, float z0, float z1, float z2, int shade0, int shade1, int shade2, int px0, int px1, int px2, int py0, int py1, int py2, int pz0, int pz1, int pz2, int texture) {
        int[] pixels = state.texture.getPixels(texture);
        // A texture that is not ready yet is drawn as its colour, lit per vertex.
        if (pixels == null) {
            int color = state.texture.getColor(texture);
            drawFlatTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, Rasterizer.shade(color, shade0), Rasterizer.shade(color, shade1), Rasterizer.shade(color, shade2));
            return;
        }
        if (!setShadePlane(y0, y1, y2, x0, x1, x2, shade0, shade1, shade2, 9)) {
            return;
        }
        // These are read per pixel by plotTexel, so they must be set before fill runs.
        smooth = state.texture.isSmallTile(texture);
        transparent = state.texture.hasAlpha(texture);
        texels = pixels;

        // Only the row and column steps are divided by scale; the bases are not.
        int scale = state.dirty ? state.scale : 512;
        // With P, M and N the three texture points, a = P - M and b = N - P. u, v and w are the
        // planes of b x P, a x P and b x a along the view ray through each pixel; u / w and v / w
        // are the texel coordinates. The bases may wrap, which the sums at each pixel undo.
        int a0 = px0 - px1;
        // Only the shift below is done in long, so the products themselves must fit in an int and
        // only the quotients are cut back to int.
        int a1 = py0 - py1;
        int a2 = pz0 - pz1;
        int b0 = px2 - px0;
        int b1 = py2 - py0;
        int b2 = pz2 - pz0;
        uBase = b0 * py0 - b1 * px0 << 14;
        vBase = py0 * a0 - px0 * a1 << 14;
        wBase = a1 * b0 - b1 * a0 << 14;
        uRow = (int) (((long) (px0 * b2 - pz0 * b0) << 14) / scale);
        vRow = (int) (((long) (px0 * a2 - pz0 * a0) << 14) / scale);
        wRow = (int) (((long) (b2 * a0 - b0 * a2) << 14) / scale);
        long uc = b1 * pz0 - py0 * b2;
        long vc = pz0 * a1 - py0 * a2;
        long wc = b1 * a2 - a1 * b2;
        // The eight-column steps come from one division, not eight times the single step: with uc
        // = 5 and scale = 600, uCol is 136 but uCol8 is 1092, not 1088.
        uCol = (int) ((uc << 14) / scale);
        vCol = (int) ((vc << 14) / scale);
        wCol = (int) ((wc << 14) / scale);
        uCol8 = (int) ((uc << 17) / scale);
        vCol8 = (int) ((vc << 17) / scale);
        wCol8 = (int) ((wc << 17) / scale);

        kind = exact ? TEXTURED_EXACT : TEXTURED;
        fill(y0, y1, y2, x0, x1, x2);
    }

    /**
     * Sets the shade plane through the three vertex values with the given fractional bits, or
     * returns false when the triangle has no area.
     */
    private boolean setShadePlane(int y0, int y1, int y2, int x0, int x1, int x2, int s0, int s1, int s2, int bits) {
        // The products are taken in long so that two large coordinate differences cannot overflow
        // before the zero test.
        long twoArea = (long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0);
        if (twoArea == 0) {
            return false;
        }
        long d01 = s1 - s0;
        long d02 = s2 - s0;
        // Cramer's rule for the plane through the three shades. For corners (0,0), (10,0) and
        // (0,10) with shades 0, 10 and 0 at 8 bits, twoArea is 100, shadeStepX is (10 * 10) << 8 /
        // 100 = 256 (one shade per column) and shadeStepY is 0.
        shadeStepX = (int) ((d01 * (y2 - y0) - d02 * (y1 - y0) << bits) / twoArea);
        shadeStepY = (int) ((d02 * (x1 - x0) - d01 * (x2 - x0) << bits) / twoArea);
        // This is the plane's value at column 0 of row 0, so a span can start at any (left, y)
        // without walking from a vertex.
        shadeOrigin = (s0 << bits) - shadeStepX * x0 - shadeStepY * y0;
        return true;
    }

    /**
     * Walks the triangle's rows from the top vertex down: the long edge runs from the top vertex
     * to the bottom one, the short edges meet at the middle vertex. Edge positions are 18.14
     * fixed point, and rows above the clip are skipped by moving the edges straight to row 0.
     */
    private void fill(int y0, int y1, int y2, int x0, int x1, int x2) {
        int t;
        // Three compare-swaps leave y0 <= y1 <= y2, each x moving with its own y.
        if (y1 < y0) {
            t = y0; y0 = y1; y1 = t;
            t = x0; x0 = x1; x1 = t;
        }
        if (y2 < y0) {
            t = y0; y0 = y2; y2 = t;
            t = x0; x0 = x2; x2 = t;
        }
        if (y2 < y1) {
            t = y1; y1 = y2; y2 = t;
            t = x1; x1 = x2; x2 = t;
        }
        int height = state.height;
        // A zero-height triangle also returns here, which keeps the division for longSlope from
        // being by zero.
        if (y0 >= height || y2 <= 0 || y0 == y2) {
            return;
        }
        long cross = (long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0);
        if (cross == 0) {
            return;
        }
        // The middle vertex lies left of the long edge when the cross product is negative.
        boolean middleLeft = cross < 0;
        int longSlope = (x2 - x0 << 14) / (y2 - y0);
        // A flat top or bottom edge gets slope 0; its half then has no rows, because y never
        // starts below mid when y1 == y0 and mid == end when y1 == y2.
        int topSlope = y1 != y0 ? (x1 - x0 << 14) / (y1 - y0) : 0;
        int bottomSlope = y2 != y1 ? (x2 - x1 << 14) / (y2 - y1) : 0;

        int[] rows = state.buffer;
        // Rows are drawn up to end and never at or past state.height.
        int end = y2 < height ? y2 : height;
        int mid = y1 < end ? y1 : end;
        int y = y0 > 0 ? y0 : 0;
        // Starting above the clip, the long edge is moved by all the skipped rows in one multiply
        // rather than stepped through them.
        int xLong = (x0 << 14) + longSlope * (y - y0);
        if (y < mid) {
            int xShort = (x0 << 14) + topSlope * (y - y0);
            for (; y < mid; y++) {
                if (middleLeft) {
                    // The arithmetic shift floors, so an edge at -0.5 columns lands on column -1,
                    // not 0.
                    span(rows[y], y, xShort >> 14, xLong >> 14);
                } else {
                    span(rows[y], y, xLong >> 14, xShort >> 14);
                }
                xLong += longSlope;
                xShort += topSlope;
            }
        }
        if (y < end) {
            // The lower half restarts its short edge from the middle vertex; when y1 is above the
            // clip, (y - y1) moves it past the skipped rows.
            int xShort = (x1 << 14) + bottomSlope * (y - y1);
            for (; y < end; y++) {
                if (middleLeft) {
                    span(rows[y], y, xShort >> 14, xLong >> 14);
                } else {
                    span(rows[y], y, xLong >> 14, xShort >> 14);
                }
                xLong += longSlope;
                xShort += bottomSlope;
            }
        }
    }

    private void span(int row, int y, int left, int right) {
        // Without clipEnabled, left and right are used exactly as given.
        if (state.clipEnabled) {
            if (left < 0) {
                left = 0;
            }
            if (right > state.width) {
                right = state.width;
            }
        }
        // This drops empty spans and those clipped away entirely, so every routine below sees
        // count >= 1.
        if (left >= right) {
            return;
        }
        int[] video = SoftCanvas.pixels;
        int pos = row + left;
        int count = right - left;
        switch (kind) {
        case FLAT:
            flatSpan(video, pos, count);
            break;
        case GOURAUD:
            shadedSpan(video, pos, count, shadeOrigin + shadeStepX * left + shadeStepY * y);
            break;
        case TEXTURED:
            texturedSpan(video, pos, count, left, y);
            break;
        default:
            exactTexturedSpan(video, pos, count, left, y);
            break;
        }
    }

    private void flatSpan(int[] video, int pos, int count) {
        int color = flatColor;
        // 0 writes the colour, 254 shifts pixels left and any other mode blends. With mode 128,
        // colour 0xFF0000 over old 0x0000FF gives 0x7F0000 + 0x00007F = 0x7F007F.
        int mode = state.mode;
        if (mode == 0) {
            while (--count >= 0) {
                video[pos++] = color;
            }
        } else if (mode == 254) {
            // Each pixel takes its right neighbour's value and the colour is not used; the last
            // pixel of the array has no neighbour and stays.
            if (count > video.length - 1 - pos) {
                count = video.length - 1 - pos;
            }
            while (--count >= 0) {
                video[pos] = video[pos + 1];
                pos++;
            }
        } else {
            // mode is the weight kept of the old pixel; the colour's share is taken once
            int inverse = 256 - mode;
            // Red and blue share one multiply: each 8-bit channel times at most 256 fits in its
            // own 16 bits, and the mask after >> 8 drops what spilled below the channel.
            int source = ((color & 0xff00ff) * inverse >> 8 & 0xff00ff) + ((color & 0xff00) * inverse >> 8 & 0xff00);
            while (--count >= 0) {
                int old = video[pos];
                video[pos++] = source + ((old & 0xff00ff) * mode >> 8 & 0xff00ff) + ((old & 0xff00) * mode >> 8 & 0xff00);
            }
        }
    }

    private void shadedSpan(int[] video, int pos, int count, int shade) {
        int step = shadeStepX;
        int mode = state.mode;
        int inverse = 256 - mode;
        // With state.dirty the palette is read once per four pixels.
        int mask = state.dirty ? 3 : 0;
        int rgb = 0;
        for (int i = 0; i < count; i++) {
            if ((i & mask) == 0) {
                int index = shade >> 8;
                // The index is kept within 0..65535 whichever way the step overshoots the vertex
                // values at the span edges.
                if (index < 0) {
                    index = 0;
                } else if (index > 65535) {
                    index = 65535;
                }
                rgb = palette[index];
            }
            if (mode == 0) {
                video[pos] = rgb;
            } else {
                int old = video[pos];
                video[pos] = ((rgb & 0xff00ff) * inverse >> 8 & 0xff00ff) + ((rgb & 0xff00) * inverse >> 8 & 0xff00)
                        + ((old & 0xff00ff) * mode >> 8 & 0xff00ff) + ((old & 0xff00) * mode >> 8 & 0xff00);
            }
            pos++;
            shade += step;
        }
    }

    /**
     * Texels are found by dividing exactly at the span start and every eight pixels after it, and
     * stepped linearly between those points; the light is taken once per eight pixels.
     */
    private void texturedSpan(int[] video, int pos, int count, int left, int y) {
        // The caps are the last texel's position in plotTexel's units: 63 << 6 = 4032 for the
        // 64-texel texture and 127 << 7 = 16256 for the 128-texel one.
        int shift = smooth ? 12 : 14;
        int uMax = smooth ? 4032 : 16256;
        int dx = left - state.centerX;
        int dy = y - state.centerY;
        int u = uBase + uRow * dy + uCol * dx;
        int v = vBase + vRow * dy + vCol * dx;
        int w = wBase + wRow * dy + wCol * dx;
        int shade = shadeOrigin + shadeStepX * left + shadeStepY * y;
        int shadeStep8 = shadeStepX << 3;

        int uStart = 0;
        int vStart = 0;
        int divisor = w >> shift;
        // A zero divisor leaves the texel at 0 instead of dividing by zero.
        if (divisor != 0) {
            uStart = clamp(u / divisor, uMax);
            // v is not capped here; plotTexel masks it.
            vStart = v / divisor;
        }
        while (count > 0) {
            u += uCol8;
            v += vCol8;
            w += wCol8;
            int uEnd = 0;
            int vEnd = 0;
            divisor = w >> shift;
            if (divisor != 0) {
                uEnd = clamp(u / divisor, uMax);
                vEnd = v / divisor;
            }
            // The end point lies eight columns on, so eighths are right even for a last block
            // drawn with fewer than eight pixels.
            int uStep = uEnd - uStart >> 3;
            int vStep = vEnd - vStart >> 3;
            int light = light(shade);
            int n = count < 8 ? count : 8;
            for (int i = 0; i < n; i++) {
                plotTexel(video, pos++, uStart, vStart, light);
                uStart += uStep;
                vStart += vStep;
            }
            count -= n;
            // Each block restarts at its exactly divided end, so the rounding of the >> 3 steps
            // does not build up.
            uStart = uEnd;
            vStart = vEnd;
            shade += shadeStep8;
        }
    }

    /**
     * Texels are found by dividing exactly at both ends of the span and stepped linearly between
     * them; the light is taken once per eight pixels.
     */
    private void exactTexturedSpan(int[] video, int pos, int count, int left, int y) {
        int shift = smooth ? 12 : 14;
        int dx = left - state.centerX;
        int dy = y - state.centerY;
        int u = uBase + uRow * dy + uCol * dx;
        int v = vBase + vRow * dy + vCol * dx;
        int w = wBase + wRow * dy + wCol * dx;
        int shade = shadeOrigin + shadeStepX * left + shadeStepY * y;

        int uStart = 0;
        int vStart = 0;
        int divisor = w >> shift;
        if (divisor != 0) {
            uStart = u / divisor;
            vStart = v / divisor;
        }
        int uEnd = 0;
        int vEnd = 0;
        // The end is reached with single-column steps times count, so nothing accumulates along
        // the span.
        divisor = w + wCol * count >> shift;
        if (divisor != 0) {
            uEnd = (u + uCol * count) / divisor;
            vEnd = (v + vCol * count) / divisor;
        }
        // count is at least 1 here, as span returns on empty spans.
        int uStep = (uEnd - uStart) / count;
        int vStep = (vEnd - vStart) / count;
        int light = light(shade);
        for (int i = 0; i < count; i++) {
            if (i != 0 && (i & 7) == 0) {
                // The shade advances eight columns at a time, matching the one light taken per
                // eight pixels.
                light = light(shade += shadeStepX << 3);
            }
            plotTexel(video, pos++, uStart, vStart, light);
            uStart += uStep;
            vStart += vStep;
        }
    }

    private static int clamp(int u, int max) {
        return u < 0 ? 0 : u > max ? max : u;
    }

    // Textured shades carry 9 fractional bits, so this is twice the vertex light, kept to 0..256.
    private static int light(int shade) {
        int light = shade >> 8;
        // Capped at 256, light * channel >> 8 never exceeds the channel.
        return light < 0 ? 0 : light > 256 ? 256 : light;
    }

    /**
     * u and v are texel positions times the texture size (64 or 128); the masks keep any value
     * inside the texture. A texel of 0 is skipped when the texture is marked transparent, as in
     * AltRasterizer.
     */
    private void plotTexel(int[] video, int pos, int u, int v, int light) {
        int texel;
        if (smooth) {
            // v & 0xfc0 keeps the row times 64 and u >> 6 & 63 the column, so the index stays
            // below 4096; the 128 case masks with 0x3f80 and stays below 16384.
            texel = texels[(v & 0xfc0) + (u >> 6 & 63)];
        } else {
            texel = texels[(v & 0x3f80) + (u >> 7 & 127)];
        }
        if (texel != 0 || !transparent) {
            // each channel scaled by light / 256, red and blue in one multiply, green in another
            int rgb = (light * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * light & 0xff00ff00) >>> 8;
            SoftCanvas.blendPixel(video, pos, rgb, 255);
        }
    }
}
