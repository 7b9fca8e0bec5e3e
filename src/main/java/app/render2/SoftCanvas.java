/*
 * A software rasterizer that draws into one shared ARGB int buffer, held with its size, a clip
 * rectangle and a float depth buffer in static fields. bindBuffers installs the buffers and resets
 * the clip to the full surface, and the clip setters narrow it later. Each fill, line and circle
 * routine trims its area to the clip, then walks the buffer row by row, adding a row skip to reach
 * the next row's first pixel. Many routines write through blendPixel, so the alpha byte follows
 * the client's alpha mode. drawMasked clips to the buffer edges instead, and the last three
 * methods only build java.awt shapes.
 */
package app.render2;

import app.Client;
import app.collections.node.CacheNode;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * Every member is static, so all callers share one current target and clip, whatever CacheNode
 * instances exist.
 */
public class SoftCanvas extends CacheNode {
  
  /**
   * Row-major ARGB pixels: (x, y) sits at x + y * width, and this index formula is used by every
   * drawing loop below.
   */
  public static int[] pixels;
  public static int width;
  public static int height;
  /**
   * Clip edges: left and top are inclusive and right and bottom exclusive, since a row y is drawn
   * only when clipTop <= y < clipBottom.
   */
  public static int clipTop;
  public static int clipBottom;
  public static int clipLeft;
  public static int clipRight;
  /**
   * Per-pixel floats cleared to 0.0 by clearZBuffer; nothing here reads them, and clearZBuffer
   * returns early while this is null.
   */
  public static float[] depth;
  
  /**
   * Writes color at index; alpha is the new coverage out of 255 and only matters when alpha mode
   * is on and target is the screen image's own array.
   */
  public static void blendPixel(int[] target, int index, int color, int alpha) {
    if (Client.instance.isAlphaEnabled() && target == Client.getScreenImage().getPixels()) {
      // keep the colour and combine the new alpha with what remains of the old one
      int remainingAlpha = (target[index] >>> 24) * (255 - alpha) * 32897 >>> 23;
      target[index] = (remainingAlpha + alpha << 24) | color & 0xFFFFFF;
    } else {
      // In any other case the caller's full int, top byte included, is stored as is.
      target[index] = color;
    }
  }
  
  /**
   * Parameters come height before width; width and height must be assigned before setClip runs,
   * because setClip clamps against them.
   */
  public static void bindBuffers(int newHeight, int newWidth, int[] pixelBuffer, float[] depthBuffer) {
    pixels = pixelBuffer;
    width = newWidth;
    height = newHeight;
    depth = depthBuffer;
    // Argument order is setClip's (bottom, left, right, top), giving a clip of 0..newWidth by
    // 0..newHeight.
    setClip(newHeight, 0, newWidth, 0);
  }
  
  /**
   * Stores left, top, right, bottom in clip[0..3]; clip must hold at least four ints.
   */
  public static void saveClip(int[] clip) {
    clip[0] = clipLeft;
    clip[1] = clipTop;
    clip[2] = clipRight;
    clip[3] = clipBottom;
  }
  
  /**
   * Restores in the same order saveClip uses, with no clamping, so values should come from
   * saveClip.
   */
  public static void restoreClip(int[] clip) {
    clipLeft = clip[0];
    clipTop = clip[1];
    clipRight = clip[2];
    clipBottom = clip[3];
  }
  
  public static void resetClip() {
    clipLeft = 0;
    clipTop = 0;
    clipRight = width;
    clipBottom = height;
  }
  
  /**
   * Each edge can only move inward, so repeated calls give the intersection of every rectangle
   * passed since the last reset.
   */
  public static void intersectClip(int left, int top, int right, int bottom) {
    if (clipLeft < left) {
      clipLeft = left;
    }
    if (clipTop < top) {
      clipTop = top;
    }
    if (clipRight > right) {
      clipRight = right;
    }
    if (clipBottom > bottom) {
      clipBottom = bottom;
    }
  }
  
