/*
 * Draws text on the software canvas from bitmap glyphs read from the cache, one glyph for each
 * char code 0 to 255. The constructor fills per-glyph masks, sizes, offsets and advances, and
 * stringWidth measures text from the advances. The draw methods walk a string, pass five-character
 * @xxx@ tags to parseColorTag and hand each glyph to drawGlyph or drawGlyphClipped. Those two clip
 * the glyph to the canvas clip rectangle, then blitGlyph or blendGlyph writes the pixels. The
 * strikethrough flag is set by tags during drawStringFull and read at its end, and the Random
 * gives drawRandomColorString spacing that repeats for a given seed.
 */
package app.render;

import app.Config;
import app.cache.archive.CacheArchive;
import app.io.Packet;
import app.render2.SoftCanvas;

import java.util.Random;

public final class Font2 extends SoftCanvas
{

    /**
     * A blank font, for one the cache lacks: every character is empty.
     */
    public Font2()
    {
        random = new Random();
    }

    /**
     * Reads the font from the named files of one group of an archive: name + ".dat" and the
     * index.dat that all fonts of the group share.
     */
    public Font2(boolean newSize, String name, CacheArchive archive, String group)
    {
        random = new Random();
        strikethrough = false;
        Packet data = new Packet(archive.getFileByName(group, name + ".dat"));
        Packet indexData = new Packet(archive.getFileByName(group, "index.dat"));
        // The .dat file begins with a short that locates this font's entry in index.dat; reading
        // starts 4 bytes past that position.
        indexData.position = data.readUnsignedShort() + 4;

        int charCount = indexData.readUnsignedByte();

        if(charCount > 0)
        {
            // Skips three bytes for each count beyond the first before the per-glyph records; a
            // count of 0 skips nothing.
            indexData.position += 3 * (charCount - 1);
        }


        // Reads 256 glyph records in char-code order. Each record gives offsets, size and an
        // encoding byte, and the pixel bytes then come from the .dat file.
        for(int glyph = 0; glyph < 256; glyph++)
        {
            glyphOffsetX[glyph] = indexData.readUnsignedByte();
            glyphOffsetY[glyph] = indexData.readUnsignedByte();
            int glyphWidth = this.glyphWidth[glyph] = indexData.readUnsignedShort();
            int glyphHeight = this.glyphHeight[glyph] = indexData.readUnsignedShort();
            int encodingType = indexData.readUnsignedByte();
            int glyphSize = glyphWidth * glyphHeight;
            glyphPixels[glyph] = new byte[glyphSize];

            // Encoding 0 stores the mask row by row. Any encoding other than 0 or 1 reads no bytes
            // and leaves the mask all zero.
            if(encodingType == 0)
            {
                for(int i = 0; i < glyphSize; i++)
                {
                    glyphPixels[glyph][i] = data.readByte();
                }

            } else
            if(encodingType == 1)
            {
                // Column-major pixel order
                for(int x = 0; x < glyphWidth; x++)
                {
                    for(int y = 0; y < glyphHeight; y++)
                    {
                        glyphPixels[glyph][x + y * glyphWidth] = data.readByte();
                    }

                }

            }

            // The baseline is the tallest glyph among the first 128 codes, and the draw methods
            // subtract it from y.
            if(glyphHeight > baseline && glyph < 128)
            {
                baseline = glyphHeight;
            }

            // The offset read above is replaced by 1, and the advance adds a one-pixel gap on each
            // side; the checks below remove a side when its edge column is nearly empty.
            glyphOffsetX[glyph] = 1;
            charAdvance[glyph] = glyphWidth + 2;
            int emptyTop = 0;

            // Sums the leftmost column's bytes starting a seventh of the way down. A total no
            // larger than height / 7 counts as empty, so the glyph is drawn flush left and its
            // advance shrinks by one. Example: height 14 starts at row 2 and allows a sum of up to
            // 2.
            for(int row = glyphHeight / 7; row < glyphHeight; row++)
            {
                emptyTop += glyphPixels[glyph][row * glyphWidth];
            }

            if(emptyTop <= glyphHeight / 7)
            {
                charAdvance[glyph]--;
                glyphOffsetX[glyph] = 0;
            }

            int emptyBottom = 0;

            // Runs the same test on the rightmost column, which trims only the advance.
            for(int row = glyphHeight / 7; row < glyphHeight; row++)
            {
                emptyBottom += glyphPixels[glyph][(glyphWidth - 1) + row * glyphWidth];
            }

            if(emptyBottom <= glyphHeight / 7)
            {
                charAdvance[glyph]--;
            }
        }

        // The space glyph takes the advance of 'I' when newSize is set, and of 'i' otherwise.
        if(newSize)
        {
            charAdvance[32] = charAdvance[73];
        } else
        {
            charAdvance[32] = charAdvance[105];
        }
    }

