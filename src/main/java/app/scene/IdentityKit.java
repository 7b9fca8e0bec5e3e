/*
 * Decodes a kit definition from an opcode stream in the config archive and keeps it in a 64-entry
 * LRU cache keyed by id. It then builds body and chathead ModelBuilders from its model ids, with
 * its recolor and retexture pairs applied. load returns the cached kit when there is one.
 * Otherwise it parses the data, or keeps the defaults when the archive gives none, and caches the
 * result in either case. isBodyReady and isChatheadReady test the same model ids that
 * buildBodyModel and buildChatheadModel load.
 */
package app.scene;

import app.cache.Archives;
import app.collections.node.CacheNode;
import app.cache.lru.LruCache;
import data.index.ConfigType;
import app.io.Packet;

public final class IdentityKit extends CacheNode {
	public static LruCache cache = new LruCache(64);
	public int bodyPart = -1;
	public boolean hidden = false;
	private int[] modelIds;
	/**
	 * One slot for each opcode from 60 to 69; -1 marks an empty slot, which both chathead methods
	 * skip.
	 */
	private final int[] chatheadModelIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Each From entry is replaced by the To entry at the same index; both arrays of a pair are
	 * sized from one count byte.
	 */
	private short[] recolorFrom;
	private short[] recolorTo;
	private short[] retextureFrom;
	private short[] retextureTo;

	public static IdentityKit load(int id) {
		IdentityKit kit = (IdentityKit) cache.get((long) id);
		if (kit == null) {
			byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.IDENTKIT, id);
			kit = new IdentityKit();
			if (data != null) {
				Packet b = new Packet(data);

				// Reads opcodes until 0. An opcode not handled here reads no operand bytes, so
				// whatever follows it is read as the next opcode.
				while (true) {
					int opCode = b.readUnsignedByte();
					if (opCode == 0) {
						break;
					}

					if (opCode == 1) {
						kit.bodyPart = b.readUnsignedByte();
					} else if (opCode == 2) {
						int count = b.readUnsignedByte();
						kit.modelIds = new int[count];

						for (int i = 0; i < count; ++i) {
							kit.modelIds[i] = b.readUnsignedShort();
						}
					} else if (opCode == 3) {
						kit.hidden = true;
					} else if (opCode == 40) {
						int count = b.readUnsignedByte();
						kit.recolorFrom = new short[count];
						kit.recolorTo = new short[count];

						for (int i = 0; i < count; ++i) {
							kit.recolorFrom[i] = (short) b.readUnsignedShort();
							kit.recolorTo[i] = (short) b.readUnsignedShort();
						}
					} else if (opCode == 41) {
						int count = b.readUnsignedByte();
						kit.retextureFrom = new short[count];
						kit.retextureTo = new short[count];

						for (int i = 0; i < count; ++i) {
							kit.retextureFrom[i] = (short) b.readUnsignedShort();
							kit.retextureTo[i] = (short) b.readUnsignedShort();
						}
					} else if (opCode >= 60 && opCode < 70) {
						// Opcode 63 fills slot 3; a repeated opcode overwrites its slot.
						kit.chatheadModelIds[opCode - 60] = b.readUnsignedShort();
					}
				}
			}

			cache.put(kit, id);
		}

		return kit;
	}

	public final boolean isBodyReady() {
		if (this.modelIds == null) {
			return true;
		}

		boolean ready = true;
		int[] ids = this.modelIds;
		int length = ids.length;

		// Every id is checked even after one fails; a kit with no model list counts as ready.
		for (int i = 0; i < length; ++i) {
			int modelId = ids[i];
			if (!Archives.MODELS.isFileReadyAt(modelId, 0)) {
				ready = false;
			}
		}

		return ready;
	}

	public final ModelBuilder buildBodyModel() {
		if (modelIds == null) {
			return null;
		}

		ModelBuilder[] models = new ModelBuilder[modelIds.length];
		for (int i = 0; i < modelIds.length; ++i) {
			models[i] = ModelBuilder.load(modelIds[i], 0);
		}

		ModelBuilder merged;
		// A single model is used as it is; several are merged into a new ModelBuilder.
		if (models.length == 1) {
			merged = models[0];
		} else {
			merged = new ModelBuilder(models, models.length);
		}

		// A single model in a layout ModelBuilder does not read gives no part.
		if (merged == null) {
			return null;
		}

		if (recolorFrom != null) {
			for (int i = 0; i < recolorFrom.length; ++i) {
				short from = recolorFrom[i];
				short to = recolorTo[i];
				merged.recolor(from, to);
			}
		}

		if (retextureFrom != null) {
			for (int i = 0; i < retextureFrom.length; ++i) {
				short from = retextureFrom[i];
				short to = retextureTo[i];
				merged.retexture(from, to);
			}
		}

		return merged;
	}

	public final boolean isChatheadReady() {
		boolean ready = true;

		for (int i = 0; i < this.chatheadModelIds.length; ++i) {
			if (this.chatheadModelIds[i] != -1 && !Archives.MODELS.isFileReadyAt(this.chatheadModelIds[i], 0)) {
				ready = false;
			}
		}

		return ready;
	}

	public final ModelBuilder buildChatheadModel() {
		// Set ids are packed to the front of models, so only the first count entries are filled; a
		// head is built even when count is 0.
		ModelBuilder[] models = new ModelBuilder[this.chatheadModelIds.length];
		int count = 0;

		for (int i = 0; i < this.chatheadModelIds.length; ++i) {
			if (this.chatheadModelIds[i] != -1) {
				models[count++] = ModelBuilder.load(this.chatheadModelIds[i], 0);
			}
		}

		ModelBuilder head = new ModelBuilder(models, count);
		if (recolorFrom != null) {
			for (int i = 0; i < recolorFrom.length; ++i) {
				short from = recolorFrom[i];
				short to = recolorTo[i];
				head.recolor(from, to);
			}
		}

		if (retextureFrom != null) {
			for (int i = 0; i < retextureFrom.length; ++i) {
				short from = retextureFrom[i];
				short to = retextureTo[i];
				head.retexture(from, to);
			}
		}

		return head;
	}
}