  public static void clearZBuffer() {
    if (depth != null) {
      // With the clip covering the whole surface, the entire depth array is zeroed, even if it is
      // longer than width * height.
      if (clipLeft == 0 && clipRight == width && clipTop == 0 && clipBottom == height) {
        int length = depth.length;
        // Rounds the length down to a multiple of 8 for the unrolled loop; for 1003 entries that
        // is 1000, and the tail loop clears the last 3.
        int unrolledEnd = length - (length & 0x7);
        int index = 0;
        while (index < unrolledEnd) {
          depth[(index++)] = 0.0F;
          depth[(index++)] = 0.0F;
          depth[(index++)] = 0.0F;
          depth[(index++)] = 0.0F;
          depth[(index++)] = 0.0F;
          depth[(index++)] = 0.0F;
          depth[(index++)] = 0.0F;
          depth[(index++)] = 0.0F;
        }
        while (index < length) {
          depth[(index++)] = 0.0F;
        }
      } else {
        int clipWidth = clipRight - clipLeft;
        int clipHeight = clipBottom - clipTop;
        int rowSkip = width - clipWidth;
        int start = clipTop * width + clipLeft;
        // Each clipped row is cleared in blocks of 8 plus a remainder; for clipWidth 13 that is
        // one block and 5 single writes.
        int blocks = clipWidth >> 3;
        int remainder = clipWidth & 0x7;
        // Starts one before the first cell because every write pre-increments index.
        int index = start - 1;
        for (int row = -clipHeight; row < 0; row++) {
          if (blocks > 0) {
            int count = blocks;
            do {
              index++;depth[index] = 0.0F;
              index++;depth[index] = 0.0F;
              index++;depth[index] = 0.0F;
              index++;depth[index] = 0.0F;
              index++;depth[index] = 0.0F;
              index++;depth[index] = 0.0F;
              index++;depth[index] = 0.0F;
              index++;depth[index] = 0.0F;
            } while (--count > 0);
          }
          if (remainder > 0) {
            int count = remainder;
            do {
              index++;depth[index] = 0.0F;
            } while (--count > 0);
          }
          // After a row, index sits on its last cleared cell; adding width - clipWidth lands one
          // cell before the next row's first.
          index += rowSkip;
        }
      }
    }
  }
  