    public final void drawCenteredString(String text, int x, int y, int color, boolean shadow)
    {
        drawString(shadow, x - stringWidth(text) / 2, color, text, y);
    }

    public final void drawCenteredMaybeShadow(int color, int x, String text, int y, boolean shadow)
    {
        drawString(shadow, x - stringWidth(text) / 2, color, text, y);
    }

    public final void drawCenteredShadow(int color, String text, int y, int x)
    {
    	drawShadow(0xefa142, text, y, x - rawWidth(text) / 2);
    }

    public final void drawString(boolean shadow, int x, int color, String text, int y)
    {
        drawStringFull(shadow, false, x, color, text, y);
    }

    public final int stringWidth(String s)
    {
        if(s == null)
        {
            return 0;
        }

        int len = 0;

        for(int i = 0; i < s.length(); i++)
        {
            if(s.charAt(i) == '@' && i + 4 < s.length() && s.charAt(i + 4) == '@')
            {
                i += 4;
            } else
            {
                char c;

                if((c = s.charAt(i)) < charAdvance.length)
                {
                    len += charAdvance[c];
                } else
                {
                    System.out.println((new StringBuilder("Char ")).append(c).append(" out of bounds for ").append(charAdvance.length).append(" on string ").append(s).toString());
                }
            }
        }

        return len;
    }

    /**
     * Measures every character, tags included; a char of 256 or above has no glyph and adds
     * nothing.
     */
    private int rawWidth(String s)
    {
        if(s == null)
        {
            return 0;
        }

        int len = 0;

        for(int i = 0; i < s.length(); i++)
        {
            if(s.charAt(i) < charAdvance.length)
            {
                len += charAdvance[s.charAt(i)];
            }
        }

        return len;
    }

    /**
     * Uses one colour throughout, with no tag handling and no shadow pass. Chars of 256 or above
     * are skipped without moving x.
     */
    public final void drawShadow(int color, String text, int y, int x)
    {
        if(text == null)
        {
            return;
        }

        int startY = y - baseline;

        for(int i = 0; i < text.length(); i++)
        {
            char c;

            if((c = text.charAt(i)) >= charAdvance.length)
            {
                continue;
            }

            if(c != ' ')
            {
                drawGlyph(glyphPixels[c], x + glyphOffsetX[c], startY + glyphOffsetY[c], glyphWidth[c], glyphHeight[c], color);
            }

            x += charAdvance[c];
        }
    }

