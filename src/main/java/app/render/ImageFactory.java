package app.render;

import app.cache.Archives;
import app.collections.node.CacheNode;
import app.render2.SoftCanvas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * A software sprite: RGB pixels with the size and offset they are drawn at.
 *
 * <p>pixels holds width * height packed 0xRRGGBB values, row by row; a pixel of 0 is transparent,
 * so an opaque black is stored as 1. offsetX and offsetY are added to the position a sprite is
 * drawn at, which is how a trimmed sprite keeps its place inside its full frame.
 */
public class ImageFactory extends CacheNode {

   /** A sprite of one transparent pixel, given where a sprite is missing; drawing it draws nothing. */
   public static ImageFactory blank = new ImageFactory(1, 1);

   public int[] pixels;
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;

   public ImageFactory() {
   }

   public ImageFactory(int width, int height) {
      this.width = width;
      this.height = height;
      pixels = new int[width * height];
   }

   /**
    * Frame of sprite id from the sprites archive, or null while that group is not loaded (or it
    * has no such frame).
    */
   public static ImageFactory load(int id, int frame) {
      if (Archives.SPRITES == null) {
         return null;
      }
      // File 0 of the group holds all of the sprite's frames.
      byte[] data = Archives.SPRITES.getFile(id, 0);
      if (data == null) {
         return null;
      }
      SpriteFile decoded = new SpriteFile(data);
      if (frame < 0 || frame >= decoded.indices.length) {
         return null;
      }
      ImageFactory sprite = new ImageFactory(decoded.widths[frame], decoded.heights[frame]);
      sprite.offsetX = decoded.offsetsX[frame];
      sprite.offsetY = decoded.offsetsY[frame];
      byte[] indices = decoded.indices[frame];
      for (int i = 0; i < sprite.pixels.length; i++) {
         // Masked because Java bytes are signed, so indices 128 to 255 would be negative. Index 0
         // maps to palette[0], which is 0, transparent.
         sprite.pixels[i] = decoded.palette[indices[i] & 0xff];
      }
      return sprite;
   }

   /**
    * Decodes an image file (PNG, GIF, JPEG or BMP) into a sprite with no offset; a pixel less than
    * half opaque becomes transparent. Null when the bytes are not an image.
    */
   public static ImageFactory create(byte[] data) {
      if (data == null) {
         return null;
      }
      BufferedImage image;
      try {
         // ImageIO gives null, not an exception, when no reader knows the format.
         image = ImageIO.read(new ByteArrayInputStream(data));
      } catch (IOException e) {
         return null;
      }
      if (image == null) {
         return null;
      }
      ImageFactory sprite = new ImageFactory(image.getWidth(), image.getHeight());
      // getRGB converts to ARGB whatever the image's own format.
      image.getRGB(0, 0, sprite.width, sprite.height, sprite.pixels, 0, sprite.width);
      for (int i = 0; i < sprite.pixels.length; i++) {
         int argb = sprite.pixels[i];
         // Alpha below 128 becomes transparent. 0x7fffffff gives 0 and 0x80ffffff gives 0xffffff.
         if (argb >>> 24 < 128) {
            sprite.pixels[i] = 0;
         } else {
            int rgb = argb & 0xffffff;
            // Opaque black is stored as 1, since 0 means transparent.
            sprite.pixels[i] = rgb == 0 ? 1 : rgb;
         }
      }
      return sprite;
   }

