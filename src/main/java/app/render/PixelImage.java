package app.render;

/**
 * A palette sprite: width * height indices into palette, row by row, where index 0 is
 * transparent. The indexed rectangle sits at offsetX, offsetY inside a full frame of fullWidth by
 * fullHeight.
 */
public final class PixelImage {

   public int fullWidth;
   public int fullHeight;
   public int offsetX;
   public int offsetY;
   public int width;
   public int height;
   public int[] palette;
   /**
    * Signed bytes. Read each with & 0xff to get 0 to 255.
    */
   public byte[] indices;
}