    /**
     * Clears strikethrough first, so a flag left over from an earlier string is not carried into
     * this one; tags inside s can then set and clear it.
     */
    public final void drawStringFull(boolean shadow, boolean center, int x, int color, String s, int y)
    {
        strikethrough = false;
        int originalX = x;

        if(s == null)
        {
            return;
        }

        y -= baseline;
        if(center)
        {
            x -= stringWidth(s) / 2;
        }
        for(int i = 0; i < s.length(); i++)
        {
            // A recognised tag changes the colour for the rest of the string, and an unknown
            // three-letter tag is dropped without changing it.
            if(s.charAt(i) == '@' && i + 4 < s.length() && s.charAt(i + 4) == '@')
            {
                int newcolor = parseColorTag(s.substring(i + 1, i + 4));

                if(newcolor != -1)
                {
                    color = newcolor;
                }

                i += 4;
                continue;
            }

            char c;

            if((c = s.charAt(i)) >= charAdvance.length)
            {
                continue;
            }

            if(c != ' ')
            {
                // The shadow copy is drawn first, one pixel right and down in black (0), so the
                // coloured glyph lands on top of it.
                if(shadow)
                {
                	drawGlyph(glyphPixels[c], x + glyphOffsetX[c] + 1, (y + glyphOffsetY[c]) + 1, glyphWidth[c], glyphHeight[c], 0);
                }

                drawGlyph(glyphPixels[c], x + glyphOffsetX[c], y + glyphOffsetY[c], glyphWidth[c], glyphHeight[c], color);
            }

            x += charAdvance[c];
        }

        // The line uses the colour in force at the end of the string and runs from the starting x
        // to the final pen position.
        if(strikethrough)
        {
            drawHLineOpaque(originalX, y + baseline, x - originalX, color);
        }
    }

    /**
     * Seeding the shared Random makes the shade and the spacing depend only on seed and text, so a
     * string redraws the same way each time. The shade is an opacity from 192 to 223, the black
     * shadow uses 192, and the baseline is always at y 19.
     */
    public final void drawRandomColorString(int startX, int defaultColor, String text, int seed, int filler)
    {
        if(text == null)
        {
            return;
        }

        random.setSeed(seed);
        int shade = 192 + (random.nextInt() & 0x1f);
        int startY = 19 - baseline;

        for(int charPos = 0; charPos < text.length(); charPos++)
        {
            if(text.charAt(charPos) == '@' && charPos + 4 < text.length() && text.charAt(charPos + 4) == '@')
            {
                int newcolor = parseColorTag(text.substring(charPos + 1, charPos + 4));

                if(newcolor != -1)
                {
                	defaultColor = newcolor;
                }

                charPos += 4;
                continue;
            }

            char c;

            // A char with no glyph slot is drawn as a space, so it still moves the pen.
            if((c = text.charAt(charPos)) >= glyphOffsetX.length)
            {
                c = ' ';
            }

            if(c != ' ')
            {
                drawGlyphClipped(192, startX + glyphOffsetX[c] + 1, glyphPixels[c], glyphWidth[c], startY + glyphOffsetY[c] + 1, glyphHeight[c], 0);
                drawGlyphClipped(shade, startX + glyphOffsetX[c], glyphPixels[c], glyphWidth[c], startY + glyphOffsetY[c], glyphHeight[c], defaultColor);
            }

            startX += charAdvance[c];

            // About one char in four gets an extra pixel of spacing from the next random draw.
            if((random.nextInt() & 3) == 0)
            {
            	startX++;
            }
        }

    }

    // Maps a three-letter @tag@ to a colour; "str" and "end" toggle strikethrough and return -1.
    private int parseColorTag(String newcolor)
    {
        // Callers pass the three chars between the @ signs, and the comparison is case-sensitive.
        if(newcolor.equals("itm"))
        {
            // The item colour is read from Config on every call, with its alpha byte masked off.
            return Config.itemNameColor.getRGB() & 0xffffff;
        }

        if(newcolor.equals("369"))
        {
            return 0x336699;
        }

        if(newcolor.equals("mon"))
        {
            return 0xff80;
        }

        if(newcolor.equals("red"))
        {
            return 0xff0000;
        }

        if(newcolor.equals("gre"))
        {
            return 65280;
        }

        if(newcolor.equals("blu"))
        {
            return 255;
        }

        if(newcolor.equals("yel"))
        {
            return 16776960;
        }

        if(newcolor.equals("cya"))
        {
            return 65535;
        }

        if(newcolor.equals("mag"))
        {
            return 0xff00ff;
        }

        if(newcolor.equals("whi"))
        {
            return 0xffffff;
        }

        if(newcolor.equals("gry"))
        {
            return 0xcccccc;
        }

        if(newcolor.equals("bla"))
        {
            return 0;
        }

        if(newcolor.equals("lre"))
        {
            return 0xff9040;
        }

        if(newcolor.equals("dre"))
        {
            return 0x800000;
        }

        if(newcolor.equals("dbl"))
        {
            return 128;
        }

        if(newcolor.equals("or1"))
        {
            return 0xffb000;
        }

        if(newcolor.equals("or2"))
        {
            return 0xff7000;
        }

        if(newcolor.equals("or3"))
        {
            return 0xff3000;
        }

        if(newcolor.equals("gr1"))
        {
            return 12648192;
        }

        if(newcolor.equals("gr2"))
        {
            return 8453888;
        }

        if(newcolor.equals("gr3"))
        {
            return 4259584;
        }

        if(newcolor.equals("ti1"))
        {
            return 0xb34700;
        }

        if(newcolor.equals("ti2"))
        {
            return 0xc931e8;
        }

        if(newcolor.equals("str"))
        {
            strikethrough = true;
        }

        if(newcolor.equals("end"))
        {
            strikethrough = false;
        }

        return -1;
    }