   /**
    * The sprite as a palette image: index 0 is transparent and each other index one of its
    * colours. Above 255 colours, the low bits of each channel are dropped, one more at a time,
    * until the colours fit. The full frame is the sprite's size plus its offset.
    */
   public static PixelImage create(ImageFactory sprite) {
      if (sprite == null || sprite.pixels == null) {
         return null;
      }
      PixelImage image = new PixelImage();
      image.width = sprite.width;
      image.height = sprite.height;
      image.offsetX = sprite.offsetX;
      image.offsetY = sprite.offsetY;
      // The frame reaches from 0 to the sprite's far edge. An offset of 3 and a width of 10 give
      // 13.
      image.fullWidth = sprite.offsetX + sprite.width;
      image.fullHeight = sprite.offsetY + sprite.height;
      image.indices = new byte[sprite.width * sprite.height];
      // At 8 the mask is 0 and every opaque pixel becomes 1. A single colour always fits, so the
      // loop returns by then at the latest.
      for (int dropped = 0; dropped <= 8; dropped++) {
         // With 3 dropped, 0xff >> 3 << 3 is 0xf8, so the mask is 0xf8f8f8.
         int mask = 0xff >> dropped << dropped;
         mask = mask << 16 | mask << 8 | mask;
         int[] palette = toPalette(sprite.pixels, mask, image.indices);
         if (palette != null) {
            image.palette = palette;
            return image;
         }
      }
      return image;
   }

   /**
    * Fills indices and returns the palette, or null when more than 255 colours remain after the
    * mask; a colour masked to 0 is kept as 1 so it stays opaque.
    */
   private static int[] toPalette(int[] pixels, int mask, byte[] indices) {
      HashMap<Integer, Integer> slots = new HashMap<>();
      int[] palette = new int[256];
      // Index 0 is kept for transparency, so colours start at 1.
      int count = 1;
      for (int i = 0; i < pixels.length; i++) {
         int rgb = pixels[i];
         if (rgb == 0) {
            indices[i] = 0;
            continue;
         }
         rgb &= mask;
         if (rgb == 0) {
            rgb = 1;
         }
         Integer slot = slots.get(rgb);
         if (slot == null) {
            // 255 colours fill indices 1 to 255. A 256th does not fit.
            if (count == 256) {
               return null;
            }
            slot = count;
            palette[count++] = rgb;
            slots.put(rgb, slot);
         }
         // Indices 128 to 255 are stored as negative bytes. Readers mask them with 0xff, as load
         // does.
         indices[i] = (byte) (int) slot;
      }
      // The palette is cut to the colours used, transparency included.
      return Arrays.copyOf(palette, count);
   }

   /**
    * Copies the non-zero pixels into SoftCanvas with the top-left at (x + offsetX, y + offsetY),
    * inside the clip.
    */
   public void draw(int x, int y) {
      // An alpha of 256 draws opaque.
      drawTransparent(x, y, 256);
   }

   /**
    * Like draw, with each pixel weighted by alpha out of 256 over what is already there; 256 or
    * more draws opaque and 0 or less draws nothing.
    */
   public void drawTransparent(int x, int y, int alpha) {
      if (pixels == null || alpha <= 0) {
         return;
      }
      if (alpha > 256) {
         alpha = 256;
      }
      x += offsetX;
      y += offsetY;
      int left = Math.max(x, SoftCanvas.clipLeft);
      int top = Math.max(y, SoftCanvas.clipTop);
      int right = Math.min(x + width, SoftCanvas.clipRight);
      int bottom = Math.min(y + height, SoftCanvas.clipBottom);
      if (left >= right || top >= bottom) {
         return;
      }
      int[] target = SoftCanvas.pixels;
      // The weight of the pixel already there. At 0 the new pixel replaces it.
      int keep = 256 - alpha;
      int coverage = alpha > 255 ? 255 : alpha;
      for (int row = top; row < bottom; row++) {
         // Starts past the rows and columns the clip cut off at the top and left.
         int src = (row - y) * width + (left - x);
         int dst = row * SoftCanvas.width + left;
         for (int col = left; col < right; col++, src++, dst++) {
            int rgb = pixels[src];
            if (rgb == 0) {
               continue;
            }
            if (keep != 0) {
               int old = target[dst];
               // Red and blue are weighted in one multiply and green in another. A channel times
               // at most 256 fits in 16 bits, so no channel spills into the next. At alpha 128
               // each channel is the average of old and new.
               rgb = ((rgb & 0xff00ff) * alpha + (old & 0xff00ff) * keep & 0xff00ff00)
                     + ((rgb & 0xff00) * alpha + (old & 0xff00) * keep & 0xff0000) >>> 8;
            }
            SoftCanvas.blendPixel(target, dst, rgb, coverage);
         }
      }
   }
}