  /**
   * Blends a vertical gradient from topColor down to bottomColor over the rectangle, with the
   * gradient weighted by alpha out of 256 and the old pixel by the rest.
   */
  public static void drawBlurred(int x, int y, int w, int h, int topColor, int bottomColor, int alpha) {
    // Checked before the division by h below, so an empty rectangle never divides by zero.
    if (w <= 0 || h <= 0) {
      return;
    }
    // vertical gradient position in 16.16 fixed point, stepped once per row of the full height
    int gradient = 0;
    // The step uses the unclipped height, so a clipped rectangle still shows its part of the full
    // gradient.
    int step = 65536 / h;
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    if (y < clipTop) {
      // Rows hidden above the clip still advance the gradient, one step each.
      gradient = 0 + (clipTop - y) * step;
      h -= clipTop - y;
      y = clipTop;
    }
    if (x + w > clipRight) {
      w = clipRight - x;
    }
    if (y + h > clipBottom) {
      h = clipBottom - y;
    }
    int rowSkip = width - w;
    int offset = x + y * width;
    for (int row = 0; row < h; row++) {
      // The two weights always add to about 256; with h = 4, row 1 has gradient 16384, giving top
      // 192 and bottom 64.
      int topWeight = 65536 - gradient >> 8;
      int bottomWeight = gradient >> 8;
      // Red and blue are mixed in one multiply and green in another; masking before the >>> 8
      // keeps each channel in its own byte.
      int mixed = ((topColor & 0xFF00FF) * topWeight + (bottomColor & 0xFF00FF) * bottomWeight & 0xFF00FF00)
          + ((topColor & 0xFF00) * topWeight + (bottomColor & 0xFF00) * bottomWeight & 0xFF0000) >>> 8;
      // Scales each channel by alpha/256; red and blue are handled together in one multiply and
      // green on its own, so channels never carry into each other.
      int source = ((mixed & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((mixed & 0xFF00) * alpha >> 8 & 0xFF00);
      int keep = 256 - alpha;
      for (int col = 0; col < w; col++) {
        int pixel = pixels[offset];
        // The destination keeps (256 - alpha)/256 of each channel, so source and destination
        // weights add up to 256.
        int dest = ((pixel & 0xFF00FF) * keep >> 8 & 0xFF00FF) + ((pixel & 0xFF00) * keep >> 8 & 0xFF00);
        // The mixed RGB goes through blendPixel, so with alpha mode on the alpha byte also takes
        // alpha as coverage.
        blendPixel(pixels, offset++, source + dest, alpha);
      }
      offset += rowSkip;
      gradient += step;
    }
  }
  
  /**
   * Blends color over every clipped pixel at alpha out of 256; black at 128 halves each channel.
   */
  public static void dimRect(int x, int y, int w, int h, int color, int alpha) {
    // Clipping here can leave w or h zero or negative, and the loops then draw nothing.
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    if (y < clipTop) {
      h -= clipTop - y;
      y = clipTop;
    }
    if (x + w > clipRight) {
      w = clipRight - x;
    }
    if (y + h > clipBottom) {
      h = clipBottom - y;
    }
    int rowSkip = width - w;
    int keep = 256 - alpha;
    // the colour's share is taken once, the pixel's share per pixel
    int source = ((color & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((color & 0xFF00) * alpha >> 8 & 0xFF00);
    int offset = x + width * y;
    for (int row = 0; row < h; row++) {
      for (int col = -w; col < 0; col++) {
        int pixel = pixels[offset];
        // Masking red|blue and green apart lets one multiply then a shift scale two channels at
        // once without bleeding between them.
        pixels[offset] = source + ((pixel & 0xFF00FF) * keep >> 8 & 0xFF00FF) + ((pixel & 0xFF00) * keep >> 8 & 0xFF00);offset++;
      }
      offset += rowSkip;
    }
  }
  
  /**
   * Fills a disc centred on (x, y) by scanning rows from the top, with color written as is at
   * alpha 256 and mixed per channel at other alphas out of 256.
   */
  public static void fillCircle(int x, int y, int radius, int color, int alpha) {
    if (alpha == 0) {
      return;
    }
    if (alpha == 256) {
      // A zero radius at full alpha plots just the centre pixel when it is inside the clip.
      if (radius == 0) {
        if ((x >= clipLeft) && (y >= clipTop) && (x < clipRight) && (y < clipBottom)) {
          pixels[(x + width * y)] = color;
        }
        return;
      }
      // A negative radius draws the same disc as its absolute value.
      if (radius < 0) {
        radius = -radius;
      }
      int top = y - radius;
      if (top < clipTop) {
        top = clipTop;
      }
      int bottom = radius + y + 1;
      if (bottom > clipBottom) {
        bottom = clipBottom;
      }
      int row = top;
      int radiusSq = radius * radius;
      // spanX is a half-width that only grows in the upper half, because each row nearer the
      // centre is at least as wide as the row above it.
      int spanX = 0;
      int distY = y - top;
      int outerSq = distY * distY;
      // For distance d from the centre row, outerSq stays d² + s² - s and innerSq stays d² - d +
      // s², where s is spanX.
      int innerSq = outerSq - distY;
      if (y > bottom) {
        y = bottom;
      }
      // upper half: widen the span until it reaches the edge of the circle
      while (row < y) {
        // Widens until both half-pixel test points are outside the circle. Radius 2, first row:
        // innerSq 2 grows to 3, then 6, while outerSq reaches 6, so spanX ends at 2 and the row
        // covers x - 1 to x + 1.
        for (; innerSq <= radiusSq || outerSq <= radiusSq; outerSq = outerSq + spanX + spanX, innerSq += spanX++ + spanX) {
        }
        int left = x - spanX + 1;
        if (left < clipLeft) {
          left = clipLeft;
        }
        int right = x + spanX;
        if (right > clipRight) {
          right = clipRight;
        }
        int offset = left + row * width;
        for (int col = left; col < right; col++) {
          pixels[(offset++)] = color;
        }
        row++;
        // Moves to the next row without recomputing squares: outerSq drops by 2d - 1 and innerSq
        // by twice the new d.
        outerSq -= distY-- + distY;
        innerSq -= distY + distY;
      }
      // lower half: narrow the span as rows move away from the center
      int halfWidth = radius;
      // Distance below the centre; it is positive when the clip top lies below the centre and the
      // upper loop never ran.
      int offsetY = row - y;
      int lowerSq = radiusSq + offsetY * offsetY;
      int lowerOuter = lowerSq - radius;
      int lowerInner = lowerSq - offsetY;
      while (row < bottom) {
        // Narrows halfWidth while both test points are outside, keeping lowerInner = off² - off +
        // w² and lowerOuter = off² + w² - w.
        for (; lowerInner > radiusSq && lowerOuter > radiusSq; lowerInner -= halfWidth-- + halfWidth, lowerOuter -= halfWidth + halfWidth) {
        }
        int left = x - halfWidth;
        if (left < clipLeft) {
          left = clipLeft;
        }
        int right = x + halfWidth;
        // This half fills x - halfWidth to x + halfWidth inclusive, so the right edge clamps to
        // clipRight - 1 rather than clipRight.
        if (right > clipRight - 1) {
          right = clipRight - 1;
        }
        int offset = left + row * width;
        for (int col = left; col <= right; col++) {
          pixels[(offset++)] = color;
        }
        row++;
        // Steps to the next row below: lowerInner grows by 2·off and lowerOuter by 2·off + 1. With
        // radius 2 the lower rows span 5, 5 and 3 pixels.
        lowerInner = lowerInner + offsetY + offsetY;
        lowerOuter += offsetY++ + offsetY;
      }
    } else {
      if (radius < 0) {
        radius = -radius;
      }
      // Source channels are scaled by alpha once; each pixel adds its own channels times 256 -
      // alpha and shifts by 8.
      int inverse = 256 - alpha;
      int srcRed = (color >> 16 & 0xFF) * alpha;
      int srcGreen = (color >> 8 & 0xFF) * alpha;
      int srcBlue = alpha * (color & 0xFF);
      int top = y - radius;
      if (top < clipTop) {
        top = clipTop;
      }
      int bottom = radius + y + 1;
      if (bottom > clipBottom) {
        bottom = clipBottom;
      }
      int row = top;
      int radiusSq = radius * radius;
      int spanX = 0;
      int distY = y - top;
      int outerSq = distY * distY;
      int innerSq = outerSq - distY;
      if (y > bottom) {
        y = bottom;
      }
      while (row < y) {
        for (; innerSq <= radiusSq || outerSq <= radiusSq; outerSq = outerSq + spanX + spanX, innerSq += spanX++ + spanX) {
        }
        int left = x - spanX + 1;
        if (left < clipLeft) {
          left = clipLeft;
        }
        int right = x + spanX;
        if (right > clipRight) {
          right = clipRight;
        }
        int offset = left + row * width;
        for (int col = left; col < right; col++) {
          int red = inverse * (pixels[offset] >> 16 & 0xFF);
          int green = (pixels[offset] >> 8 & 0xFF) * inverse;
          // Example: red 255 at alpha 128 over black gives (255*128) >> 8 = 127; the result has
          // alpha byte 0.
          int blended = (srcBlue + inverse * (pixels[offset] & 0xFF) >> 8) + (srcRed + red >> 8 << 16) + (srcGreen + green >> 8 << 8);
          pixels[(offset++)] = blended;
        }
        row++;
        outerSq -= distY-- + distY;
        innerSq -= distY + distY;
      }
      int halfWidth = radius;
      // After the upper loop distY equals y - row, so this is the same row offset the opaque path
      // computes.
      int offsetY = -distY;
      int lowerSq = radiusSq + offsetY * offsetY;
      int lowerOuter = lowerSq - radius;
      int lowerInner = lowerSq - offsetY;
      while (row < bottom) {
        for (; lowerInner > radiusSq && lowerOuter > radiusSq; lowerInner -= halfWidth-- + halfWidth, lowerOuter -= halfWidth + halfWidth) {
        }
        int left = x - halfWidth;
        if (left < clipLeft) {
          left = clipLeft;
        }
        int right = x + halfWidth;
        if (right > clipRight - 1) {
          right = clipRight - 1;
        }
        int offset = left + row * width;
        for (int col = left; col <= right; col++) {
          int red = inverse * (pixels[offset] >> 16 & 0xFF);
          int green = (pixels[offset] >> 8 & 0xFF) * inverse;
          int blended = (srcBlue + inverse * (pixels[offset] & 0xFF) >> 8) + (srcRed + red >> 8 << 16) + (srcGreen + green >> 8 << 8);
          pixels[(offset++)] = blended;
        }
        row++;
        lowerInner = lowerInner + offsetY + offsetY;
        lowerOuter += offsetY++ + offsetY;
      }
    }
  }
  
  /**
   * Tiles mask over the rectangle, starting at (x, y), using foreColor where a byte is nonzero and
   * backColor elsewhere.
   */
  public static void drawMasked(int x, int y, int w, int h, int backColor, int foreColor, byte[] mask, int maskWidth) {
    // Clips to the whole buffer rather than the clip rectangle; skipX and skipY count columns and
    // rows cut off past the left and top edges.
    if ((x + w < 0) || (h + y < 0) || (x >= width) || (y >= height)) {
      return;
    }
    int skipY = 0;
    int skipX = 0;
    if (x < 0) {
      skipX = 0 - x;
      w += x;
    }
    if (y < 0) {
      skipY = 0 - y;
      h += y;
    }
    if (x + skipX + w > width) {
      w = width - x - skipX;
    }
    if (h + y + skipY > height) {
      h = height - y - skipY;
    }
    // maskWidth must be nonzero; the mask repeats every maskWidth columns and every maskHeight
    // rows.
    int maskHeight = mask.length / maskWidth;
    int rowSkip = width - w;
    // When both colours are fully opaque, pixels are simply replaced.
    if ((backColor >>> 24 == 255) && (foreColor >>> 24 == 255)) {
      int offset = x + skipX + (skipY + y) * width;
      for (int row = skipY + y; row < h + skipY + y; row++) {
        for (int col = x + skipX; col < x + skipX + w; col++) {
          int maskRow = (row - y) % maskHeight;
          if (mask[(col - x) % maskWidth + maskRow * maskWidth] != 0) {
            pixels[(offset++)] = foreColor;
          } else {
            pixels[(offset++)] = backColor;
          }
        }
        offset += rowSkip;
      }
    } else {
      int offset = x + skipX + (skipY + y) * width;
      for (int row = skipY + y; row < h + skipY + y; row++) {
        for (int col = x + skipX; col < x + skipX + w; col++) {
          int maskRow = (row - y) % maskHeight;
          int maskCol = (col - x) % maskWidth;
          int pixelColor = backColor;
          if (mask[(maskCol + maskRow * maskWidth)] != 0) {
            pixelColor = foreColor;
          }
          // Otherwise the chosen colour's own top byte is its weight out of 255, and the sum is
          // shifted by 8.
          int srcAlpha = pixelColor >>> 24;
          int inverse = 255 - srcAlpha;
          int dest = pixels[offset];
          pixels[(offset++)] = ((pixelColor & 0xFF00FF) * srcAlpha + (dest & 0xFF00FF) * inverse & 0xFF00FF00)
              + (srcAlpha * (pixelColor & 0xFF00) + inverse * (dest & 0xFF00) & 0xFF0000) >> 8;
        }
        offset += rowSkip;
      }
    }
  }
  
  /**
   * Outlines a rectangle with blended edges; the sides skip the top and bottom rows so no corner
   * pixel is blended twice.
   */
  public static void drawRoundRect(int x, int y, int w, int h, int color, int alpha) {
    blendHLine(x, y, w, color, alpha);
    blendHLine(x, y + h - 1, w, color, alpha);
    
    // Under height 3 there is no row between the two horizontal lines, so no side segments are
    // needed.
    if (h < 3) {
      return;
    }
    blendVLine(x, y + 1, h - 2, color, alpha);
    blendVLine(x + w - 1, y + 1, h - 2, color, alpha);
  }
  
  /**
   * Clamps to the buffer edges, but a left past right or a top past bottom is kept, and routines
   * then find nothing to draw.
   */
  public static void setClip(int bottom, int left, int right, int top) {
    if (left < 0) {
      left = 0;
    }
    if (top < 0) {
      top = 0;
    }
    if (right > width) {
      right = width;
    }
    if (bottom > height) {
      bottom = height;
    }
    clipLeft = left;
    clipTop = top;
    clipRight = right;
    clipBottom = bottom;
  }
  
  /**
   * Same as setClip, taking its edges in left, top, right, bottom order.
   */
  public static void setClipYX(int left, int top, int right, int bottom) {
    setClip(bottom, left, right, top);
  }
  
  /**
   * Clears width * height pixels to 0 whatever the clip, then clears depth for the current clip
   * only.
   */
  public static void clearPixels() {
    int total = width * height;
    int index = 0;
    for (int i = 0; i < total; i++) {
      pixels[(index++)] = 0;
    }
    clearZBuffer();
  }
  
  /**
   * Draws a w by h outline in color at (x, y), written as is.
   */
  public static void drawFrame(int x, int y, int w, int h, int color) {
    // Corner pixels are written twice, which changes nothing because the colour is stored
    // directly.
    drawHLine(x, y, w, color);
    drawHLine(x, y + h - 1, w, color);
    drawVLine(x, y, h, color);
    drawVLine(x + w - 1, y, h, color);
  }
  
  /**
   * At alpha 255 blendPixel leaves no room for the old alpha, so in alpha mode each pixel gets
   * alpha byte 255 and the colour's RGB.
   */
  public static void fillRectOpaque(int x, int y, int w, int h, int color) {
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    
    if (y < clipTop) {
      h -= clipTop - y;
      y = clipTop;
    }
    
    if (x + w > clipRight) {
      w = clipRight - x;
    }
    
    if (y + h > clipBottom) {
      h = clipBottom - y;
    }
    
    int rowSkip = width - w;
    int offset = x + y * width;
    
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        blendPixel(pixels, offset++, color, 255);
      }
      offset += rowSkip;
    }
  }
  
  /**
   * Writes color over the clipped rectangle through blendPixel with alpha 0, so a pixel's alpha
   * byte is left as it was.
   */
  public static void clearRect(int x, int y, int width, int height, int color) {
    if (x < clipLeft) {
      width -= clipLeft - x;
      x = clipLeft;
    }
    
    if (y < clipTop) {
      height -= clipTop - y;
      y = clipTop;
    }
    
    if (x + width > clipRight) {
      width = clipRight - x;
    }
    
    if (y + height > clipBottom) {
      height = clipBottom - y;
    }
    
    int rowStride = SoftCanvas.width - width;
    int pixelIndex = x + y * SoftCanvas.width;
    
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        blendPixel(pixels, pixelIndex++, color, 0);
      }
      pixelIndex += rowStride;
    }
  }
  
