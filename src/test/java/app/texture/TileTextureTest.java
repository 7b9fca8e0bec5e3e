package app.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.io.Packet;
import org.junit.jupiter.api.Test;

/** Animated textures scroll their own pixels, whatever the size of the texture scrolled before. */
class TileTextureTest {

   /** A one-frame texture of size by size pixels, numbered in order, that scrolls a row a tick. */
   static TileTexture scrolling(int size) {
      // 12 bytes: 2 + 1 + 1 + 2 + 4 + 1 + 1, the fields written below.
      Packet data = new Packet(12);
      data.writeShort(0); // colour
      data.writeByte(0); // alpha
      data.writeByte(1); // frames
      data.writeShort(0); // frame id
      data.writeInt(0); // tint
      data.writeByte(3); // animation mode: whole rows
      data.writeByte(1); // speed
      TileTexture texture = new TileTexture(new Packet(data.data));
      // Pixels are set after construction, so the test, not the packet, decides the size.
      texture.pixels = new int[size * size];
      for (int i = 0; i < texture.pixels.length; i++) {
         texture.pixels[i] = i;
      }
      return texture;
   }

   @Test
   void aSmallTextureScrollsAfterALargeOne() {
      TileTexture large = scrolling(128);
      TileTexture small = scrolling(64);
      // The large texture scrolls first, so state left from its 128 size would show in the small
      // one.
      large.scroll(1);
      small.scroll(1);
      small.scroll(1);
      assertEquals(4096, small.pixels.length);
      // two ticks of a row (64 pixels) each
      assertEquals(128, small.pixels[0]);
   }
}