    /**
     * Positions are indices into the row-major pixels array, width entries per row. step is how
     * far the destination index jumps at each row end, and skip is how far the mask index jumps;
     * both grow by the clipped columns. Example: a glyph 8 wide starting 2 columns left of
     * clipLeft keeps 6 columns, starts 2 bytes into each mask row and skips 2 more at each row
     * end.
     */
    private void drawGlyph(byte mask[], int startX, int startY, int glyphWidth, int glyphHeight, int color)
    {
    	int startOffset = startX + startY * width;
        int step = width - glyphWidth;
        int skip = 0;
        int maskStartOffset = 0;

        if(startY < clipTop)
        {
            int difference = clipTop - startY;
            glyphHeight -= difference;
            startY = clipTop;
            maskStartOffset = 0 + difference * glyphWidth;
            startOffset += difference * width;
        }

        // The bottom and right limits are exclusive: a glyph running past either edge is cut at
        // it.
        if(startY + glyphHeight >= clipBottom)
        {
            glyphHeight -= (startY + glyphHeight) - clipBottom;
        }

        if(startX < clipLeft)
        {
            int difference = clipLeft - startX;
            glyphWidth -= difference;
            startX = clipLeft;
            maskStartOffset += difference;
            startOffset += difference;
            skip += difference;
            step += difference;
        }

        if(startX + glyphWidth >= clipRight)
        {
            int difference = (startX + glyphWidth) - clipRight;
            glyphWidth -= difference;
            skip += difference;
            step += difference;
        }

        // Nothing is drawn when clipping leaves no area, which also covers glyphs of zero size.
        if(glyphWidth <= 0 || glyphHeight <= 0)
        {
            return;
        }
        else
        {
            blitGlyph(pixels, mask, color, maskStartOffset, startOffset, glyphWidth, glyphHeight, step, skip);
            return;
        }
    }

    /**
     * Clips in the same way as drawGlyph, but hands the result to blendGlyph with the given
     * opacity.
     */
    private void drawGlyphClipped(int opacity, int startX, byte[] mask, int glyphWidth, int startY, int glyphHeight, int color)
    {
    	int startOffset = startX + startY * width;
    	int step = width - glyphWidth;
        int skip = 0;
        int maskStartOffset = 0;

        if(startY < clipTop)
        {
            int difference = clipTop - startY;
            glyphHeight -= difference;
            startY = clipTop;
            maskStartOffset = 0 + difference * glyphWidth;
            startOffset += difference * width;
        }

        if(startY + glyphHeight >= clipBottom)
        {
            glyphHeight -= (startY + glyphHeight) - clipBottom;
        }
        if(startX < clipLeft)
        {
            int difference = clipLeft - startX;
            glyphWidth -= difference;
            startX = clipLeft;
            maskStartOffset += difference;
            startOffset += difference;
            skip += difference;
            step += difference;
        }
        if(startX + glyphWidth >= clipRight)
        {
            int difference = (startX + glyphWidth) - clipRight;
            glyphWidth -= difference;
            skip += difference;
            step += difference;
        }
        if(glyphWidth <= 0 || glyphHeight <= 0)
        {
            return;
        }
        else
        {
            blendGlyph(mask, glyphHeight, startOffset, pixels, maskStartOffset, glyphWidth, skip, step, color, opacity);
            return;
        }
    }