  /**
   * Like drawFrame, but each pixel goes through blendPixel at alpha 255.
   */
  public static void drawRect(int x, int y, int width, int height, int color) {
    drawHLineOpaque(x, y, width, color);
    drawHLineOpaque(x, y + height - 1, width, color);
    drawVLineOpaque(x, y, height, color);
    drawVLineOpaque(x + width - 1, y, height, color);
  }
  
  /**
   * Stores c directly over the clipped area, alpha byte included, ignoring alpha mode.
   */
  public static void fillRect(int x, int y, int w, int h, int c) {
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    
    if (y < clipTop) {
      h -= clipTop - y;
      y = clipTop;
    }
    
    if (x + w > clipRight) {
      w = clipRight - x;
    }
    
    if (y + h > clipBottom) {
      h = clipBottom - y;
    }
    
    int skip = width - w;
    int offset = y * width + x;
    
    for (int row = -h; row < 0; row++) {
      for (int col = -w; col < 0; col++) {
        pixels[(offset++)] = c;
      }
      offset += skip;
    }
  }
  
  /**
   * Same result as fillRectOpaque, with parameters in (h, y, x, color, w) order.
   */
  public static void fillRectYX(int h, int y, int x, int color, int w) {
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    if (y < clipTop) {
      h -= clipTop - y;
      y = clipTop;
    }
    if (x + w > clipRight) {
      w = clipRight - x;
    }
    if (y + h > clipBottom) {
      h = clipBottom - y;
    }
    
    final int skip = width - w;
    int pos = x + y * width;
    for (int row = -h; row < 0; row++) {
      for (int col = -w; col < 0; col++) {
        blendPixel(pixels, pos++, color, 255);
      }
      
      pos += skip;
    }
  }
  
