package app.render;

import app.collections.node.CacheNode;

/**
 * A software sprite: RGB pixels with the size and offset they are drawn at.
 */
public class ImageFactory extends CacheNode {

   public int[] pixels;
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;
}