    /**
     * For each nonzero byte of the mask destPixels, writes into the int array sourcePixels at
     * startOffset by calling blendPixel with baseColor and 255. The loop counters run from
     * negative values up to zero: loopX counts groups of four, and width is reused as the negative
     * remainder. A width of 7 gives one group and three single pixels.
     */
    private static void blitGlyph(int[] sourcePixels, byte[] destPixels, int baseColor, int sourceOffset, int startOffset, int width, int height, int step, int skip)
    {
        int loopX = -(width >> 2);
        width = -(width & 3);

        for(int row = -height; row < 0; row++)
        {
            // Unrolled four pixels at a time, the remainder below
            for(int col = loopX; col < 0; col++)
            {
                if(destPixels[sourceOffset++] != 0)
                {
                    blendPixel(sourcePixels, startOffset++, baseColor, 255);
                }
                else
                {
                    startOffset++;
                }

                if(destPixels[sourceOffset++] != 0)
                {
                    blendPixel(sourcePixels, startOffset++, baseColor, 255);
                }
                else
                {
                    startOffset++;
                }

                if(destPixels[sourceOffset++] != 0)
                {
                    blendPixel(sourcePixels, startOffset++, baseColor, 255);
                }
                else
                {
                    startOffset++;
                }

                if(destPixels[sourceOffset++] != 0)
                {
                    blendPixel(sourcePixels, startOffset++, baseColor, 255);
                }
                else
                {
                    startOffset++;
                }
            }

            for(int col = width; col < 0; col++)
            {
                if(destPixels[sourceOffset++] != 0)
                {
                    blendPixel(sourcePixels, startOffset++, baseColor, 255);
                }
                else
                {
                    startOffset++;
                }
            }

            // Moves both indices to the first kept column of the next row.
            startOffset += step;
            sourceOffset += skip;
        }
    }

    /**
     * Mixes tint into each set pixel at opacity out of 256. Red and blue are multiplied together
     * in one int and green on its own, then masked to drop bits that spill between channels.
     * Example: opacity 192 gives ig 64, so each channel becomes three quarters tint and one
     * quarter old value. sourceWidth and destWidth are the per-row jumps for the mask and for the
     * pixels.
     */
    private static void blendGlyph(byte source[], int height, int destOffset, int dest[], int sourceOffset, int width, int sourceWidth, int destWidth, int tint, int opacity)
    {
        int rb = ((tint & 0xff00ff) * opacity & -16711936) + ((tint & 65280) * opacity & 16711680) >> 8;
        int ig = 256 - opacity;

        for(int row = -height; row < 0; row++)
        {
            for(int col = -width; col < 0; col++)
            {
                if(source[sourceOffset++] != 0)
                {
                    int oldRgb = dest[destOffset];
                    blendPixel(dest, destOffset++, ((ig * (oldRgb & 0xff00ff) & -16711936) + (ig * (oldRgb & 65280) & 16711680) >> 8) + rb, 255);
                } else
                {
                    destOffset++;
                }
            }

            destOffset += destWidth;
            sourceOffset += sourceWidth;
        }
    }

    /**
     * These arrays are indexed by char code; the no-argument constructor leaves every mask null
     * and every size zero.
     */
    private byte glyphPixels[][] = new byte[256][];
    private int glyphWidth[] = new int[256];
    private int glyphHeight[] = new int[256];
    private int glyphOffsetX[] = new int[256];
    private int glyphOffsetY[] = new int[256];
    private int charAdvance[] = new int[256];
    public int baseline;
    private Random random;
    /**
     * Set and cleared by the str and end tags in parseColorTag, and read by drawStringFull after
     * its loop.
     */
    private boolean strikethrough;

}