  /**
   * One row at y written through blendPixel at alpha 255; nothing is drawn when y is outside the
   * clip.
   */
  public static void drawHLineOpaque(int x, int y, int w, int color) {
    if (y < clipTop || y >= clipBottom) {
      return;
    }
    
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    
    if (w + x > clipRight) {
      w = clipRight - x;
    }
    
    int offset = x + y * width;
    for (int p = 0; p < w; p++) {
      blendPixel(pixels, offset + p, color, 255);
    }
  }
  
  /**
   * Same span as drawHLineOpaque, but the colour is stored directly.
   */
  public static void drawHLine(int x, int y, int w, int color) {
    if (y < clipTop || y >= clipBottom) {
      return;
    }
    
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    
    if (x + w > clipRight) {
      w = clipRight - x;
    }
    
    int dstOff = x + width * y;
    for (int p = 0; p < w; p++) {
      pixels[dstOff + p] = color;
    }
  }
  
  /**
   * One column at x, stepping width per pixel, through blendPixel at alpha 255.
   */
  public static void drawVLineOpaque(int x, int y, int h, int color) {
    if (x < clipLeft || x >= clipRight) {
      return;
    }
    
    if (y < clipTop) {
      h -= clipTop - y;
      y = clipTop;
    }
    
    if (y + h > clipBottom) {
      h = clipBottom - y;
    }
    
    int off = x + y * width;
    for (int p = 0; p < h; p++) {
      blendPixel(pixels, off + p * width, color, 255);
    }
  }
  
