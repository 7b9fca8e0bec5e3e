/*
 * Scan-converts screen-space triangles into the packed RGB array SoftCanvas.pixels and tests and
 * writes the float array SoftCanvas.depth for each pixel. Every triangle method works in the same
 * order. It takes edge slopes in 18.14 fixed point, solves shading and depth plane gradients by
 * dividing by the doubled signed area, picks the topmost vertex and clips its rows to [0,
 * state.height). It then walks the long edge against the two short edges row by row and hands each
 * row to a span method. Span methods clip columns when state.clipEnabled is set, step depth and
 * shading along the row, and write through pixel helpers that test with isCloser, so the larger z
 * wins. Before any span is drawn, the textured triangle methods set the fields smooth and
 * transparent, and the spans read them to choose texel size and zero-texel skipping.
 */
package app.render3;

import app.render2.Rasterizer;
import app.render2.SoftCanvas;

/**
 * Rasterizer that draws flat, Gouraud-shaded and textured triangles into
 * {@link SoftCanvas} with a per-pixel depth test.
 *
 * <p>{@link #drawTexturedTriangle} divides for perspective once every eight
 * pixels; {@link #drawTexturedTriangleBlend} divides only at both ends of a
 * span and interpolates linearly in between.
 */
public final class AltRasterizer extends RasterBase {
    /**
     * Passes state to RasterBase. The draw methods read the row offsets, height, width, clip flag,
     * blend mode and texture source from that object on every call, and the only values this class
     * itself sets for later calls are the fields smooth and transparent.
     */
    public AltRasterizer(RasterState state) {
        super(state);
    }

