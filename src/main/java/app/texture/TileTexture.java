/*
 * Decodes one texture definition from a packet and builds a square pixel array from its one to
 * four sprite frames. While building, grey palette entries are recoloured with each frame's tint,
 * and every palette is gamma-corrected with the given brightness. TextureCache owns the instances:
 * it reads the package-private fields directly, calls buildPixels on demand, sets pixels to null
 * to evict, and calls animate on textures that scroll. Scrolling rotates pixels through one static
 * scratch array shared by every instance and swaps the two arrays after each pass.
 */
package app.texture;

import app.Client;
import app.collections.node.Linkable;
import app.cache.archive.CacheArchive;
import app.io.Packet;
import app.render.ImageFactory;
import app.render.PixelImage;
import app.render2.Rasterizer;

import app.render.SpriteFile;

public class TileTexture extends Linkable {

    /**
     * One byte for each frame after the first; buildPixels draws a later frame only when its byte
     * is 0.
     */
    private int[] offsetX;
    private int[] offsetY;
    private int[] tints;
    int[] frameIds;
    int color;
    boolean alpha;
    int animationMode;
    private int speed;
    
    /**
     * Shared by all textures; after a scroll it holds that texture's previous pixel array, which
     * the next scroll of any same-sized texture overwrites.
     */
    private static int[] scratch;

    /**
     * Null until built and again after eviction or reset; its length is the square of the tile
     * size.
     */
    int[] pixels;

    boolean needsRedraw = false;

    // frames are taken from the client's sprite table instead of the archive
    boolean usesGlobalTable = false;

    /**
     * Empty shell for the sprite-backed copies, which copyFrom fills.
     */
    TileTexture() {
    }

    /**
     * Packet order: colour short, alpha byte, frame count byte, one short per frame, X then Y
     * offset bytes for each extra frame, one int tint per frame, then animation mode and speed
     * bytes. A count of 0 or above 4 throws, so frameIds always holds 1 to 4 entries.
     */
    TileTexture(Packet buffer) {
        color = buffer.readUnsignedShort();
        alpha = buffer.readUnsignedByte() == 1;
        int frameCount = buffer.readUnsignedByte();
        if (frameCount <= 0 || frameCount > 4) {
            throw new RuntimeException();
        }
        frameIds = new int[frameCount];
        int i;
        for (i = 0; i < frameCount; i++)
            frameIds[i] = buffer.readUnsignedShort();
        if (frameCount > 1) {
            offsetX = new int[frameCount - 1];
            for (i = 0; i < frameCount - 1; i++)
                offsetX[i] = buffer.readUnsignedByte();
        }
        if (frameCount > 1) {
            offsetY = new int[frameCount - 1];
            for (i = 0; i < frameCount - 1; i++)
                offsetY[i] = buffer.readUnsignedByte();
        }
        tints = new int[frameCount];
        for (i = 0; i < frameCount; i++)
            tints[i] = buffer.readInt();
        animationMode = buffer.readUnsignedByte();
        speed = buffer.readUnsignedByte();

        pixels = null;
    }

    /**
     * Arrays are copied element by element so the cache can change frameIds[0] on a copy without
     * touching the source; only pixels is shared by reference.
     */
    protected final void copyFrom(TileTexture texture) {
        color = texture.color;
        alpha = texture.alpha;
        if (texture.frameIds != null) {
            frameIds = new int[texture.frameIds.length];
            for (int i = 0; i < texture.frameIds.length; i++)
                frameIds[i] = texture.frameIds[i];
        }
        if (texture.offsetX != null) {
            offsetX = new int[texture.offsetX.length];
            for (int i = 0; i < texture.offsetX.length; i++)
                offsetX[i] = texture.offsetX[i];
        }
        if (texture.offsetY != null) {
            offsetY = new int[texture.offsetY.length];
            for (int i = 0; i < texture.offsetY.length; i++)
                offsetY[i] = texture.offsetY[i];
        }
        if (texture.tints != null) {
            tints = new int[texture.tints.length];
            for (int i = 0; i < texture.tints.length; i++)
                tints[i] = texture.tints[i];
        }
        animationMode = texture.animationMode;
        speed = texture.speed;
        pixels = texture.pixels;
    }