  /**
   * Same column as drawVLineOpaque, but the colour is stored directly.
   */
  public static void drawVLine(int x, int y, int h, int color) {
    if (x < clipLeft || x >= clipRight) {
      return;
    }
    
    if (y < clipTop) {
      h -= clipTop - y;
      y = clipTop;
    }
    
    if (h + y > clipBottom) {
      h = clipBottom - y;
    }
    
    int offset = x + width * y;
    for (int h2 = 0; h2 < h; h2++) {
      pixels[(offset + h2 * width)] = color;
    }
  }
  
  /**
   * Mixes color into one clipped row at alpha out of 256, then passes the result and alpha to
   * blendPixel.
   */
  public static void blendHLine(int x, int y, int w, int color, int alpha) {
    if (y < clipTop || y >= clipBottom) {
      return;
    }
    
    if (x < clipLeft) {
      w -= clipLeft - x;
      x = clipLeft;
    }
    
    if (x + w > clipRight) {
      w = clipRight - x;
    }
    
    // Example: alpha 64 with red 0xFF0000 over blue 0x0000FF gives red (255*64) >> 8 = 63 and blue
    // (192*255) >> 8 = 191.
    final int ia = 256 - alpha;
    final int sR = alpha * (color >> 16 & 0xFF);
    final int sG = alpha * (color >> 8 & 0xFF);
    final int sB = alpha * (color & 0xFF);
    
    int pixelIndex = x + y * width;
    for (int p = 0; p < w; p++) {
      int dR = ia * ((pixels[pixelIndex] >> 16) & 0xFF);
      int dG = ia * ((pixels[pixelIndex] >> 8) & 0xFF);
      int dB = ia * ((pixels[pixelIndex]) & 0xFF);
      int rgb = (sR + dR >> 8 << 16) + (sG + dG >> 8 << 8) + (sB + dB >> 8);
      blendPixel(pixels, pixelIndex++, rgb, alpha);
    }
  }
  
