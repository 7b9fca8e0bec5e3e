/*
 * Loads every texture definition from archive group 0 into a table indexed by id, then appends
 * nine copies of texture 59 whose first frame comes from the client's sprite table. Each
 * PixelSource lookup first passes its id through mapId, so config switches can send several ids to
 * one texture. Pixels are built only when first requested and kept in a queue. Once the build
 * budget in counter is spent, each further build drops the pixels at the head of the queue.
 * Changing brightness clears every built texture, and animateAll only scrolls textures fetched
 * since its last pass.
 */
package app.texture;

import app.Client;
import app.Config;
import app.collections.node.LinkList;
import app.cache.archive.CacheArchive;
import app.io.Packet;

public class TextureCache implements PixelSource {
	
	// redirects texture ids depending on the active mapping options
	private static int mapId(int id) {
		if(Config.legacyMapping) {
			if(id == 60)
				id = 53;
		}
		if(Config.remapMapping) {
			if(id == 60 || id == 8)
				id = 41;
			else if(id == 30)
				id = 41;
			else if(id == 1)
				id = 56;
		}
		return id;
	}

	private final TileTexture[] tiles;

	private LinkList queue = new LinkList();
	/**
	 * Builds allowed before eviction starts; counter counts down from this value and reset
	 * restores it.
	 */
	private int maxCounter;
	private int counter;
	private double brightness;
	private int tileSize;
	
	private final CacheArchive source;

	public TextureCache(CacheArchive definitions, CacheArchive source, int unused1, double brightness, int scale) {
		this.source = source;

		this.maxCounter = 20;
		counter = maxCounter;
		this.brightness = brightness;
		this.tileSize = scale;

		int[] tex_ids = definitions.getFileIds(0);
		int count = tex_ids.length;
		int max = 0;

		// Nine slots past the file count hold the sprite-backed copies; when ids run densely from
		// 0, max + 1 equals the file count and the copies fill exactly those slots.
		tiles = new TileTexture[definitions.getFileCount(0) + 9];

		for (int i = 0; i < count; i++) {
			int index = tex_ids[i];

			Packet packet = new Packet(definitions.getFile(0, index));
			TileTexture texture = new TileTexture(packet);
			tiles[index] = texture;

			if (index > max) {
				max = index;
			}
		}

		int n;
		// Only warns; the copies are placed from max + 1 whatever that value is.
		if((n = max + 1) != 127)
			System.err.println("Custom texture ID offset incorrect! 127 != " + n);

		// custom textures: copies of texture 59 drawn from the client's sprites
		n = max + 1;
		// Each copy keeps texture 59's frame count, tints and animation but swaps frame 0 for a
		// sprite index, and usesGlobalTable makes loading checks and building read Client.sprites.
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 833;
		tiles[n].color = 19107;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 834;
		tiles[n].color = 40611;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 835;
		tiles[n].color = 64340;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 836;
		tiles[n].color = 20307;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 837;
		tiles[n].color = 35668;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 838;
		tiles[n].color = 10068;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 839;
		tiles[n].color = 39768;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 840;
		tiles[n].color = 35923;
		tiles[n].usesGlobalTable = true;
		n++;
		tiles[n] = new TileTexture();
		tiles[n].copyFrom(tiles[59]);
		tiles[n].frameIds[0] = 841;
		tiles[n].color = 54104;
		tiles[n].usesGlobalTable = true;
	}

	/**
	 * Counts frames, not textures: textures with 1, 1 and 2 frames give 4, and 3 ready frames give
	 * 3 * 100 / 4 = 75; division rounds down and no frames yields 0.
	 */
	public final int getLoadedPercent() {
		int max = 0;
		int loaded = 0;

		for (TileTexture texture : tiles) {
			if (texture == null || texture.frameIds == null) {
				continue;
			}
			max += texture.frameIds.length;
			for (int sprite : texture.frameIds){
				if (texture.usesGlobalTable ? Client.sprites[sprite] != null : source.isFileReadyAt(sprite, 0)) {
					loaded++;
				}
			}
		}

		if (max == 0) {
			return 0;
		}

		return loaded * 100 / max;
	}

	public final double getBrightness() {
		return brightness;
	}

	/**
	 * Palettes are gamma-corrected at build time, so every texture must be rebuilt on its next
	 * fetch to pick up the new value.
	 */
	public final void setBrightness(double brightness) {
		this.brightness = brightness;
		reset();
	}

	public final TileTexture[] getTextures() {
		return tiles;
	}

	public final int[] fetchPixels(int id) {
		return getPixels(id);
	}

	@Override
	public final int[] getPixels(int id) {
		id = mapId(id);

		TileTexture texture = tiles[id];

		if (texture != null) {
			if (texture.pixels != null) {
				queue.addLast(texture);
				texture.needsRedraw = true;
				return texture.pixels;
			}
			// False while any frame is unavailable; the method then falls through to null and a
			// later call retries.
			if (texture.buildPixels(brightness, tileSize, source)) {
				// once the budget is used up, evict the oldest built texture
				if (counter == 0){
					TileTexture tex;
					tex = ((TileTexture) queue.pollFirst());

					tex.pixels = null;
				} else {
					counter--;
				}

				queue.addLast(texture);
				texture.needsRedraw = true;
				return texture.pixels;
			}
		}

		return null;
	}	

	@Override
	public final int getColor(int id) {
		id = mapId(id);

		if (tiles[id] != null) {
			return tiles[id].color;
		}

		return 0;
	}

	@Override
	public final boolean hasAlpha(int id) {
		id = mapId(id);
		return tiles[id] != null && tiles[id].alpha;
	}

	@Override
	public final boolean isSmallTile(int id) {
		id = mapId(id);

		return tileSize == 64;
	}

	public final void reset() {
		for (TileTexture texture : tiles) {
			if (texture == null) {
				continue;
			}
			texture.pixels = null;
		}

		queue = new LinkList();
		counter = maxCounter;
	}

	public final void animateAll(int tick) {
		for (TileTexture texture : tiles) {
			// Only getPixels sets needsRedraw, so textures not drawn since the last pass keep
			// their current frame.
			if (texture == null || texture.animationMode == 0 || !texture.needsRedraw) {
				continue;
			}
			texture.animate(tick);
			texture.needsRedraw = false;
		}
	}
}