    final boolean buildPixels(double brightness, int textureSize, CacheArchive scratchSpace) {
        int s;
        // Every frame is checked before any pixels are allocated. A missing frame then returns
        // false and leaves the existing pixels untouched. Frames of the client's own sprite table
        // are looked for there, not in the archive.
        for (s = 0; s < frameIds.length; s++) {
            if (usesGlobalTable ? Client.sprites[frameIds[s]] == null : !scratchSpace.isFileReadyAt(frameIds[s], 0)) {
                return false;
            }
        }

        s = textureSize * textureSize;
        pixels = new int[s];

        int size = 0;
        while (size < frameIds.length) {
            int sprite = frameIds[size];
            PixelImage image = null;
            if (usesGlobalTable) {
                image = ImageFactory.create(Client.sprites[sprite]);
            } else {
                byte[] data;
                if ((data = scratchSpace.getFile(sprite, 0)) == null) {
                    return false;
                }
                SpriteFile decoded = new SpriteFile(data);
                image = new PixelImage();
                image.fullWidth = decoded.fullWidth;
                image.fullHeight = decoded.fullHeight;
                image.offsetX = decoded.offsetsX[0];
                image.offsetY = decoded.offsetsY[0];
                image.width = decoded.widths[0];
                image.height = decoded.heights[0];
                image.palette = decoded.palette;
                image.indices = decoded.indices[0];
                decoded.offsetsX = null;
                decoded.offsetsY = null;
                decoded.widths = null;
                decoded.heights = null;
                decoded.palette = null;
                decoded.indices = null;
            }

            if (image == null) {
                return false;
            }
            // expand a trimmed image to its full size
            if (image.width != image.fullWidth || image.height != image.fullHeight) {
                byte[] resized = new byte[image.fullWidth * image.fullHeight];
                int read = 0;

                // Example: a 60x60 trim at offset (2, 2) on a 64-wide canvas puts source row i,
                // column j at 2 + j + (2 + i) * 64; bytes it leaves uncovered stay at palette
                // index 0.
                for (int i = 0; i < image.height; i++)
                    for (int j = 0; j < image.width; j++)
                        resized[image.offsetX + j + (image.offsetY + i) * image.fullWidth] = image.indices[read++];

                image.indices = resized;
                image.width = image.fullWidth;
                image.height = image.fullHeight;
                image.offsetX = 0;
                image.offsetY = 0;
            }

            // Local pixels holds palette indices; this.pixels is the output array.
            byte[] pixels = image.indices;
            int[] palette = image.palette;
            
            // recolour the grey palette entries with the tint
            int tint;
            if (((tint = tints[size]) & 0xff000000) == 50331648) {
                int rgb = tint & 0xff00ff;
                int alpha = tint >> 8 & 255;

                int rgb2;
                for (int i = 0; i < palette.length; i++) {
                    // The top two bytes equal the low two only when red equals green and green
                    // equals blue, so only grey entries are tinted, scaled by their level.
                    if ((rgb2 = palette[i]) >> 8 == (rgb2 & 0xffff)) {
                        tint = rgb2 & 255;
                        // Red and blue of the tint scale together, and green on its own: tint
                        // green 200 at level 128 gives 200 * 128 = 25600, which masks to green
                        // 100.
                        palette[i] = rgb * tint >> 8 & 16711935 | alpha * tint & '\uff00';
                    }
                }
            }

            // Every frame's palette is corrected, tinted or not.
            for (int i = 0; i < palette.length; i++) {
                palette[i] = Rasterizer.gammaCorrect(palette[i], brightness);
            }
            int offsetX;
            // Frame 0 has no offset byte, so it is always drawn; later frames overwrite it.
            if (size == 0) {
                offsetX = 0;
            } else {
                offsetX = this.offsetX[size - 1];
            }

            int pos;
            if (offsetX == 0) {
                int i;
                int j;
                int k;
                int l;
                // A same-size copy goes index for index, so the frame's area must equal s.
                if (textureSize == image.width) {
                    for (pos = 0; pos < s; pos++) {
                        this.pixels[pos] = palette[pixels[pos] & 255];
                    }

                } else if (image.width == 64 && textureSize == 128) {
                    pos = 0;

                    for (i = 0; i < textureSize; i++) {
                        for (j = 0; j < textureSize; j++) {
                            // Upscales by repeating each source pixel in a 2x2 block: i = 5, j = 7
                            // reads row 2, column 3, index 2 * 64 + 3 = 131.
                            k = i >> 1 << 6;
                            l = j >> 1;
                            this.pixels[pos++] = palette[pixels[k + l] & 255];
                        }
                    }

                } else if (image.width == 128 && textureSize == 64) {
                    pos = 0;

                    for (i = 0; i < textureSize; i++) {
                        for (j = 0; j < textureSize; j++) {
                            // Downscales by taking every other pixel of every other row: i = 3, j
                            // = 4 reads 6 * 128 + 8 = 776.
                            k = i << 1 << 7;
                            l = j << 1;
                            this.pixels[pos++] = palette[pixels[k + l] & 255];
                        }
                    }

                } else {
                    throw new RuntimeException();
                }
            }
            size++;
        }

        return true;
    }