  /**
   * The rectangle form of blendHLine: the same per-channel mix over every clipped pixel.
   */
  public static void blendRect(int x, int y, int width, int height, int color, int alpha) {
    if (x < clipLeft) {
      width -= clipLeft - x;
      x = clipLeft;
    }
    
    if (y < clipTop) {
      height -= clipTop - y;
      y = clipTop;
    }
    
    if (x + width > clipRight) {
      width = clipRight - x;
    }
    
    if (y + height > clipBottom) {
      height = clipBottom - y;
    }
    
    final int staticAlpha = 256 - alpha;
    final int sR = alpha * (color >> 16 & 0xFF);
    final int sG = alpha * (color >> 8 & 0xFF);
    final int sB = alpha * (color & 0xFF);
    
    final int modX = SoftCanvas.width - width;
    
    int pixelOff = x + y * SoftCanvas.width;
    
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        
        int dR = sR + staticAlpha * ((pixels[pixelOff] >> 16) & 0xFF) >> 8;
        int dG = sG + staticAlpha * ((pixels[pixelOff] >> 8) & 0xFF) >> 8;
        int dB = sB + staticAlpha * ((pixels[pixelOff]) & 0xFF) >> 8;
        
        int rgb = (dR << 16) + (dG << 8) + dB;
        blendPixel(pixels, pixelOff++, rgb, alpha);
      }
      pixelOff += modX;
    }
  }
  
  /**
   * The column form of blendHLine, moving down by width each step.
   */
  public static void blendVLine(int x, int y, int h, int color, int alpha) {
    if (x < clipLeft || x >= clipRight) {
      return;
    }
    
    if (y < clipTop) {
      h -= clipTop - y;
      y = clipTop;
    }
    
    if (y + h > clipBottom) {
      h = clipBottom - y;
    }
    
    final int ia = 256 - alpha;
    final int sR = alpha * (color >> 16 & 0xFF);
    final int sG = alpha * (color >> 8 & 0xFF);
    final int sB = alpha * (color & 0xFF);
    
    int pixelOffset = x + y * width;
    for (int i = 0; i < h; i++) {
      int dR = ia * ((pixels[pixelOffset] >> 16) & 0xFF);
      int dG = ia * ((pixels[pixelOffset] >> 8) & 0xFF);
      int dB = ia * (pixels[pixelOffset] & 0xFF);
      int rgb = (sR + dR >> 8 << 16) + (sG + dG >> 8 << 8) + (sB + dB >> 8);
      blendPixel(pixels, pixelOffset, rgb, alpha);
      pixelOffset += width;
    }
  }
  
  public static Shape createArc(int x, int y, int size, int sweep) {  
    // The arc is size by size, starts at 90 degrees (12 o'clock), and sweeps clockwise by the
    // given angle. Closure type 2 is Arc2D.PIE.
    Arc2D.Double arc = new Arc2D.Double(x, y, size, size, 90.0D, -sweep, 2);
    return arc;
  }
  
  /**
   * The circle's bounding box has its top-left corner at (x, y), so the centre is at x + diameter
   * / 2.
   */
  public static Shape createCircle(int x, int y, int diameter) {
    Ellipse2D.Double circle = new Ellipse2D.Double(x, y, diameter, diameter);
    return circle;
  }
  
  /**
   * Returns a new Area covering base minus removed.
   */
  public static Shape subtractShape(Shape base, Shape removed) {
    Area area = new Area(base);
    area.subtract(new Area(removed));
    return area;
  }
}