    /**
     * Fills a Gouraud-shaded triangle whose vertex lum values act as palette indices: they are
     * shifted left 8 bits, interpolated as a plane, and each span takes shade >> 8 as the index.
     * Nothing is drawn when the vertices are collinear (twoArea 0) or when the topmost row is at
     * or below state.height. Rows run from the top vertex row up to but not including the bottom
     * vertex row, so a triangle from row 10 to row 20 fills rows 10 to 19.
     */
    @Override
    public final void drawFlatTriangle(int y0, int y1, int y2,
            int x0, int x1, int x2,
            float z0, float z1, float z2,
            int lum0, int lum1, int lum2) {
        // Deltas are taken from vertex 0 and serve both the area test and the plane gradients. The
        // slopes use their own differences, so callers may pass the vertices in any order; the
        // dispatch below finds the top one.
        int dx01 = x1 - x0;
        int dy01 = y1 - y0;
        int dx02 = x2 - x0;
        int dy02 = y2 - y0;
        int dlum01 = lum1 - lum0;
        int dlum02 = lum2 - lum0;
        float dz01 = z1 - z0;
        float dz02 = z2 - z0;

        // Compute slopes for sides (18.14 fixed point)
        int slope12CS;
        // Each slope is the x change per row, shifted left 14 before the integer divide, which
        // truncates toward zero. Example: an edge from x 10 to x 20 over 4 rows gives (10 << 14) /
        // 4 = 40960, or 2.5 columns per row. A horizontal edge gets slope 0 instead of dividing by
        // zero; such an edge spans no rows.
        if (y2 != y1) {
            slope12CS = (x2 - x1 << 14) / (y2 - y1);
        } else {
            slope12CS = 0;
        }
        int slope01CS;
        if (y1 != y0) {
            slope01CS = (dx01 << 14) / dy01;
        } else {
            slope01CS = 0;
        }
        int slope02CS;
        if (y2 != y0) {
            slope02CS = (dx02 << 14) / dy02;
        } else {
            slope02CS = 0;
        }

        int twoArea;
        // twoArea is the cross product of edges 0-1 and 0-2, twice the signed area. Its sign
        // follows the winding, and either winding is drawn because the side tests below place
        // edges by slope rather than by this sign. Zero means the vertices are collinear and the
        // method returns without drawing. Example: (0,0), (4,0), (0,4) gives 4 * 4 - 0 * 0 = 16.
        if ((twoArea = dx01 * dy02 - dx02 * dy01) != 0) {
            // Compute lum & z gradient steps
            int lumGradXStep = (dlum01 * dy02 - dlum02 * dy01 << 8) / twoArea;
            // Both shading steps solve the plane through the three lum values; the << 8 applies to
            // the whole difference, since a shift binds after subtraction. Example: lum 0, 16, 0
            // at (0,0), (4,0), (0,4) with twoArea 16 gives lumGradXStep = (16 * 4 << 8) / 16 =
            // 1024, which is 4 lum per column, and lumGradYStep = 0.
            int lumGradYStep = (dlum02 * dx01 - dlum01 * dx02 << 8) / twoArea;
            // Depth uses the same two formulas in float without fixed-point scaling, so the steps
            // keep their fraction. Example: z 0, 1, 0 on the triangle above gives (1 * 4 - 0) / 16
            // = 0.25 per column and 0 per row.
            float zGradXStep = (dz01 * dy02 - dz02 * dy01) / twoArea;
            float zGradYStep = (dz02 * dx01 - dz01 * dx02) / twoArea;

            // Take the row offsets of the video buffer, and its height
            int[] videoBase = state.buffer;
            int videoHeight = state.height;

            // The topmost vertex is the one with the smallest y. On ties vertex 0 wins, then
            // vertex 1 when it is strictly above vertex 0, and otherwise vertex 2. Each branch
            // returns without drawing when its top row is at or past videoHeight.
            if (y0 <= y1 && y0 <= y2) {
                // The top vertex is highest
                if (y0 < videoHeight) {
                    // Lower vertices are clamped to videoHeight so the row counts below end at the
                    // last visible row. Their x is left as it is, so the slopes are unchanged and
                    // only the number of rows walked shrinks. Example: a vertex at row 700 with
                    // videoHeight 480 becomes 480, and the last row drawn is 479.
                    if (y1 > videoHeight) {
                        y1 = videoHeight;
                    }
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    // lum starts as the plane value at column 0 of the top row plus one extra X
                    // step, so a span that evaluates lum + x * lumGradXStep lands on the plane at
                    // column x + 1. Example: lum0 10, x0 20 and step 256 give 2560 - 5120 + 256 =
                    // -2304; at column 20 the span computes -2304 + 5120 = 2816, which is palette
                    // index 11.
                    int lum = lumGradXStep + ((lum0 << 8) - lumGradXStep * x0);
                    // z is set up the same way as lum: the depth plane at column 0 of the top row
                    // plus one X step, carried in float and stepped by zGradYStep per row.
                    float z = z0 - zGradXStep * x0 + zGradXStep;
                    // Vertex 0 is on top. When y1 < y2, vertex 1 is the middle and vertex 2 the
                    // bottom, so the long edge is 0-2, the upper short edge is 0-1 and the lower
                    // short edge is 1-2. The code after this block handles y2 <= y1, where
                    // vertices 1 and 2 trade roles.
                    if (y1 < y2) {
                        int xAccBottom;
                        // xAcc0 walks the long edge 0-2 and xAccBottom the short edge 0-1. Both
                        // begin at vertex 0 in 18.14 form, and the later >> 14 takes the integer
                        // column, rounding toward negative infinity.
                        int xAcc0 = xAccBottom = x0 << 14;
                        // Rows above the screen are skipped in one jump by advancing every
                        // row-stepped value by -y0 rows. Example: y0 = -3 moves xAcc0 by 3 *
                        // slope02CS, xAccBottom by 3 * slope01CS and lum by 3 * lumGradYStep, and
                        // drawing then starts at row 0.
                        if (y0 < 0) {
                            xAcc0 -= slope02CS * y0;
                            xAccBottom -= slope01CS * y0;
                            lum -= lumGradYStep * y0;
                            z -= zGradYStep * y0;
                            y0 = 0;
                        }
                        // xAccTop follows edge 1-2 from vertex 1 and is advanced to row 0 when
                        // that vertex is also above the screen. In that case y0 and y1 both become
                        // 0, the upper-half count is zero, and only the lower half is drawn.
                        int xAccTop = x1 << 14;
                        if (y1 < 0) {
                            xAccTop -= slope12CS * y1;
                            y1 = 0;
                        }
                        // The long edge 0-2 is on the left when its slope is smaller than edge
                        // 0-1's. The test reads the clipped rows, so when y1 equals y0, including
                        // when both were clamped to 0, edge 0-1 spans no rows. Edge 0-2 is then
                        // compared with 1-2, which meets it at vertex 2, and the edge with the
                        // larger slope starts on the left.
                        if (y1 != y0 && slope02CS < slope01CS || y1 == y0 && slope02CS > slope12CS) {
                            // t counts rows of the upper half, from the top vertex to the middle
                            // vertex, and b counts rows of the lower half; together they cover
                            // rows y0 to y2 - 1. Because of the pre-decrement tests, the upper
                            // loop runs t times, then the lower loop runs b times and the method
                            // returns, so a t of zero draws only the lower half.
                            int b = y2 - y1;
                            int t = y1 - y0;
                            // y takes the pixel offset of the first row from state.buffer. After
                            // that it grows by SoftCanvas.width per row, so only this one entry of
                            // the row table is read.
                            int y = videoBase[y0];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        // Each span covers columns from the left edge up to but
                                        // not including the right edge. It receives 0 as color,
                                        // and the row's lum and z for evaluation per column.
                                        drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep);
                                        // After each row, every edge accumulator, lum, the row
                                        // offset and z advance by one row together, so they all
                                        // stay matched to the row being drawn.
                                        xAcc0 += slope02CS;
                                        xAccTop += slope12CS;
                                        lum += lumGradYStep;
                                        y += SoftCanvas.width;
                                        z += zGradYStep;
                                    }
                                    // Both halves are done. Returning here skips the mirrored loop
                                    // below, which is only for the case where the long edge lies
                                    // on the right.
                                    return;
                                }
                                drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                                xAcc0 += slope02CS;
                                xAccBottom += slope01CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                        }
                        // Here the long edge 0-2 is on the right, so each span starts at the
                        // short-edge x (xAccBottom, then xAccTop) and ends at xAcc0. Row counts
                        // and stepping match the loop above.
                        int b = y2 - y1;
                        int t = y1 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawFlatSpan(SoftCanvas.pixels, y, 0, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                                    xAcc0 += slope02CS;
                                    xAccTop += slope12CS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                            xAcc0 += slope02CS;
                            xAccBottom += slope01CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    // Reached when y2 <= y1. Vertex 2 is the middle and vertex 1 the bottom, so
                    // the long edge is now 0-1 in xAccBottom, and the short edges are 0-2 in xAcc0
                    // and 2-1 in xAccTop.
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x0 << 14;
                    if (y0 < 0) {
                        xAcc0 -= slope02CS * y0;
                        xAccBottom -= slope01CS * y0;
                        lum -= lumGradYStep * y0;
                        z -= zGradYStep * y0;
                        y0 = 0;
                    }
                    // xAccTop follows edge 2-1 from vertex 2. slope12CS has the same dx/dy whether
                    // the edge is walked from vertex 1 or from vertex 2, because both differences
                    // flip sign, so it can be reused in this direction.
                    int xAccTop = x2 << 14;
                    if (y2 < 0) {
                        xAccTop -= y2 * slope12CS;
                        y2 = 0;
                    }
                    // Short edge 0-2 lies left of long edge 0-1 when its slope is smaller. On a
                    // flat top, where y2 equals y0 after clipping, edges 2-1 and 0-1 meet at
                    // vertex 1, and edge 2-1 starts on the left when its slope is the larger.
                    if (y2 != y0 && slope02CS < slope01CS || y2 == y0 && slope12CS > slope01CS) {
                        // t is the row count from the top to middle vertex 2 and b from vertex 2
                        // to bottom vertex 1. Upper-half spans end at xAccBottom; in the lower
                        // half the left side switches from xAcc0 to xAccTop while the right side
                        // stays on the long edge.
                        int b = y1 - y2;
                        int t = y2 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawFlatSpan(SoftCanvas.pixels, y, 0, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                                    xAccTop += slope12CS;
                                    xAccBottom += slope01CS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                            xAcc0 += slope02CS;
                            xAccBottom += slope01CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    // Mirror case: the long edge 0-1 is on the left, so spans begin at xAccBottom
                    // and end at xAcc0 and then at xAccTop.
                    int b = y1 - y2;
                    int t = y2 - y0;
                    int y = videoBase[y0];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep);
                                xAccTop += slope12CS;
                                xAccBottom += slope01CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                        xAcc0 += slope02CS;
                        xAccBottom += slope01CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
            } else if (y1 <= y2) {
                // The second vertex is highest, so we begin drawing here.
                if (y1 < videoHeight) {
                    // Vertex 1 is strictly above vertex 0 and not below vertex 2, so drawing
                    // starts at row y1. As in the first branch, the other two rows are clamped to
                    // videoHeight before the counts are taken.
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    if (y0 > videoHeight) {
                        y0 = videoHeight;
                    }
                    // lum uses vertex 1 as its reference: the plane at column 0 of row y1 plus one
                    // X step, in the same 8-bit fractional form as the other branches.
                    int lum = (lum1 << 8) - x1 * lumGradXStep + lumGradXStep;
                    float z = z1 - zGradXStep * x1 + zGradXStep;
                    // When y2 < y0, vertex 2 is the middle and vertex 0 the bottom. xAcc0 walks
                    // the long edge 1-0, xAccBottom the short edge 1-2, and xAccTop takes over
                    // along edge 2-0 after the middle row.
                    if (y2 < y0) {
                        int xAccBottom;
                        int xAcc0 = xAccBottom = x1 << 14;
                        // Clipping advances from row y1, using the slopes of the two edges that
                        // leave vertex 1.
                        if (y1 < 0) {
                            xAcc0 -= slope01CS * y1;
                            xAccBottom -= slope12CS * y1;
                            lum -= lumGradYStep * y1;
                            z -= zGradYStep * y1;
                            y1 = 0;
                        }
                        int xAccTop = x2 << 14;
                        if (y2 < 0) {
                            xAccTop -= y2 * slope02CS;
                            y2 = 0;
                        }
                        // Long edge 1-0 is on the left when its slope is below edge 1-2's. On a
                        // flat top, where y2 equals y1 after clipping, edges 1-0 and 2-0 meet at
                        // vertex 0, and edge 1-0 is on the left when its slope is the larger.
                        if (y2 != y1 && slope01CS < slope12CS || y2 == y1 && slope01CS > slope02CS) {
                            int b = y0 - y2;
                            int t = y2 - y1;
                            int y = videoBase[y1];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep);
                                        xAcc0 += slope01CS;
                                        xAccTop += slope02CS;
                                        lum += lumGradYStep;
                                        y += SoftCanvas.width;
                                        z += zGradYStep;
                                    }
                                    return;
                                }
                                drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                                xAcc0 += slope01CS;
                                xAccBottom += slope12CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                        }
                        int b = y0 - y2;
                        int t = y2 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawFlatSpan(SoftCanvas.pixels, y, 0, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                                    xAcc0 += slope01CS;
                                    xAccTop += slope02CS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                            xAcc0 += slope01CS;
                            xAccBottom += slope12CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    // Otherwise vertex 0 is the middle (y0 <= y2) and vertex 2 the bottom. xAcc0
                    // walks short edge 1-0, xAccBottom long edge 1-2, and xAccTop edge 0-2 from
                    // the middle row down.
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x1 << 14;
                    if (y1 < 0) {
                        xAcc0 -= slope01CS * y1;
                        xAccBottom -= slope12CS * y1;
                        lum -= lumGradYStep * y1;
                        z -= zGradYStep * y1;
                        y1 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slope02CS * y0;
                        y0 = 0;
                    }
                    // Only slopes are compared: in this branch y1 lies strictly above y0 before
                    // clipping, so no flat-top term is tested. Short edge 1-0 is on the left when
                    // its slope is the smaller.
                    if (slope01CS < slope12CS) {
                        int b = y2 - y0;
                        int t = y0 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawFlatSpan(SoftCanvas.pixels, y, 0, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                                    xAccTop += slope02CS;
                                    xAccBottom += slope12CS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                            xAcc0 += slope01CS;
                            xAccBottom += slope12CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    // Mirror case with the long edge 1-2 on the left, so spans run from xAccBottom
                    // to the short-edge x.
                    int b = y2 - y0;
                    int t = y0 - y1;
                    int y = videoBase[y1];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep);
                                xAccTop += slope02CS;
                                xAccBottom += slope12CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                        xAcc0 += slope01CS;
                        xAccBottom += slope12CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
            } else if (y2 < videoHeight) {
                // The third vertex is highest, so we begin drawing here.
                if (y0 > videoHeight) {
                    y0 = videoHeight;
                }
                if (y1 > videoHeight) {
                    y1 = videoHeight;
                }
                // Vertex 2 is strictly above both other vertices. The height check for this branch
                // sits in the else-if, so a top row at or below videoHeight draws nothing. lum and
                // z start from vertex 2, again one X step past column 0 of row y2.
                int lum = lumGradXStep + ((lum2 << 8) - lumGradXStep * x2);
                float z = z2 - zGradXStep * x2 + zGradXStep;
                // When y0 < y1, vertex 0 is the middle and vertex 1 the bottom. xAcc0 walks long
                // edge 2-1, xAccBottom short edge 2-0, and xAccTop edge 0-1 below the middle row.
                if (y0 < y1) {
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x2 << 14;
                    if (y2 < 0) {
                        xAcc0 -= y2 * slope12CS;
                        xAccBottom -= y2 * slope02CS;
                        lum -= y2 * lumGradYStep;
                        z -= zGradYStep * y2;
                        y2 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slope01CS * y0;
                        y0 = 0;
                    }
                    // There is no flat-top term, because y2 was strictly above both other rows
                    // before clipping. Long edge 2-1 is on the left when its slope is the smaller.
                    if (slope12CS < slope02CS) {
                        int b = y1 - y0;
                        int t = y0 - y2;
                        int y = videoBase[y2];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep);
                                    xAcc0 += slope12CS;
                                    xAccTop += slope01CS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                            xAcc0 += slope12CS;
                            xAccBottom += slope02CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    int b = y1 - y0;
                    int t = y0 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawFlatSpan(SoftCanvas.pixels, y, 0, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                                xAcc0 += slope12CS;
                                xAccTop += slope01CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                        xAcc0 += slope12CS;
                        xAccBottom += slope02CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
                // Otherwise y1 <= y0, so vertex 1 is the middle and vertex 0 the bottom. xAcc0
                // walks short edge 2-1, xAccBottom long edge 2-0, and xAccTop edge 1-0 below row
                // y1.
                int xAccBottom;
                int xAcc0 = xAccBottom = x2 << 14;
                if (y2 < 0) {
                    xAcc0 -= y2 * slope12CS;
                    xAccBottom -= y2 * slope02CS;
                    lum -= y2 * lumGradYStep;
                    z -= zGradYStep * y2;
                    y2 = 0;
                }
                int xAccTop = x1 << 14;
                if (y1 < 0) {
                    xAccTop -= slope01CS * y1;
                    y1 = 0;
                }
                // Short edge 2-1 is on the left when its slope is below edge 2-0's, so spans end
                // at xAccBottom. The loop after this block is the mirror, where spans start at
                // xAccBottom.
                if (slope12CS < slope02CS) {
                    int b = y0 - y1;
                    int t = y1 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawFlatSpan(SoftCanvas.pixels, y, 0, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                                xAccTop += slope01CS;
                                xAccBottom += slope02CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawFlatSpan(SoftCanvas.pixels, y, 0, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep);
                        xAcc0 += slope12CS;
                        xAccBottom += slope02CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
                int b = y0 - y1;
                int t = y1 - y2;
                int y = videoBase[y2];
                while (true) {
                    if (--t < 0) {
                        while (--b >= 0) {
                            drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep);
                            xAccTop += slope01CS;
                            xAccBottom += slope02CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                        return;
                    }
                    drawFlatSpan(SoftCanvas.pixels, y, 0, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep);
                    xAcc0 += slope12CS;
                    xAccBottom += slope02CS;
                    lum += lumGradYStep;
                    y += SoftCanvas.width;
                    z += zGradYStep;
                }
            }
        }
    }

    /**
     * This uses the same traversal as drawFlatTriangle, but only depth is interpolated. color is
     * written as given, with no palette lookup.
     */
    @Override
    public final void drawFlatSpan(int y0, int y1, int y2,
            int x0, int x1, int x2,
            float z0, float z1, float z2,
            int color) {
        // Setup matches drawFlatTriangle without the shading plane. Only deltas, slopes and depth
        // gradients are computed, and color is handed unchanged to every drawConstantSpan call.
        int dx01 = x1 - x0;
        int dy01 = y1 - y0;
        int dx02 = x2 - x0;
        int dy02 = y2 - y0;
        float dz01 = z1 - z0;
        float dz02 = z2 - z0;

        // Compute slopes for sides (18.14 fixed point)
        int slope12CS;
        if (y2 != y1) {
            slope12CS = (x2 - x1 << 14) / (y2 - y1);
        } else {
            slope12CS = 0;
        }
        int slope01CS;
        if (y1 != y0) {
            slope01CS = (dx01 << 14) / dy01;
        } else {
            slope01CS = 0;
        }
        int slope02CS;
        if (y2 != y0) {
            slope02CS = (dx02 << 14) / dy02;
        } else {
            slope02CS = 0;
        }

        int twoArea;
        if ((twoArea = dx01 * dy02 - dx02 * dy01) != 0) {
            // Compute z gradient steps
            float zGradXStep = (dz01 * dy02 - dz02 * dy01) / twoArea;
            float zGradYStep = (dz02 * dx01 - dz01 * dx02) / twoArea;

            // Take the row offsets of the video buffer, and its height
            int[] videoBase = state.buffer;
            int videoHeight = state.height;

            // This is the same topmost-vertex dispatch as drawFlatTriangle: y0 on ties, then y1
            // strictly above y0, then y2 strictly above both.
            if (y0 <= y1 && y0 <= y2) {
                // The top vertex is highest
                if (y0 < videoHeight) {
                    if (y1 > videoHeight) {
                        y1 = videoHeight;
                    }
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    // z starts one X step past the depth plane at column 0 of row y0, matching
                    // drawFlatTriangle, so each span reads it at column x + 1.
                    float z = z0 - zGradXStep * x0 + zGradXStep;
                    // Edge roles are as in drawFlatTriangle: long edge 0-2 in xAcc0, short edge
                    // 0-1 in xAccBottom, and edge 1-2 in xAccTop after the middle row.
                    if (y1 < y2) {
                        int xAccBottom;
                        int xAcc0 = xAccBottom = x0 << 14;
                        // Only the edges and z move when rows above the screen are skipped, since
                        // this method carries no lum.
                        if (y0 < 0) {
                            xAcc0 -= slope02CS * y0;
                            xAccBottom -= slope01CS * y0;
                            z -= zGradYStep * y0;
                            y0 = 0;
                        }
                        int xAccTop = x1 << 14;
                        if (y1 < 0) {
                            xAccTop -= slope12CS * y1;
                            y1 = 0;
                        }
                        if (y1 != y0 && slope02CS < slope01CS || y1 == y0 && slope02CS > slope12CS) {
                            int b = y2 - y1;
                            int t = y1 - y0;
                            int y = videoBase[y0];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        // drawConstantSpan gets color exactly as passed in, not a
                                        // palette index. state.mode then decides whether it is
                                        // written directly, blended, or not used at all.
                                        drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccTop >> 14, z, zGradXStep);
                                        xAcc0 += slope02CS;
                                        xAccTop += slope12CS;
                                        y += SoftCanvas.width;
                                        z += zGradYStep;
                                    }
                                    return;
                                }
                                drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccBottom >> 14, z, zGradXStep);
                                xAcc0 += slope02CS;
                                xAccBottom += slope01CS;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                        }
                        int b = y2 - y1;
                        int t = y1 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawConstantSpan(SoftCanvas.pixels, y, color, xAccTop >> 14, xAcc0 >> 14, z, zGradXStep);
                                    xAcc0 += slope02CS;
                                    xAccTop += slope12CS;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAcc0 >> 14, z, zGradXStep);
                            xAcc0 += slope02CS;
                            xAccBottom += slope01CS;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x0 << 14;
                    if (y0 < 0) {
                        xAcc0 -= slope02CS * y0;
                        xAccBottom -= slope01CS * y0;
                        z -= zGradYStep * y0;
                        y0 = 0;
                    }
                    int xAccTop = x2 << 14;
                    if (y2 < 0) {
                        xAccTop -= y2 * slope12CS;
                        y2 = 0;
                    }
                    // Same side test as drawFlatTriangle for the y2 <= y1 case, including the
                    // flat-top comparison between edges 2-1 and 0-1.
                    if (y2 != y0 && slope02CS < slope01CS || y2 == y0 && slope12CS > slope01CS) {
                        int b = y1 - y2;
                        int t = y2 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawConstantSpan(SoftCanvas.pixels, y, color, xAccTop >> 14, xAccBottom >> 14, z, zGradXStep);
                                    xAccTop += slope12CS;
                                    xAccBottom += slope01CS;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccBottom >> 14, z, zGradXStep);
                            xAcc0 += slope02CS;
                            xAccBottom += slope01CS;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    int b = y1 - y2;
                    int t = y2 - y0;
                    int y = videoBase[y0];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAccTop >> 14, z, zGradXStep);
                                xAccTop += slope12CS;
                                xAccBottom += slope01CS;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAcc0 >> 14, z, zGradXStep);
                        xAcc0 += slope02CS;
                        xAccBottom += slope01CS;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
            } else if (y1 <= y2) {
                // The second vertex is highest, so we begin drawing here.
                if (y1 < videoHeight) {
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    if (y0 > videoHeight) {
                        y0 = videoHeight;
                    }
                    float z = z1 - zGradXStep * x1 + zGradXStep;
                    // Vertex 1 on top and vertex 2 in the middle: edges 1-0, 1-2 and then 2-0, as
                    // in drawFlatTriangle.
                    if (y2 < y0) {
                        int xAccBottom;
                        int xAcc0 = xAccBottom = x1 << 14;
                        if (y1 < 0) {
                            xAcc0 -= slope01CS * y1;
                            xAccBottom -= slope12CS * y1;
                            z -= zGradYStep * y1;
                            y1 = 0;
                        }
                        int xAccTop = x2 << 14;
                        if (y2 < 0) {
                            xAccTop -= y2 * slope02CS;
                            y2 = 0;
                        }
                        if (y2 != y1 && slope01CS < slope12CS || y2 == y1 && slope01CS > slope02CS) {
                            int b = y0 - y2;
                            int t = y2 - y1;
                            int y = videoBase[y1];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccTop >> 14, z, zGradXStep);
                                        xAcc0 += slope01CS;
                                        xAccTop += slope02CS;
                                        y += SoftCanvas.width;
                                        z += zGradYStep;
                                    }
                                    return;
                                }
                                drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccBottom >> 14, z, zGradXStep);
                                xAcc0 += slope01CS;
                                xAccBottom += slope12CS;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                        }
                        int b = y0 - y2;
                        int t = y2 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawConstantSpan(SoftCanvas.pixels, y, color, xAccTop >> 14, xAcc0 >> 14, z, zGradXStep);
                                    xAcc0 += slope01CS;
                                    xAccTop += slope02CS;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAcc0 >> 14, z, zGradXStep);
                            xAcc0 += slope01CS;
                            xAccBottom += slope12CS;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x1 << 14;
                    if (y1 < 0) {
                        xAcc0 -= slope01CS * y1;
                        xAccBottom -= slope12CS * y1;
                        z -= zGradYStep * y1;
                        y1 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slope02CS * y0;
                        y0 = 0;
                    }
                    // Vertex 0 is the middle below top vertex 1, and only slopes decide the side
                    // here.
                    if (slope01CS < slope12CS) {
                        int b = y2 - y0;
                        int t = y0 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawConstantSpan(SoftCanvas.pixels, y, color, xAccTop >> 14, xAccBottom >> 14, z, zGradXStep);
                                    xAccTop += slope02CS;
                                    xAccBottom += slope12CS;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccBottom >> 14, z, zGradXStep);
                            xAcc0 += slope01CS;
                            xAccBottom += slope12CS;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    int b = y2 - y0;
                    int t = y0 - y1;
                    int y = videoBase[y1];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAccTop >> 14, z, zGradXStep);
                                xAccTop += slope02CS;
                                xAccBottom += slope12CS;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAcc0 >> 14, z, zGradXStep);
                        xAcc0 += slope01CS;
                        xAccBottom += slope12CS;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
            } else if (y2 < videoHeight) {
                // The third vertex is highest, so we begin drawing here.
                if (y0 > videoHeight) {
                    y0 = videoHeight;
                }
                if (y1 > videoHeight) {
                    y1 = videoHeight;
                }
                float z = z2 - zGradXStep * x2 + zGradXStep;
                // Vertex 2 on top with vertex 0 in the middle. The long edge 2-1 is carried in
                // xAcc0 and edge 0-1 in xAccTop.
                if (y0 < y1) {
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x2 << 14;
                    if (y2 < 0) {
                        xAcc0 -= y2 * slope12CS;
                        xAccBottom -= y2 * slope02CS;
                        z -= zGradYStep * y2;
                        y2 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slope01CS * y0;
                        y0 = 0;
                    }
                    if (slope12CS < slope02CS) {
                        int b = y1 - y0;
                        int t = y0 - y2;
                        int y = videoBase[y2];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccTop >> 14, z, zGradXStep);
                                    xAcc0 += slope12CS;
                                    xAccTop += slope01CS;
                                    y += SoftCanvas.width;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccBottom >> 14, z, zGradXStep);
                            xAcc0 += slope12CS;
                            xAccBottom += slope02CS;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                    }
                    int b = y1 - y0;
                    int t = y0 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawConstantSpan(SoftCanvas.pixels, y, color, xAccTop >> 14, xAcc0 >> 14, z, zGradXStep);
                                xAcc0 += slope12CS;
                                xAccTop += slope01CS;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAcc0 >> 14, z, zGradXStep);
                        xAcc0 += slope12CS;
                        xAccBottom += slope02CS;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
                int xAccBottom;
                int xAcc0 = xAccBottom = x2 << 14;
                if (y2 < 0) {
                    xAcc0 -= y2 * slope12CS;
                    xAccBottom -= y2 * slope02CS;
                    z -= zGradYStep * y2;
                    y2 = 0;
                }
                int xAccTop = x1 << 14;
                if (y1 < 0) {
                    xAccTop -= slope01CS * y1;
                    y1 = 0;
                }
                // Vertex 2 on top with vertex 1 in the middle. When edge 2-1 is on the left, spans
                // end at the long edge 2-0.
                if (slope12CS < slope02CS) {
                    int b = y0 - y1;
                    int t = y1 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawConstantSpan(SoftCanvas.pixels, y, color, xAccTop >> 14, xAccBottom >> 14, z, zGradXStep);
                                xAccTop += slope01CS;
                                xAccBottom += slope02CS;
                                y += SoftCanvas.width;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawConstantSpan(SoftCanvas.pixels, y, color, xAcc0 >> 14, xAccBottom >> 14, z, zGradXStep);
                        xAcc0 += slope12CS;
                        xAccBottom += slope02CS;
                        y += SoftCanvas.width;
                        z += zGradYStep;
                    }
                }
                int b = y0 - y1;
                int t = y1 - y2;
                int y = videoBase[y2];
                while (true) {
                    if (--t < 0) {
                        while (--b >= 0) {
                            drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAccTop >> 14, z, zGradXStep);
                            xAccTop += slope01CS;
                            xAccBottom += slope02CS;
                            y += SoftCanvas.width;
                            z += zGradYStep;
                        }
                        return;
                    }
                    drawConstantSpan(SoftCanvas.pixels, y, color, xAccBottom >> 14, xAcc0 >> 14, z, zGradXStep);
                    xAcc0 += slope12CS;
                    xAccBottom += slope02CS;
                    y += SoftCanvas.width;
                    z += zGradYStep;
                }
            }
        }
    }

    /**
     * This draws a perspective-textured, shaded triangle. Edge walking matches drawFlatTriangle. In
     * addition, three row values u, v and w are carried down the rows, and drawMappedSpan divides
     * u and v by w for texel coordinates. Here lum scales texel channels through light rather than
     * indexing the palette.
     */
    @Override
    public final void drawTexturedTriangle(int y0, int y1, int y2,
            int x0, int x1, int x2,
            float z0, float z1, float z2,
            int lum0, int lum1, int lum2,
            int u0, int v0, int w0,
            int u1, int v1, int w1,
            int u2, int v2, int w2,
            int mapno) {
        // A null result from getPixels selects the untextured fallback. Otherwise the array is
        // passed to every span as the texel source.
        int[] texture;
        // If the texture does not exist, treat it like a shaded polygon
        if ((texture = state.texture.getPixels(mapno)) == null) {
            // Without texture data, the map's single color is shaded per vertex and drawn by
            // drawFlatTriangle, which reads those values as palette indices. This path returns
            // before smooth and transparent are set.
            int color = state.texture.getColor(mapno);
            drawFlatTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, Rasterizer.shade(color, lum0),
                    Rasterizer.shade(color, lum1), Rasterizer.shade(color, lum2));
            return;
        }
        // smooth picks the 64x64 texel path in the span methods, and transparent picks the
        // variants that skip texels of 0. Both are fields, so they stay as set here until another
        // textured triangle sets them again.
        smooth = state.texture.isSmallTile(mapno);
        transparent = state.texture.hasAlpha(mapno);

        int dx01 = x1 - x0;
        int dy01 = y1 - y0;
        int dx02 = x2 - x0;
        int dy02 = y2 - y0;
        int dlum01 = lum1 - lum0;
        int dlum02 = lum2 - lum0;

        // Compute slopes for sides
        int slopeTopScaled = 0;
        // slopeTopScaled walks edge 0-1, slope0TS edge 1-2 and slope02CS edge 0-2, all in 18.14
        // fixed point. They take the places of slope01CS, slope12CS and slope02CS in
        // drawFlatTriangle.
        if (y1 != y0) {
            slopeTopScaled = (x1 - x0 << 14) / (y1 - y0);
        }
        int slope0TS = 0;
        if (y2 != y1) {
            slope0TS = (x2 - x1 << 14) / (y2 - y1);
        }
        int slope02CS = 0;
        if (y2 != y0) {
            // slope02CS is taken from vertex 2 toward vertex 0. This gives the same value as from
            // 0 to 2, because negating both operands does not change a truncating Java division.
            slope02CS = (x0 - x2 << 14) / (y0 - y2);
        }

        int twoArea;
        if ((twoArea = dx01 * dy02 - dx02 * dy01) != 0) {
            // Luminance steps carry 9 fractional bits here, one more than in drawFlatTriangle.
            // Spans take light = shade >> 8, so light is twice the plane value. Example: a flat
            // lum of 64 gives shade 64 << 9 = 32768 and light 128.
            int lumGradXStep = (dlum01 * dy02 - dlum02 * dy01 << 9) / twoArea;
            int lumGradYStep = (dlum02 * dx01 - dlum01 * dx02 << 9) / twoArea;
            float dz01 = z1 - z0;
            float dz02 = z2 - z0;
            float zGradXStep = (dz01 * dy02 - dz02 * dy01) / twoArea;
            float zGradYStep = (dz02 * dx01 - dz01 * dx02) / twoArea;

            // Texture-space gradients; the X steps cover eight pixels
            int scale = state.dirty ? state.scale : 512;
            // Each vertex's u, v, w triple is reduced to two differences, u - v and w - u.
            // Products of these with u, taken across vertex pairs, give for each of u, v and w a
            // constant term (duog0, dvog0, dwog0), a per-row term (duoh0 and partners) and an
            // eight-column term (duoh2 and partners).
            int meanAndDiff0 = u0 - v0;
            int meanAndDiff1 = u1 - v1;
            int meanAndDiff2 = u2 - v2;
            int u0SubW0 = w0 - u0;
            int u1SubW1 = w1 - u1;
            int u2SubW2 = w2 - u2;
            // The constant terms stay in int, so their products and the << 14 wrap modulo 2^32 if
            // they exceed that range; only the row and column terms are widened to long.
            int duog0 = u0SubW0 * u1 - u1SubW1 * u0 << 14;
            // Only the step terms are divided by scale. With dirty off, scale is 512, so a
            // cross term of 1 gives (1 << 17) / 512 = 256 per eight columns, or 32 per column. The
            // value is widened to long before the shifts and the divide, then narrowed to int by
            // truncation.
            int duoh2 = (int) (((long) (u1SubW1 * u2 - u1 * u2SubW2) << 3 << 14) / scale);
            // duoh0 is the per-row step of the u term. It lacks the << 3 of duoh2, so each row
            // adds it once; dvoh0 and dwoh0 are formed the same way for v and w.
            int duoh0 = (int) (((long) (u0 * u2SubW2 - u2 * u0SubW0) << 14) / scale);
            int dvog0 = u1 * meanAndDiff0 - u0 * meanAndDiff1 << 14;
            int dvoh2 = (int) (((long) (u2 * meanAndDiff1 - u1 * meanAndDiff2) << 3 << 14) / scale);
            int dvoh0 = (int) (((long) (u0 * meanAndDiff2 - u2 * meanAndDiff0) << 14) / scale);
            int dwog0 = meanAndDiff1 * u0SubW0 - u1SubW1 * meanAndDiff0 << 14;
            int dwoh2 = (int) (((long) (u1SubW1 * meanAndDiff2 - meanAndDiff1 * u2SubW2) << 3 << 14) / scale);
            int dwoh0 = (int) (((long) (u2SubW2 * meanAndDiff0 - u0SubW0 * meanAndDiff2) << 14) / scale);

            int[] videoBase = state.buffer;
            int videoHeight = state.height;

            // This is the same topmost-vertex dispatch as drawFlatTriangle.
            if (y0 <= y1 && y0 <= y2) {
                // The top vertex is highest
                if (y0 < videoHeight) {
                    if (y1 > videoHeight) {
                        y1 = videoHeight;
                    }
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    int lum = lumGradXStep + ((lum0 << 9) - lumGradXStep * x0);
                    float z = z0 - zGradXStep * x0 + zGradXStep;
                    if (y1 < y2) {
                        int xAccBottom;
                        int xAcc0 = xAccBottom = x0 << 14;
                        if (y0 < 0) {
                            xAcc0 -= slope02CS * y0;
                            xAccBottom -= slopeTopScaled * y0;
                            lum -= lumGradYStep * y0;
                            z -= zGradYStep * y0;
                            y0 = 0;
                        }
                        int xAccTop = x1 << 14;
                        if (y1 < 0) {
                            xAccTop -= slope0TS * y1;
                            y1 = 0;
                        }
                        // The texture accumulators start at the first drawn row, measured from
                        // state.centerY. dY uses y0 after clipping, so rows skipped above the
                        // screen are already counted. Example: with centerY 240 and a top row
                        // clipped to 0, dY is -240 and u is duog0 - 240 * duoh0.
                        int dY = y0 - state.centerY;
                        int u = duog0 + duoh0 * dY;
                        int v = dvog0 + dvoh0 * dY;
                        int w = dwog0 + dwoh0 * dY;
                        // This is the same side test as in drawFlatTriangle. On a flat top, edge
                        // 0-2 is compared with edge 1-2.
                        if (y1 != y0 && slope02CS < slopeTopScaled || y1 == y0 && slope02CS > slope0TS) {
                            int b = y2 - y1;
                            int t = y1 - y0;
                            int y = videoBase[y0];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        // Spans get the row's u, v and w and the eight-column
                                        // steps; drawMappedSpan itself moves them from
                                        // state.centerX to the span's first column.
                                        drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                                duoh2, dvoh2, dwoh2);
                                        xAcc0 += slope02CS;
                                        xAccTop += slope0TS;
                                        lum += lumGradYStep;
                                        y += SoftCanvas.width;
                                        // Texture row terms advance in step with the edges, by one
                                        // duoh0, dvoh0 and dwoh0 per row.
                                        u += duoh0;
                                        v += dvoh0;
                                        w += dwoh0;
                                        z += zGradYStep;
                                    }
                                    return;
                                }
                                drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAcc0 += slope02CS;
                                xAccBottom += slopeTopScaled;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                        }
                        int b = y2 - y1;
                        int t = y1 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAcc0 += slope02CS;
                                    xAccTop += slope0TS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slope02CS;
                            xAccBottom += slopeTopScaled;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x0 << 14;
                    if (y0 < 0) {
                        xAcc0 -= slope02CS * y0;
                        xAccBottom -= slopeTopScaled * y0;
                        lum -= lumGradYStep * y0;
                        z -= zGradYStep * y0;
                        y0 = 0;
                    }
                    int xAccTop = x2 << 14;
                    if (y2 < 0) {
                        xAccTop -= y2 * slope0TS;
                        y2 = 0;
                    }
                    // In the y2 <= y1 case the accumulators are likewise set up after clipping, so
                    // they begin at the clipped row y0.
                    int dY = y0 - state.centerY;
                    int u = duog0 + duoh0 * dY;
                    int v = dvog0 + dvoh0 * dY;
                    int w = dwog0 + dwoh0 * dY;
                    // Short edge 0-2 is on the left when its slope is smaller than long edge
                    // 0-1's. On a flat top, edge 2-1 (slope0TS) is compared with 0-1 instead.
                    if (y2 != y0 && slope02CS < slopeTopScaled || y2 == y0 && slope0TS > slopeTopScaled) {
                        int b = y1 - y2;
                        int t = y2 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAccTop += slope0TS;
                                    xAccBottom += slopeTopScaled;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slope02CS;
                            xAccBottom += slopeTopScaled;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int b = y1 - y2;
                    int t = y2 - y0;
                    int y = videoBase[y0];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAccTop += slope0TS;
                                xAccBottom += slopeTopScaled;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slope02CS;
                        xAccBottom += slopeTopScaled;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
            } else if (y1 <= y2) {
                // The second vertex is highest, so we begin drawing here.
                if (y1 < videoHeight) {
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    if (y0 > videoHeight) {
                        y0 = videoHeight;
                    }
                    // Vertex 1 on top: lum starts from lum1 shifted 9 bits, the plane at column 0
                    // of row y1 plus one X step.
                    int lum = lumGradXStep + ((lum1 << 9) - x1 * lumGradXStep);
                    float z = z1 - zGradXStep * x1 + zGradXStep;
                    if (y2 < y0) {
                        int xAccBottom;
                        int xAcc0 = xAccBottom = x1 << 14;
                        if (y1 < 0) {
                            xAcc0 -= slopeTopScaled * y1;
                            xAccBottom -= slope0TS * y1;
                            lum -= lumGradYStep * y1;
                            z -= zGradYStep * y1;
                            y1 = 0;
                        }
                        int xAccTop = x2 << 14;
                        if (y2 < 0) {
                            xAccTop -= y2 * slope02CS;
                            y2 = 0;
                        }
                        // Texture row terms start at the clipped row y1, because vertex 1 is the
                        // topmost here.
                        int dY = y1 - state.centerY;
                        int u = duog0 + duoh0 * dY;
                        int v = dvog0 + dvoh0 * dY;
                        int w = dwog0 + dwoh0 * dY;
                        // Long edge 1-0 (slopeTopScaled) is on the left when its slope is below
                        // edge 1-2's (slope0TS). On a flat top it is compared with edge 2-0 in
                        // slope02CS.
                        if (y2 != y1 && slopeTopScaled < slope0TS || y2 == y1 && slopeTopScaled > slope02CS) {
                            int b = y0 - y2;
                            int t = y2 - y1;
                            int y = videoBase[y1];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                                duoh2, dvoh2, dwoh2);
                                        xAcc0 += slopeTopScaled;
                                        xAccTop += slope02CS;
                                        lum += lumGradYStep;
                                        y += SoftCanvas.width;
                                        u += duoh0;
                                        v += dvoh0;
                                        w += dwoh0;
                                        z += zGradYStep;
                                    }
                                    return;
                                }
                                drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAcc0 += slopeTopScaled;
                                xAccBottom += slope0TS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                        }
                        int b = y0 - y2;
                        int t = y2 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAcc0 += slopeTopScaled;
                                    xAccTop += slope02CS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slopeTopScaled;
                            xAccBottom += slope0TS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x1 << 14;
                    if (y1 < 0) {
                        xAcc0 -= slopeTopScaled * y1;
                        xAccBottom -= slope0TS * y1;
                        lum -= lumGradYStep * y1;
                        z -= zGradYStep * y1;
                        y1 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slope02CS * y0;
                        y0 = 0;
                    }
                    int dY = y1 - state.centerY;
                    int u = duog0 + duoh0 * dY;
                    int v = dvog0 + dvoh0 * dY;
                    int w = dwog0 + dwoh0 * dY;
                    // As in the matching branch of drawFlatTriangle there is no flat-top term:
                    // short edge 1-0 is left of long edge 1-2 when its slope is smaller.
                    if (slopeTopScaled < slope0TS) {
                        int b = y2 - y0;
                        int t = y0 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAccTop += slope02CS;
                                    xAccBottom += slope0TS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slopeTopScaled;
                            xAccBottom += slope0TS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int b = y2 - y0;
                    int t = y0 - y1;
                    int y = videoBase[y1];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAccTop += slope02CS;
                                xAccBottom += slope0TS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slopeTopScaled;
                        xAccBottom += slope0TS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
            } else if (y2 < videoHeight) {
                // The third vertex is highest, so we begin drawing here.
                if (y0 > videoHeight) {
                    y0 = videoHeight;
                }
                if (y1 > videoHeight) {
                    y1 = videoHeight;
                }
                // Vertex 2 on top: lum comes from lum2 with 9 fractional bits and z from z2, both
                // one X step past column 0 of row y2.
                int lum = (lum2 << 9) - lumGradXStep * x2 + lumGradXStep;
                float z = z2 - zGradXStep * x2 + zGradXStep;
                if (y0 < y1) {
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x2 << 14;
                    if (y2 < 0) {
                        xAcc0 -= y2 * slope0TS;
                        xAccBottom -= y2 * slope02CS;
                        lum -= y2 * lumGradYStep;
                        z -= zGradYStep * y2;
                        y2 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slopeTopScaled * y0;
                        y0 = 0;
                    }
                    // Row terms begin at the clipped row y2, measured from state.centerY.
                    int dY = y2 - state.centerY;
                    int u = duog0 + duoh0 * dY;
                    int v = dvog0 + dvoh0 * dY;
                    int w = dwog0 + dwoh0 * dY;
                    // Long edge 2-1 (slope0TS) is on the left when its slope is below edge 2-0's
                    // (slope02CS).
                    if (slope0TS < slope02CS) {
                        int b = y1 - y0;
                        int t = y0 - y2;
                        int y = videoBase[y2];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAcc0 += slope0TS;
                                    xAccTop += slopeTopScaled;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slope0TS;
                            xAccBottom += slope02CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int b = y1 - y0;
                    int t = y0 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAcc0 += slope0TS;
                                xAccTop += slopeTopScaled;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slope0TS;
                        xAccBottom += slope02CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
                int xAccBottom;
                int xAcc0 = xAccBottom = x2 << 14;
                if (y2 < 0) {
                    xAcc0 -= y2 * slope0TS;
                    xAccBottom -= y2 * slope02CS;
                    lum -= y2 * lumGradYStep;
                    z -= zGradYStep * y2;
                    y2 = 0;
                }
                int xAccTop = x1 << 14;
                if (y1 < 0) {
                    xAccTop -= slopeTopScaled * y1;
                    y1 = 0;
                }
                int dY = y2 - state.centerY;
                int u = duog0 + duoh0 * dY;
                int v = dvog0 + dvoh0 * dY;
                int w = dwog0 + dwoh0 * dY;
                // Vertex 1 is the middle. Short edge 2-1 is left of long edge 2-0 when its slope
                // is smaller, and edge 1-0 (slopeTopScaled) takes over below row y1.
                if (slope0TS < slope02CS) {
                    int b = y0 - y1;
                    int t = y1 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAccTop += slopeTopScaled;
                                xAccBottom += slope02CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slope0TS;
                        xAccBottom += slope02CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
                int b = y0 - y1;
                int t = y1 - y2;
                int y = videoBase[y2];
                while (true) {
                    if (--t < 0) {
                        while (--b >= 0) {
                            drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAccTop += slopeTopScaled;
                            xAccBottom += slope02CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                        return;
                    }
                    drawMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                            duoh2, dvoh2, dwoh2);
                    xAcc0 += slope0TS;
                    xAccBottom += slope02CS;
                    lum += lumGradYStep;
                    y += SoftCanvas.width;
                    u += duoh0;
                    v += dvoh0;
                    w += dwoh0;
                    z += zGradYStep;
                }
            }
        }
    }

    /**
     * Uses the same traversal, fallback and texture setup as drawTexturedTriangle with two
     * differences. The X texture steps cover one column instead of eight, and every row goes to
     * drawExactMappedSpan, which divides only at the two ends of each span. lum again carries 9
     * fractional bits.
     */
    @Override
    public final void drawTexturedTriangleBlend(int y0, int y1, int y2,
            int x0, int x1, int x2,
            float z0, float z1, float z2,
            int lum0, int lum1, int lum2,
            int u0, int v0, int w0,
            int u1, int v1, int w1,
            int u2, int v2, int w2,
            int mapno) {
        int[] texture;
        // If the texture does not exist, treat it like a shaded polygon
        if ((texture = state.texture.getPixels(mapno)) == null) {
            // As in drawTexturedTriangle, a null texel array means the map has only a color, and
            // the triangle is drawn untextured through drawFlatTriangle.
            int color = state.texture.getColor(mapno);
            drawFlatTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, Rasterizer.shade(color, lum0),
                    Rasterizer.shade(color, lum1), Rasterizer.shade(color, lum2));
            return;
        }
        // These fields are set before any span runs. drawExactMappedSpan reads smooth for the
        // texel size and transparent to decide whether texels of 0 are skipped.
        smooth = state.texture.isSmallTile(mapno);
        transparent = state.texture.hasAlpha(mapno);

        int dx01 = x1 - x0;
        int dy01 = y1 - y0;
        int dx02 = x2 - x0;
        int dy02 = y2 - y0;
        int dlum01 = lum1 - lum0;
        int dlum02 = lum2 - lum0;

        // Compute slopes for sides
        int slopeTopScaled = 0;
        if (y1 != y0) {
            slopeTopScaled = (x1 - x0 << 14) / (y1 - y0);
        }
        int slope0TS = 0;
        if (y2 != y1) {
            slope0TS = (x2 - x1 << 14) / (y2 - y1);
        }
        int slope02CS = 0;
        if (y2 != y0) {
            slope02CS = (x0 - x2 << 14) / (y0 - y2);
        }

        int twoArea;
        if ((twoArea = dx01 * dy02 - dx02 * dy01) != 0) {
            // The lum gradients use << 9 as in drawTexturedTriangle, so spans compute light =
            // shade >> 8 at twice the lum value.
            int lumGradXStep = (dlum01 * dy02 - dlum02 * dy01 << 9) / twoArea;
            int lumGradYStep = (dlum02 * dx01 - dlum01 * dx02 << 9) / twoArea;
            float dz01 = z1 - z0;
            float dz02 = z2 - z0;
            float zGradXStep = (dz01 * dy02 - dz02 * dy01) / twoArea;
            float zGradYStep = (dz02 * dx01 - dz01 * dx02) / twoArea;

            // Texture-space gradients; the X steps cover one pixel
            int scale = state.dirty ? state.scale : 512;
            int meanAndDiff0 = u0 - v0;
            int meanAndDiff1 = u1 - v1;
            int meanAndDiff2 = u2 - v2;
            int u0SubW0 = w0 - u0;
            int u1SubW1 = w1 - u1;
            int u2SubW2 = w2 - u2;
            int duog0 = u0SubW0 * u1 - u1SubW1 * u0 << 14;
            // There is no << 3 here. duoh2, dvoh2 and dwoh2 are per-column steps, because
            // drawExactMappedSpan multiplies them by a column distance and by the span length
            // directly instead of shifting them right by 3.
            int duoh2 = (int) (((long) (u1SubW1 * u2 - u1 * u2SubW2) << 14) / scale);
            int duoh0 = (int) (((long) (u0 * u2SubW2 - u2 * u0SubW0) << 14) / scale);
            int dvog0 = u1 * meanAndDiff0 - u0 * meanAndDiff1 << 14;
            int dvoh2 = (int) (((long) (u2 * meanAndDiff1 - u1 * meanAndDiff2) << 14) / scale);
            int dvoh0 = (int) (((long) (u0 * meanAndDiff2 - u2 * meanAndDiff0) << 14) / scale);
            int dwog0 = meanAndDiff1 * u0SubW0 - u1SubW1 * meanAndDiff0 << 14;
            int dwoh2 = (int) (((long) (u1SubW1 * meanAndDiff2 - meanAndDiff1 * u2SubW2) << 14) / scale);
            int dwoh0 = (int) (((long) (u2SubW2 * meanAndDiff0 - u0SubW0 * meanAndDiff2) << 14) / scale);

            int[] videoBase = state.buffer;
            int videoHeight = state.height;

            if (y0 <= y1 && y0 <= y2) {
                // The top vertex is highest
                if (y0 < videoHeight) {
                    if (y1 > videoHeight) {
                        y1 = videoHeight;
                    }
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    int lum = lumGradXStep + ((lum0 << 9) - lumGradXStep * x0);
                    float z = z0 - zGradXStep * x0 + zGradXStep;
                    if (y1 < y2) {
                        int xAccBottom;
                        int xAcc0 = xAccBottom = x0 << 14;
                        if (y0 < 0) {
                            xAcc0 -= slope02CS * y0;
                            xAccBottom -= slopeTopScaled * y0;
                            z -= zGradYStep * y0;
                            lum -= lumGradYStep * y0;
                            y0 = 0;
                        }
                        int xAccTop = x1 << 14;
                        if (y1 < 0) {
                            xAccTop -= slope0TS * y1;
                            y1 = 0;
                        }
                        // dY again uses the clipped top row, so the starting u, v and w belong to
                        // the first drawn row.
                        int dY = y0 - state.centerY;
                        int u = duog0 + duoh0 * dY;
                        int v = dvog0 + dvoh0 * dY;
                        int w = dwog0 + dwoh0 * dY;
                        if (y1 != y0 && slope02CS < slopeTopScaled || y1 == y0 && slope02CS > slope0TS) {
                            int b = y2 - y1;
                            int t = y1 - y0;
                            int y = videoBase[y0];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        // Each row goes to drawExactMappedSpan with per-column
                                        // texture steps. That method divides at the first column
                                        // and at one past the last column and steps linearly in
                                        // between.
                                        drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                                duoh2, dvoh2, dwoh2);
                                        xAcc0 += slope02CS;
                                        xAccTop += slope0TS;
                                        lum += lumGradYStep;
                                        y += SoftCanvas.width;
                                        u += duoh0;
                                        v += dvoh0;
                                        w += dwoh0;
                                        z += zGradYStep;
                                    }
                                    return;
                                }
                                drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAcc0 += slope02CS;
                                xAccBottom += slopeTopScaled;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                        }
                        int b = y2 - y1;
                        int t = y1 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAcc0 += slope02CS;
                                    xAccTop += slope0TS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slope02CS;
                            xAccBottom += slopeTopScaled;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x0 << 14;
                    if (y0 < 0) {
                        xAcc0 -= slope02CS * y0;
                        xAccBottom -= slopeTopScaled * y0;
                        z -= zGradYStep * y0;
                        lum -= lumGradYStep * y0;
                        y0 = 0;
                    }
                    int xAccTop = x2 << 14;
                    if (y2 < 0) {
                        xAccTop -= y2 * slope0TS;
                        y2 = 0;
                    }
                    int dY = y0 - state.centerY;
                    int u = duog0 + duoh0 * dY;
                    int v = dvog0 + dvoh0 * dY;
                    int w = dwog0 + dwoh0 * dY;
                    // Short edge 0-2 is on the left when its slope is smaller than long edge
                    // 0-1's. On a flat top, edge 2-1 (slope0TS) is compared instead.
                    if (y2 != y0 && slope02CS < slopeTopScaled || y2 == y0 && slope0TS > slopeTopScaled) {
                        int b = y1 - y2;
                        int t = y2 - y0;
                        int y = videoBase[y0];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAccTop += slope0TS;
                                    xAccBottom += slopeTopScaled;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slope02CS;
                            xAccBottom += slopeTopScaled;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int b = y1 - y2;
                    int t = y2 - y0;
                    int y = videoBase[y0];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAccTop += slope0TS;
                                xAccBottom += slopeTopScaled;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slope02CS;
                        xAccBottom += slopeTopScaled;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
            } else if (y1 <= y2) {
                // The second vertex is highest, so we begin drawing here.
                if (y1 < videoHeight) {
                    if (y2 > videoHeight) {
                        y2 = videoHeight;
                    }
                    if (y0 > videoHeight) {
                        y0 = videoHeight;
                    }
                    // Vertex 1 on top: lum and z start from vertex 1, one X step past column 0 of
                    // row y1.
                    int lum = lumGradXStep + ((lum1 << 9) - x1 * lumGradXStep);
                    float z = z1 - zGradXStep * x1 + zGradXStep;
                    if (y2 < y0) {
                        int xAccBottom;
                        int xAcc0 = xAccBottom = x1 << 14;
                        if (y1 < 0) {
                            xAcc0 -= slopeTopScaled * y1;
                            xAccBottom -= slope0TS * y1;
                            z -= zGradYStep * y1;
                            lum -= lumGradYStep * y1;
                            y1 = 0;
                        }
                        int xAccTop = x2 << 14;
                        if (y2 < 0) {
                            xAccTop -= y2 * slope02CS;
                            y2 = 0;
                        }
                        int dY = y1 - state.centerY;
                        int u = duog0 + duoh0 * dY;
                        int v = dvog0 + dvoh0 * dY;
                        int w = dwog0 + dwoh0 * dY;
                        // Long edge 1-0 is on the left when slopeTopScaled is below slope0TS. A
                        // flat top compares it with edge 2-0.
                        if (y2 != y1 && slopeTopScaled < slope0TS || y2 == y1 && slopeTopScaled > slope02CS) {
                            int b = y0 - y2;
                            int t = y2 - y1;
                            int y = videoBase[y1];
                            while (true) {
                                if (--t < 0) {
                                    while (--b >= 0) {
                                        drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                                duoh2, dvoh2, dwoh2);
                                        xAcc0 += slopeTopScaled;
                                        xAccTop += slope02CS;
                                        lum += lumGradYStep;
                                        y += SoftCanvas.width;
                                        u += duoh0;
                                        v += dvoh0;
                                        w += dwoh0;
                                        z += zGradYStep;
                                    }
                                    return;
                                }
                                drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAcc0 += slopeTopScaled;
                                xAccBottom += slope0TS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                        }
                        int b = y0 - y2;
                        int t = y2 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAcc0 += slopeTopScaled;
                                    xAccTop += slope02CS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slopeTopScaled;
                            xAccBottom += slope0TS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x1 << 14;
                    if (y1 < 0) {
                        xAcc0 -= slopeTopScaled * y1;
                        xAccBottom -= slope0TS * y1;
                        z -= zGradYStep * y1;
                        lum -= lumGradYStep * y1;
                        y1 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slope02CS * y0;
                        y0 = 0;
                    }
                    int dY = y1 - state.centerY;
                    int u = duog0 + duoh0 * dY;
                    int v = dvog0 + dvoh0 * dY;
                    int w = dwog0 + dwoh0 * dY;
                    // Vertex 0 is the middle, and only slopes decide the side, since y1 was
                    // strictly above y0.
                    if (slopeTopScaled < slope0TS) {
                        int b = y2 - y0;
                        int t = y0 - y1;
                        int y = videoBase[y1];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAccTop += slope02CS;
                                    xAccBottom += slope0TS;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slopeTopScaled;
                            xAccBottom += slope0TS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int b = y2 - y0;
                    int t = y0 - y1;
                    int y = videoBase[y1];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAccTop += slope02CS;
                                xAccBottom += slope0TS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slopeTopScaled;
                        xAccBottom += slope0TS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
            } else if (y2 < videoHeight) {
                // The third vertex is highest, so we begin drawing here.
                if (y0 > videoHeight) {
                    y0 = videoHeight;
                }
                if (y1 > videoHeight) {
                    y1 = videoHeight;
                }
                // Vertex 2 on top: lum and z are set up from vertex 2.
                int lum = (lum2 << 9) - lumGradXStep * x2 + lumGradXStep;
                float z = z2 - zGradXStep * x2 + zGradXStep;
                if (y0 < y1) {
                    int xAccBottom;
                    int xAcc0 = xAccBottom = x2 << 14;
                    if (y2 < 0) {
                        xAcc0 -= y2 * slope0TS;
                        xAccBottom -= y2 * slope02CS;
                        z -= zGradYStep * y2;
                        lum -= y2 * lumGradYStep;
                        y2 = 0;
                    }
                    int xAccTop = x0 << 14;
                    if (y0 < 0) {
                        xAccTop -= slopeTopScaled * y0;
                        y0 = 0;
                    }
                    int dY = y2 - state.centerY;
                    int u = duog0 + duoh0 * dY;
                    int v = dvog0 + dvoh0 * dY;
                    int w = dwog0 + dwoh0 * dY;
                    // Long edge 2-1 (slope0TS) is left of short edge 2-0 when its slope is
                    // smaller.
                    if (slope0TS < slope02CS) {
                        int b = y1 - y0;
                        int t = y0 - y2;
                        int y = videoBase[y2];
                        while (true) {
                            if (--t < 0) {
                                while (--b >= 0) {
                                    drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                            duoh2, dvoh2, dwoh2);
                                    xAcc0 += slope0TS;
                                    xAccTop += slopeTopScaled;
                                    lum += lumGradYStep;
                                    y += SoftCanvas.width;
                                    u += duoh0;
                                    v += dvoh0;
                                    w += dwoh0;
                                    z += zGradYStep;
                                }
                                return;
                            }
                            drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAcc0 += slope0TS;
                            xAccBottom += slope02CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                    }
                    int b = y1 - y0;
                    int t = y0 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAcc0 += slope0TS;
                                xAccTop += slopeTopScaled;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slope0TS;
                        xAccBottom += slope02CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
                int xAccBottom;
                int xAcc0 = xAccBottom = x2 << 14;
                if (y2 < 0) {
                    xAcc0 -= y2 * slope0TS;
                    xAccBottom -= y2 * slope02CS;
                    z -= zGradYStep * y2;
                    lum -= y2 * lumGradYStep;
                    y2 = 0;
                }
                int xAccTop = x1 << 14;
                if (y1 < 0) {
                    xAccTop -= slopeTopScaled * y1;
                    y1 = 0;
                }
                int dY = y2 - state.centerY;
                int u = duog0 + duoh0 * dY;
                int v = dvog0 + dvoh0 * dY;
                int w = dwog0 + dwoh0 * dY;
                // Vertex 1 is the middle: short edge 2-1 is left of long edge 2-0 when its slope
                // is smaller.
                if (slope0TS < slope02CS) {
                    int b = y0 - y1;
                    int t = y1 - y2;
                    int y = videoBase[y2];
                    while (true) {
                        if (--t < 0) {
                            while (--b >= 0) {
                                drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccTop >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                        duoh2, dvoh2, dwoh2);
                                xAccTop += slopeTopScaled;
                                xAccBottom += slope02CS;
                                lum += lumGradYStep;
                                y += SoftCanvas.width;
                                u += duoh0;
                                v += dvoh0;
                                w += dwoh0;
                                z += zGradYStep;
                            }
                            return;
                        }
                        drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAcc0 >> 14, xAccBottom >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                duoh2, dvoh2, dwoh2);
                        xAcc0 += slope0TS;
                        xAccBottom += slope02CS;
                        lum += lumGradYStep;
                        y += SoftCanvas.width;
                        u += duoh0;
                        v += dvoh0;
                        w += dwoh0;
                        z += zGradYStep;
                    }
                }
                int b = y0 - y1;
                int t = y1 - y2;
                int y = videoBase[y2];
                while (true) {
                    if (--t < 0) {
                        while (--b >= 0) {
                            drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAccTop >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                                    duoh2, dvoh2, dwoh2);
                            xAccTop += slopeTopScaled;
                            xAccBottom += slope02CS;
                            lum += lumGradYStep;
                            y += SoftCanvas.width;
                            u += duoh0;
                            v += dvoh0;
                            w += dwoh0;
                            z += zGradYStep;
                        }
                        return;
                    }
                    drawExactMappedSpan(SoftCanvas.pixels, texture, y, xAccBottom >> 14, xAcc0 >> 14, lum, lumGradXStep, z, zGradXStep, u, v, w,
                            duoh2, dvoh2, dwoh2);
                    xAcc0 += slope0TS;
                    xAccBottom += slope02CS;
                    lum += lumGradYStep;
                    y += SoftCanvas.width;
                    u += duoh0;
                    v += dvoh0;
                    w += dwoh0;
                    z += zGradYStep;
                }
            }
        }
    }

    // ==========================
    // Pixel Methods
    // ==========================

    // Depth-tested write without branching on the test result
    private static void plotDepthPixel(int[] video, float[] depth, int pos, int rgb, float z) {
        // The test result becomes 1 or 0 and selects between old and new values by multiplication,
        // so both arrays are written on every call. Example: closer 1 gives video = 0 * old + 1 *
        // rgb = rgb and depth = z; closer 0 writes the old values back.
        int closer = isCloser(depth[pos], z) ? 1 : 0;
        int farther = 1 - closer;
        video[pos] = farther * video[pos] + closer * rgb;
        depth[pos] = closer * z + farther * depth[pos];
    }

    /**
     * Writes a palette color from an 8-bit fractional shade, and updates depth, only when z is
     * nearer. The mask (shade >> 31 & 1) - 1 is 0 for a negative shade and all ones otherwise.
     * Example: shade 0x1234 reads entry 0x12 = 18, and shade -5 reads entry 0.
     */
    private void plotShadedPixel(int[] video, float[] depth, int pos, int shade, float z) {
        if (isCloser(depth[pos], z)) {
            // negative shades index the first palette entry
            video[pos] = palette[(shade & (shade >> 31 & 1) - 1) >> 8];
            depth[pos] = z;
        }
    }

    // rgb must already be scaled by (256 - alpha); the depth buffer is left unchanged
    private static void blendDepthPixel(int[] video, float[] depth, int pos, int rgb, int alpha, float z) {
        // The destination is weighted by alpha, and the caller's rgb already carries 256 - alpha,
        // so alpha is the share kept from the existing pixel.
        if (isCloser(depth[pos], z)) {
            int dst = video[pos];
            // Red and blue are scaled in one multiply. With alpha at most 256, each 8-bit channel
            // times alpha fits in 16 bits, so the two products stay apart, and >> 8 with the
            // 0xff00ff mask leaves both scaled channels. Green is scaled on its own. Example:
            // alpha 128 turns a destination of 0x80ff40 into 0x407f20 before rgb is added.
            video[pos] = ((dst & 0xff00ff) * alpha >> 8 & 0xff00ff) + rgb + (alpha * (dst & 0xff00) >> 8 & 0xff00);
        }
    }

    private void blendShadedPixel(int[] video, float[] depth, int pos, int shade, int alpha, int inverse, float z) {
        if (isCloser(depth[pos], z)) {
            int rgb;
            // The palette color is scaled by inverse channel by channel, then the destination
            // scaled by alpha is added. Its only callers pass inverse as 256 - alpha, so the
            // weights sum to 256. Like blendDepthPixel, it leaves depth as it was, so translucent
            // pixels do not block later draws.
            int src = (((rgb = palette[(shade & (shade >> 31 & 1) - 1) >> 8]) & 0xff00) * inverse >> 8 & 0xff00)
                    + ((rgb & 0xff00ff) * inverse >> 8 & 0xff00ff);
            int dst = video[pos];
            video[pos] = src + ((dst & 0xff00ff) * alpha >> 8 & 0xff00ff) + (alpha * (dst & 0xff00) >> 8 & 0xff00);
        }
    }

    // ==========================
    // Span Drawing Methods
    // ==========================

    // Gouraud-shaded span; the color argument is not used
    private void drawFlatSpan(int video[], int y, int color,
            int xAcc0, int xAccBottom,
            int lum, int lumGradXStep,
            float z, float zGradXStep) {
        // Columns are clamped to [0, state.width) only when state.clipEnabled is set, which the
        // caller does for faces reaching past the left or right edge. Otherwise the span must
        // already lie inside its row.
        if (state.clipEnabled) {
            if (xAccBottom > state.width) {
                xAccBottom = state.width;
            }
            if (xAcc0 < 0) {
                xAcc0 = 0;
            }
        }
        // An empty or inverted span, including one clipped away completely, draws nothing. Past
        // this point the span has at least one pixel, which the do-while loops rely on.
        if (xAcc0 < xAccBottom) {
            int pos = y + xAcc0;
            // shade and depth are the row plane values at the first column. shade keeps 8
            // fractional bits, so its upper bits index the palette.
            int shade = lum + xAcc0 * lumGradXStep;
            float depth = z + zGradXStep * xAcc0;
            // With state.dirty set, shade is sampled once at the first pixel of each group of four
            // and held for all four.
            if (state.dirty) {
                // One palette lookup per four pixels
                int blocks = xAccBottom - xAcc0 >> 2;
                // shadeStep covers four columns, so each group uses the plane value at its first
                // pixel. Example: a 10-pixel span makes two groups sampled at columns x and x + 4,
                // and the two leftover pixels use the shade at x + 8.
                int shadeStep = lumGradXStep << 2;
                if (state.mode != 0) {
                    // state.mode acts as the share kept from the old pixel. Example: mode 64 keeps
                    // 64/256 of the destination and adds the palette color scaled by 192/256.
                    int alpha = state.mode;
                    int inverse = 256 - state.mode;
                    if (blocks > 0) {
                        do {
                            int rgb = palette[(shade & (shade >> 31 & 1) - 1) >> 8];
                            shade += shadeStep;
                            // The palette color is pre-scaled by inverse once per group, as
                            // blendDepthPixel expects, and reused for all four pixels.
                            int scaled = ((rgb & 0xff00ff) * inverse >> 8 & 0xff00ff) + (inverse * (rgb & 0xff00) >> 8 & 0xff00);
                            blendDepthPixel(video, SoftCanvas.depth, pos, scaled, alpha, depth);
                            pos++;
                            float depth1 = depth + zGradXStep;
                            blendDepthPixel(video, SoftCanvas.depth, pos, scaled, alpha, depth1);
                            pos++;
                            float depth2 = depth1 + zGradXStep;
                            blendDepthPixel(video, SoftCanvas.depth, pos, scaled, alpha, depth2);
                            pos++;
                            float depth3 = depth2 + zGradXStep;
                            blendDepthPixel(video, SoftCanvas.depth, pos, scaled, alpha, depth3);
                            pos++;
                            depth = depth3 + zGradXStep;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    // remaining is the span length mod 4, and those pixels share one more palette
                    // lookup at the shade reached after the groups.
                    if ((remaining = xAccBottom - xAcc0 & 3) > 0) {
                        int rgb;
                        int scaled = (((rgb = palette[(shade & (shade >> 31 & 1) - 1) >> 8]) & 0xff00ff) * inverse >> 8 & 0xff00ff)
                                + (inverse * (rgb & 0xff00) >> 8 & 0xff00);
                        do {
                            blendDepthPixel(video, SoftCanvas.depth, pos, scaled, alpha, depth);
                            pos++;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                    }
                    return;
                }
                // In the opaque grouped path, plotDepthPixel writes both color and depth without
                // branching on the test.
                if (blocks > 0) {
                    do {
                        int rgb = palette[(shade & (shade >> 31 & 1) - 1) >> 8];
                        shade += shadeStep;
                        plotDepthPixel(video, SoftCanvas.depth, pos, rgb, depth);
                        float depth1 = depth + zGradXStep;
                        pos++;
                        plotDepthPixel(video, SoftCanvas.depth, pos, rgb, depth1);
                        float depth2 = depth1 + zGradXStep;
                        pos++;
                        plotDepthPixel(video, SoftCanvas.depth, pos, rgb, depth2);
                        float depth3 = depth2 + zGradXStep;
                        pos++;
                        plotDepthPixel(video, SoftCanvas.depth, pos, rgb, depth3);
                        depth = depth3 + zGradXStep;
                        pos++;
                    } while (--blocks > 0);
                }
                int remaining;
                // The one to three leftover pixels use a final palette lookup. When the length is
                // a multiple of four, this is skipped and the method ends.
                if ((remaining = xAccBottom - xAcc0 & 3) > 0) {
                    int rgb = palette[(shade & (shade >> 31 & 1) - 1) >> 8];
                    do {
                        plotDepthPixel(video, SoftCanvas.depth, pos, rgb, depth);
                        depth += zGradXStep;
                        pos++;
                    } while (--remaining > 0);
                    return;
                }
            } else {
                // Without state.dirty, each pixel gets its own palette lookup and shade advances
                // by the full per-column step. remaining starts at the span length, which is at
                // least 1 here.
                int remaining = xAccBottom - xAcc0;
                if (state.mode == 0) {
                    do {
                        plotShadedPixel(video, SoftCanvas.depth, pos, shade, depth);
                        depth += zGradXStep;
                        pos++;
                        shade += lumGradXStep;
                    } while (--remaining > 0);
                    return;
                }
                // In the per-pixel blend, blendShadedPixel looks up and scales the color itself,
                // and the depth buffer is left untouched.
                int alpha = state.mode;
                int inverse = 256 - state.mode;
                do {
                    blendShadedPixel(video, SoftCanvas.depth, pos, shade, alpha, inverse, depth);
                    depth += zGradXStep;
                    pos++;
                    shade += lumGradXStep;
                } while (--remaining > 0);
            }
        }
    }

    // Span of a single color with a per-pixel depth test
    private void drawConstantSpan(int video[], int y, int color,
            int xAcc0, int xAccBottom,
            float z, float zGradXStep) {
        // Columns are clamped to [0, state.width) only when state.clipEnabled is set.
        if (state.clipEnabled) {
            if (xAccBottom > state.width) {
                xAccBottom = state.width;
            }
            if (xAcc0 < 0) {
                xAcc0 = 0;
            }
        }
        // At least one pixel remains after clipping. spanBlocks counts groups of four, and rem
        // handles the last one to three pixels after the groups.
        if (xAcc0 < xAccBottom) {
            int pos = y + xAcc0;
            int spanBlocks = xAccBottom - xAcc0 >> 2;
            float zDepth = z + zGradXStep * xAcc0;
            if (state.mode != 0) {
                // Mode 254 ignores color and depth. In video[pos++] = video[pos], Java evaluates
                // the left index before the increment and the right index after it, so each pixel
                // takes the value of its right neighbour and the span content moves one column
                // left.
                if (state.mode == 254) {
                    while (true) {
                        if (--spanBlocks < 0) {
                            int rem = xAccBottom - xAcc0 & 3;
                            while (--rem >= 0) {
                                video[pos++] = video[pos];
                            }
                            return;
                        }
                        video[pos++] = video[pos];
                        video[pos++] = video[pos];
                        video[pos++] = video[pos];
                        video[pos++] = video[pos];
                    }
                }
                int a = state.mode;
                int b = 256 - state.mode;
                // v2 is color pre-scaled by 256 - mode for blendDepthPixel. Example: mode 64
                // scales a red channel of 255 to 255 * 192 >> 8 = 191.
                int v2 = ((color & 0xff00ff) * b >> 8 & 0xff00ff) + (b * (color & 0xff00) >> 8 & 0xff00);
                while (true) {
                    if (--spanBlocks < 0) {
                        int rem = xAccBottom - xAcc0 & 3;
                        while (--rem >= 0) {
                            blendDepthPixel(video, SoftCanvas.depth, pos, v2, a, zDepth);
                            pos++;
                            zDepth += zGradXStep;
                        }
                        return;
                    }
                    blendDepthPixel(video, SoftCanvas.depth, pos, v2, a, zDepth);
                    pos++;
                    float zDepth1 = zDepth + zGradXStep;
                    blendDepthPixel(video, SoftCanvas.depth, pos, v2, a, zDepth1);
                    pos++;
                    float zDepth2 = zDepth1 + zGradXStep;
                    blendDepthPixel(video, SoftCanvas.depth, pos, v2, a, zDepth2);
                    pos++;
                    float zDepth3 = zDepth2 + zGradXStep;
                    blendDepthPixel(video, SoftCanvas.depth, pos, v2, a, zDepth3);
                    pos++;
                    zDepth = zDepth3 + zGradXStep;
                }
            }
            // Mode 0 writes color as given through plotDepthPixel, four pixels per pass and then
            // the remainder.
            while (true) {
                if (--spanBlocks < 0) {
                    int rem = xAccBottom - xAcc0 & 3;
                    while (--rem >= 0) {
                        plotDepthPixel(video, SoftCanvas.depth, pos, color, zDepth);
                        zDepth += zGradXStep;
                        pos++;
                    }
                    return;
                }
                plotDepthPixel(video, SoftCanvas.depth, pos, color, zDepth);
                float zDepth1 = zDepth + zGradXStep;
                pos++;
                plotDepthPixel(video, SoftCanvas.depth, pos, color, zDepth1);
                float zDepth2 = zDepth1 + zGradXStep;
                pos++;
                plotDepthPixel(video, SoftCanvas.depth, pos, color, zDepth2);
                float zDepth3 = zDepth2 + zGradXStep;
                pos++;
                plotDepthPixel(video, SoftCanvas.depth, pos, color, zDepth3);
                zDepth = zDepth3 + zGradXStep;
                pos++;
            }
        }
    }

    // Textured span with a perspective divide every eight pixels
    private void drawMappedSpan(int video[], int tmap[], int y,
            int xAcc0, int xAccBottom,
            int lum, int lumGradXStep,
            float z, float zGradXStep,
            int u, int v, int w,
            int duoh2, int dvoh2, int dwoh2) {
        // Columns are clamped only when state.clipEnabled is set, as in the other span methods. dx
        // is taken from the clamped xAcc0, so a left clamp also moves the texture start.
        if (state.clipEnabled) {
            if (xAccBottom > state.width) {
                xAccBottom = state.width;
            }
            if (xAcc0 < 0) {
                xAcc0 = 0;
            }
        }
        if (xAcc0 < xAccBottom) {
            // shade carries the 9 fractional bits set by drawTexturedTriangle, so light = shade >>
            // 8 is twice the lum value. light stays constant over each eight-pixel block.
            int pos = y + xAcc0;
            int shade = lum + lumGradXStep * xAcc0;
            float depth = z + zGradXStep * xAcc0;
            int spanLength = xAccBottom - xAcc0;
            if (smooth) {
                // 64x64 texture
                int dx = xAcc0 - state.centerX;
                int uAcc = u + (duoh2 >> 3) * dx;
                int vAcc = v + dx * (dvoh2 >> 3);
                int wAcc;
                int divisor;
                int uStart;
                int vStart;
                // u and v are divided by w >> 12, the perspective divide for the 64x64 map.
                // Example: w 8192 gives divisor 2, so uAcc 1024 becomes u 512, which is column 512
                // >> 6 = 8. A divisor of 0 sets both values to 0 instead of dividing.
                if ((divisor = (wAcc = w + dx * (dwoh2 >> 3)) >> 12) != 0) {
                    uStart = uAcc / divisor;
                    vStart = vAcc / divisor;
                    // Only u is clamped, to [0, 4032] (63 * 64), so its column after >>> 26 stays
                    // within 0 to 63. v is masked with 0xfc0 in the pixel methods instead.
                    if (uStart < 0) {
                        uStart = 0;
                    } else if (uStart > 4032) {
                        uStart = 4032;
                    }
                } else {
                    uStart = 0;
                    vStart = 0;
                }
                // The far end of the first block is eight columns on, one duoh2 further along, and
                // is divided by the same rules.
                int uNext = uAcc + duoh2;
                int vNext = vAcc + dvoh2;
                int wNext;
                int nextDivisor;
                int uEnd;
                int vEnd;
                if ((nextDivisor = (wNext = wAcc + dwoh2) >> 12) != 0) {
                    uEnd = uNext / nextDivisor;
                    vEnd = vNext / nextDivisor;
                    if (uEnd < 0) {
                        uEnd = 0;
                    } else if (uEnd > 4032) {
                        uEnd = 4032;
                    }
                } else {
                    uEnd = 0;
                    vEnd = 0;
                }
                // uv packs u into the high bits (<< 20) and v into the low bits, so one add steps
                // both. u up to 4032 fits because 4032 << 20 stays below 2^32, and the pixel
                // methods read it with >>> so the sign bit is not extended.
                int uv = (uStart << 20) + vStart;
                // The per-pixel step is one eighth of each end-to-end difference, floored by >> 3.
                // Example: u from 0 to 512 with v fixed gives 64 << 20 per pixel, one column per
                // pixel, reaching column 8 at the next block.
                int uvStep = (vEnd - vStart >> 3) + (uEnd - uStart >> 3 << 20);
                // blocks counts full eight-pixel runs. Each run has divided values at both its
                // ends, and the last one to seven pixels keep the step of the last run.
                int blocks = spanLength >> 3;
                int shadeStep = lumGradXStep << 3;
                int light = shade >> 8;
                // When transparent is clear, every texel is drawn, including a texel of 0. Otherwise
                // the checked variant skips texels equal to 0.
                if (!transparent) {
                    if (blocks > 0) {
                        do {
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            depth = depth7 + zGradXStep;
                            // The end of the block just drawn becomes the start of the next one.
                            // uv is rebuilt exactly from prevU and prevV, so rounding in uvStep
                            // does not carry from block to block.
                            int prevU = uEnd;
                            int prevV = vEnd;
                            uNext += duoh2;
                            vNext += dvoh2;
                            int blockDivisor;
                            // The next block's end point lies one duoh2 further on and is divided
                            // again, with the same zero-divisor and clamp rules as the span start.
                            if ((blockDivisor = (wNext += dwoh2) >> 12) != 0) {
                                uEnd = uNext / blockDivisor;
                                vEnd = vNext / blockDivisor;
                                if (uEnd < 0) {
                                    uEnd = 0;
                                } else if (uEnd > 4032) {
                                    uEnd = 4032;
                                }
                            } else {
                                uEnd = 0;
                                vEnd = 0;
                            }
                            uv = (prevU << 20) + prevV;
                            uvStep = (vEnd - prevV >> 3) + (uEnd - prevU >> 3 << 20);
                            // light steps by eight columns of shade at a time, so the lighting
                            // changes once per block.
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    // Leftover pixels continue from the end of the last full block, stepping
                    // toward the next divided point. When the length is a multiple of eight,
                    // nothing is left and the method ends.
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                        return;
                    }
                } else {
                    if (blocks > 0) {
                        do {
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            depth = depth7 + zGradXStep;
                            int prevU = uEnd;
                            int prevV = vEnd;
                            uNext += duoh2;
                            vNext += dvoh2;
                            int blockDivisor;
                            if ((blockDivisor = (wNext += dwoh2) >> 12) != 0) {
                                uEnd = uNext / blockDivisor;
                                vEnd = vNext / blockDivisor;
                                if (uEnd < 0) {
                                    uEnd = 0;
                                } else if (uEnd > 4032) {
                                    uEnd = 4032;
                                }
                            } else {
                                uEnd = 0;
                                vEnd = 0;
                            }
                            uv = (prevU << 20) + prevV;
                            uvStep = (vEnd - prevV >> 3) + (uEnd - prevU >> 3 << 20);
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                        return;
                    }
                }
            } else {
                // 128x128 texture
                int dx = xAcc0 - state.centerX;
                int uAcc = u + (duoh2 >> 3) * dx;
                int vAcc = v + dx * (dvoh2 >> 3);
                int wAcc;
                int divisor;
                int uStart;
                int vStart;
                // Example: w 32768 gives divisor 2, so uAcc 2048 becomes u 1024, which is column
                // 1024 >> 7 = 8.
                if ((divisor = (wAcc = w + dx * (dwoh2 >> 3)) >> 14) != 0) {
                    uStart = uAcc / divisor;
                    vStart = vAcc / divisor;
                    if (uStart < 0) {
                        uStart = 0;
                    } else if (uStart > 16256) {
                        uStart = 16256;
                    }
                } else {
                    uStart = 0;
                    vStart = 0;
                }
                int uNext = uAcc + duoh2;
                int vNext = vAcc + dvoh2;
                int wNext;
                int nextDivisor;
                int uEnd;
                int vEnd;
                if ((nextDivisor = (wNext = wAcc + dwoh2) >> 14) != 0) {
                    uEnd = uNext / nextDivisor;
                    vEnd = vNext / nextDivisor;
                    if (uEnd < 0) {
                        uEnd = 0;
                    } else if (uEnd > 16256) {
                        uEnd = 16256;
                    }
                } else {
                    uEnd = 0;
                    vEnd = 0;
                }
                int uv = (uStart << 18) + vStart;
                // This is the same eighth-step as the 64x64 path with the u part at << 18.
                // Example: u from 0 to 1024 gives 128 << 18 per pixel, one column per pixel.
                int uvStep = (vEnd - vStart >> 3) + (uEnd - uStart >> 3 << 18);
                int blocks = spanLength >> 3;
                int shadeStep = lumGradXStep << 3;
                int light = shade >> 8;
                // As in the 64x64 path, an opaque texture draws texels of 0 and a transparent one
                // skips them.
                if (!transparent) {
                    if (blocks > 0) {
                        do {
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            depth = depth7 + zGradXStep;
                            int prevU = uEnd;
                            int prevV = vEnd;
                            uNext += duoh2;
                            vNext += dvoh2;
                            int blockDivisor;
                            if ((blockDivisor = (wNext += dwoh2) >> 14) != 0) {
                                uEnd = uNext / blockDivisor;
                                vEnd = vNext / blockDivisor;
                                if (uEnd < 0) {
                                    uEnd = 0;
                                } else if (uEnd > 16256) {
                                    uEnd = 16256;
                                }
                            } else {
                                uEnd = 0;
                                vEnd = 0;
                            }
                            uv = (prevU << 18) + prevV;
                            uvStep = (vEnd - prevV >> 3) + (uEnd - prevU >> 3 << 18);
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                        return;
                    }
                } else {
                    if (blocks > 0) {
                        do {
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            depth = depth7 + zGradXStep;
                            int prevU = uEnd;
                            int prevV = vEnd;
                            uNext += duoh2;
                            vNext += dvoh2;
                            int blockDivisor;
                            if ((blockDivisor = (wNext += dwoh2) >> 14) != 0) {
                                uEnd = uNext / blockDivisor;
                                vEnd = vNext / blockDivisor;
                                if (uEnd < 0) {
                                    uEnd = 0;
                                } else if (uEnd > 16256) {
                                    uEnd = 16256;
                                }
                            } else {
                                uEnd = 0;
                                vEnd = 0;
                            }
                            uv = (prevU << 18) + prevV;
                            uvStep = (vEnd - prevV >> 3) + (uEnd - prevU >> 3 << 18);
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    // In the transparent 128x128 remainder, texels of 0 leave their pixels' color
                    // and depth as they were.
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                    }
                }
            }
        }
    }

    // Textured span divided for perspective at both ends only
    private void drawExactMappedSpan(int video[], int tmap[], int y,
            int xAcc0, int xAccBottom,
            int lum, int lumGradXStep,
            float z, float zGradXStep,
            int u, int v, int w,
            int duoh2, int dvoh2, int dwoh2) {
        // Clipping works as in drawMappedSpan. The texture start is taken at the clipped first
        // column, so clipped pixels do not shift the texture.
        if (state.clipEnabled) {
            if (xAccBottom > state.width) {
                xAccBottom = state.width;
            }
            if (xAcc0 < 0) {
                xAcc0 = 0;
            }
        }
        if (xAcc0 < xAccBottom) {
            int pos = y + xAcc0;
            int shade = lum + lumGradXStep * xAcc0;
            float depth = z + zGradXStep * xAcc0;
            int spanLength = xAccBottom - xAcc0;
            if (smooth) {
                // 64x64 texture
                int dx = xAcc0 - state.centerX;
                // duoh2 and its partners are per-column steps here, because
                // drawTexturedTriangleBlend builds them without << 3, so the move from
                // state.centerX multiplies them directly.
                int uAcc = u + dx * duoh2;
                int vAcc = v + dx * dvoh2;
                int wAcc;
                int divisor;
                int uStart;
                int vStart;
                // The start point is divided by w >> 12 as in drawMappedSpan, but u is not
                // clamped; u << 20 keeps only u's low 12 bits.
                if ((divisor = (wAcc = w + dwoh2 * dx) >> 12) != 0) {
                    uStart = uAcc / divisor;
                    vStart = vAcc / divisor;
                } else {
                    uStart = 0;
                    vStart = 0;
                }
                // The end point is spanLength columns on, the column just past the last pixel. It
                // is divided once, and no other divide happens in the span.
                int uEndAcc = uAcc + spanLength * duoh2;
                int vEndAcc = vAcc + spanLength * dvoh2;
                int wEndAcc;
                int endDivisor;
                int uEnd;
                int vEnd;
                if ((endDivisor = (wEndAcc = wAcc + dwoh2 * spanLength) >> 12) != 0) {
                    uEnd = uEndAcc / endDivisor;
                    vEnd = vEndAcc / endDivisor;
                } else {
                    uEnd = 0;
                    vEnd = 0;
                }
                int uv = (uStart << 20) + vStart;
                // The step spreads the whole difference over spanLength pixels with truncating
                // division; spanLength is at least 1 because xAcc0 < xAccBottom. Example: u from 0
                // to 640 over 10 pixels gives 64 per pixel, so pixel 9 reads u 576, which is
                // column 9.
                int uvStep = (vEnd - vStart) / spanLength + ((uEnd - uStart) / spanLength << 20);
                // blocks only unrolls the loop and spaces the light updates eight pixels apart;
                // the texture step is the same across the whole span.
                int blocks = spanLength >> 3;
                int shadeStep = lumGradXStep << 3;
                int light = shade >> 8;
                if (!transparent) {
                    if (blocks > 0) {
                        do {
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            // uv carries on linearly across blocks and is not recomputed from a
                            // divide inside the span.
                            uv = uv7 + uvStep;
                            depth = depth7 + zGradXStep;
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                        return;
                    }
                } else {
                    if (blocks > 0) {
                        do {
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            uv = uv7 + uvStep;
                            depth = depth7 + zGradXStep;
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotCheckedTexturedPixel(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                        return;
                    }
                }
            } else {
                // 128x128 texture
                int dx = xAcc0 - state.centerX;
                // In the 128x128 variant, the divisor is w >> 14 and u is packed with << 18; the
                // stepping is otherwise identical.
                int uAcc = u + dx * duoh2;
                int vAcc = v + dx * dvoh2;
                int wAcc;
                int divisor;
                int uStart;
                int vStart;
                if ((divisor = (wAcc = w + dwoh2 * dx) >> 14) != 0) {
                    uStart = uAcc / divisor;
                    vStart = vAcc / divisor;
                } else {
                    uStart = 0;
                    vStart = 0;
                }
                int uEndAcc = uAcc + spanLength * duoh2;
                int vEndAcc = vAcc + spanLength * dvoh2;
                int wEndAcc;
                int endDivisor;
                int uEnd;
                int vEnd;
                if ((endDivisor = (wEndAcc = wAcc + dwoh2 * spanLength) >> 14) != 0) {
                    uEnd = uEndAcc / endDivisor;
                    vEnd = vEndAcc / endDivisor;
                } else {
                    uEnd = 0;
                    vEnd = 0;
                }
                int uv = (uStart << 18) + vStart;
                // Example: u from 0 to 1280 over 10 pixels gives 128 per pixel, so pixel 9 reads u
                // 1152, which is column 9.
                int uvStep = (vEnd - vStart) / spanLength + ((uEnd - uStart) / spanLength << 18);
                int blocks = spanLength >> 3;
                int shadeStep = lumGradXStep << 3;
                int light = shade >> 8;
                if (!transparent) {
                    if (blocks > 0) {
                        do {
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            uv = uv7 + uvStep;
                            depth = depth7 + zGradXStep;
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                        return;
                    }
                } else {
                    if (blocks > 0) {
                        do {
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            int uv1 = uv + uvStep;
                            float depth1 = depth + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv1, depth1);
                            pos++;
                            int uv2 = uv1 + uvStep;
                            float depth2 = depth1 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv2, depth2);
                            pos++;
                            int uv3 = uv2 + uvStep;
                            float depth3 = depth2 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv3, depth3);
                            pos++;
                            int uv4 = uv3 + uvStep;
                            float depth4 = depth3 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv4, depth4);
                            pos++;
                            int uv5 = uv4 + uvStep;
                            float depth5 = depth4 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv5, depth5);
                            pos++;
                            int uv6 = uv5 + uvStep;
                            float depth6 = depth5 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv6, depth6);
                            pos++;
                            int uv7 = uv6 + uvStep;
                            float depth7 = depth6 + zGradXStep;
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv7, depth7);
                            pos++;
                            uv = uv7 + uvStep;
                            depth = depth7 + zGradXStep;
                            light = (shade += shadeStep) >> 8;
                        } while (--blocks > 0);
                    }
                    int remaining;
                    if ((remaining = xAccBottom - xAcc0 & 7) > 0) {
                        do {
                            plotCheckedTexturedPixelShifted(video, SoftCanvas.depth, tmap, pos, light, uv, depth);
                            pos++;
                            uv += uvStep;
                            depth += zGradXStep;
                        } while (--remaining > 0);
                    }
                }
            }
        }
    }

    // Larger depth values are nearer
    private static boolean isCloser(float current, float proposed) {
        // The comparison is strict, so an equal z fails: the first pixel written at a given depth
        // keeps its place against later ones at the same depth.
        if (proposed > current) {
            return true;
        }
        return false;
    }

    // 64x64 texel: row from the low bits of uv, column from its top six bits
    private static void plotTexturedPixel(int[] video, float[] depth, int[] texture, int pos, int light, int uv, float z) {
        // The depth test comes before the texel read, so hidden pixels skip the texture lookup.
        if (isCloser(depth[pos], z)) {
            // The row offset is bits 6 to 11 of uv (v's row times 64), and the column is the top
            // six bits, u >> 6. Example: u 512 and v 640 give row offset 640 (row 10) and column
            // 8, so the index is 648.
            int texel = texture[(uv & 0xfc0) + (uv >>> 26)];
            // Each channel is multiplied by light and shifted right 8, with green done alone and
            // red and blue in one product; the masks keep each result byte. light 256 leaves the
            // texel as it is, and light 128 turns 0x804020 into 0x402010. The result goes to
            // blendPixel with 255 as its last argument.
            blendPixel(video, pos, (light * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * light & ~0xff00ff) >> 8, 255);
            depth[pos] = z;
        }
    }

    // Like plotTexturedPixel, but texels of 0 are skipped
    private static void plotCheckedTexturedPixel(int[] video, float[] depth, int[] texture, int pos, int light, int uv, float z) {
        int texel;
        // The texel is read before the depth test here. A texel of 0 short-circuits the &&, so
        // neither color nor depth is written and the pixel keeps its earlier values.
        if ((texel = texture[(uv & 0xfc0) + (uv >>> 26)]) != 0 && isCloser(depth[pos], z)) {
            blendPixel(video, pos, (light * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * light & ~0xff00ff) >> 8, 255);
            depth[pos] = z;
        }
    }

    // 128x128 texel: row from the low bits of uv, column from its top seven bits
    private static void plotTexturedPixelShifted(int[] video, float[] depth, int[] texture, int pos, int light, int uv, float z) {
        if (isCloser(depth[pos], z)) {
            // In 128x128 indexing, uv >>> 25 is u >> 7, the column, and uv & 0x3f80 is bits 7 to
            // 13 of v, the row times 128. Example: u 1024 and v 1280 give column 8 plus row offset
            // 1280, so the index is 1288.
            int texel = texture[(uv >>> 25) + (uv & 0x3f80)];
            blendPixel(video, pos, (light * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * light & ~0xff00ff) >> 8, 255);
            depth[pos] = z;
        }
    }

    // Like plotTexturedPixelShifted, but texels of 0 are skipped
    private static void plotCheckedTexturedPixelShifted(int[] video, float[] depth, int[] texture, int pos, int light, int uv, float z) {
        int texel;
        // This applies the same zero-texel skip as plotCheckedTexturedPixel, with the 128x128
        // indexing of plotTexturedPixelShifted.
        if ((texel = texture[(uv >>> 25) + (uv & 0x3f80)]) != 0 && isCloser(depth[pos], z)) {
            blendPixel(video, pos, (light * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * light & ~0xff00ff) >> 8, 255);
            depth[pos] = z;
        }
    }
}