	final void animate(int tick) {
    	// Once the client reports it is loaded, its animator takes over; before that the texture
    	// scrolls itself.
    	if(Client.instance.isLoaded()) {
    		Client.instance.animator.animate(this, tick);
    		return;
    	}
    	scroll(tick);
    }

    /**
     * Scrolls the pixels by speed * tick rows or columns, as the animation mode says.
     */
    final void scroll(int tick) {
        int width;
        if(pixels != null) {
			// modes 1 and 3 scroll whole rows
			if(animationMode == 1 || animationMode == 3) {
				if((scratch == null || scratch.length != pixels.length))
						scratch = new int[pixels.length];
				// Width comes from the array length: 4096 ints mean a 64 tile, and any other
				// length is treated as 128.
				if((pixels.length == 4096))
					width = 64;
				else width = 128;
                int length = pixels.length;
                // A step of width * speed * tick moves whole rows: width 64, speed 2, tick 3 gives
                // 384 ints, six rows. Masking with length - 1 wraps it because the length is a
                // power of two, so -384 lands at 3712.
                int tex_step = width * speed * tick;
                int mask = length - 1;
                if(animationMode == 1) {
                	tex_step = -tex_step;
                }
                for(int i = 0; i < length; ++i) {
                	scratch[i] = pixels[i + tex_step & mask];
                }
                int[] store = pixels;
                pixels = scratch;
                scratch = store;
            }
            // modes 2 and 4 scroll within each row
            if(animationMode == 2 || animationMode == 4) {
       			if((scratch == null || scratch.length != pixels.length)) {
       				scratch = new int[pixels.length];
       			}
       			if(pixels.length == 4096)
       				width = 64;
       			else width = 128;
       			int length = pixels.length;
       			// Here the step counts columns and the mask is width - 1, so each row wraps on
       			// itself; mode 2 negates the step, as mode 1 does for rows.
       			int tex_step = speed * tick;
       			int mask = width - 1;
       			if(animationMode == 2) {
       				tex_step = -tex_step;
       			}
       			for(int i = 0; i < length; i += width) {
       				for(int j = 0; j < width; ++j) {
       					scratch[i + j] = pixels[i + (j + tex_step & mask)];
       				}
       			}
       			int[] store = pixels;
       			pixels = scratch;
       			scratch = store;
       		}
        }
    }

	/**
	 * Raw speed byte from the definition, 0 to 255, multiplied by the tick when scrolling.
	 */
	public final int getSpeed() {
		return speed;
	}
	
	public final int getAnimationMode() {
		return animationMode;
	}
    

}
