/*
 * Decodes NPC definitions from the config archive and turns them into renderable models.
 * getDefinition reads an opcode stream into a new definition and keeps it in definitionCache under
 * its id. A definition with configChildren is only a selector: getTransformed reads a varbit or
 * varp value to pick the child id, and getModel and getModelWithAnimation follow that chain to a
 * concrete definition before building anything. getModelWithAnimation lights and caches the base
 * model in modelCache under the resolved id, then poses it with up to two sequences and applies
 * the definition's scale.
 */
package app.npc;

import app.Client;
import app.camera.CameraController;
import app.io.Packet;
import app.network.anim.SequenceDefinition;
import app.game.varp.VarpCache;
import app.actor.scene.Model;
import app.scene.ModelBuilder;
import app.scene2.RenderState;
import app.cache.Archives;
import app.collections.node.CacheNode;
import app.cache.lru.LruCache;
import app.cache.lru.NodeTable;
import data.index.ConfigType;

/**
 * Holds the data describing an npc loaded from the cache.
 */
public final class NpcDefinition extends CacheNode {

	/**
	 * The cache size set by {@link #setCacheSize(int)}.
	 */
	private static int cacheSize;

	/**
	 * The id of the npc.
	 */
	public int npcId;

	/**
	 * Models
	 */
	public int[] models;

	/**
	 * The models used to display the npc in chat.
	 */
	private int[] chatheadModels;

	/**
	 * The text name of the npc.
	 */
	public String name = "null";

	/**
	 * The size of the npc.
	 */
	public int size = 1;

	/**
	 * Animations
	 */

	public int standAnimation = -1;

	public int walkAnimation = -1;

	public int turnAnimation = -1;

	public int rotateAnimation = -1;

	public int rotateLeftAnimation = -1;

	public int rotateRightAnimation = -1;

	public int turnAroundAnimation = -1;

	public int walkLeftAnimation = -1;

	public int walkRightAnimation = -1;

	public int walkBackAnimation = -1;

	public int walkRotateAnimation = -1;

	public int runAnimation = -1;

	public int runLeftAnimation = -1;

	public int runRightAnimation = -1;

	public int runBackAnimation = -1;

	/**
	 * Recolouring
	 */
	public short[] recolorFrom;
	public short[] recolorTo;
	/**
	 * Retexturing
	 */
	private short[] retextureFrom;
	private short[] retextureTo;

	/**
	 * The interactions an npc can have.
	 */
	public String[] actions = new String[5];

	/**
	 * Whether the minimap dot is showing or not.
	 */
	public boolean minimapVisible = true;

	/**
	 * The combat level.
	 */
	public int combatLevel = -1;

	/**
	 * Horizontal scale passed as both the first and third argument of Model.scale; the default 128
	 * together with destY 128 skips scaling entirely.
	 */
	private int destX = 128;

	/**
	 * Vertical scale passed as the middle argument of Model.scale; scaling only runs when this or
	 * destX differs from 128.
	 */
	private int destY = 128;

	/**
	 * The priority of the npc.
	 */
	public boolean priority = false;

	/**
	 * Signed lighting offset added to 64 to form the first lighting argument when the base model
	 * is built.
	 */
	private int ambient = 0;

	/**
	 * Signed contrast step; the build uses contrast * 5 + 850, so a value of 2 gives 860 and -10
	 * gives 800.
	 */
	private int contrast = 0;

	public int rotation = 32;

	/**
	 * Child npc ids indexed by the varbit or varp value; the last slot holds the fallback id, and
	 * -1 in any slot means no definition.
	 */
	public int[] configChildren;

	/**
	 * Varbit selecting the child; -1 when absent, and it takes precedence over varpIndex when both
	 * are set.
	 */
	private int varbitId = -1;

	/**
	 * Index into VarpCache.values used only when varbitId is -1.
	 */
	private int varpIndex = -1;

	public boolean interactable = true;

	public boolean clipped = true;

	public boolean follower = false;

	/**
	 * Set by opcode 122: the NPC speeds up as its queued path grows the way players do (see
	 * Actor.updateMovement); otherwise it speeds up sooner.
	 */
	public boolean fastWalk = false;

	/**
	 * Set by opcode 123: the NPC's sequences play no sounds.
	 */
	public boolean frozen = false;

	/**
	 * One entry per bit of the opcode 102 mask up to its highest set bit; unset bits hold -1.
	 */
	private int[] headIconSprites = null;

	public short[] headIconFrames = null;

	/**
	 * The param table of the npc.
	 */
	private NodeTable params;

	/**
	 * Loads the definition of the NPC from the cache.
	 *
	 * @return The NPC definition.
	 */
	public static NpcDefinition getDefinition(int id) {
		NpcDefinition def;
		// A cache hit returns the stored definition without touching the archive, so fields
		// changed on a returned definition stay changed for later callers.
		if ((def = (NpcDefinition) definitionCache.get(id)) == null) {
			byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.NPC, id);

			def = new NpcDefinition();
			def.npcId = id;

			// With no data the definition keeps all field defaults and is still cached, so a
			// missing id yields a valid but empty definition.
			if (data != null) {
                Packet stream = new Packet(data);

                while (true) {
                    int opcode = stream.readUnsignedByte();

                    // Opcode 0 terminates the record; each other branch consumes exactly its own
                    // payload before looping.
                    if (opcode == 0) {
                        break;
                    }
                    if (opcode == 1) {
                        int count = stream.readUnsignedByte();

                        def.models = new int[count];
                        for (int i = 0; i < count; i++) {
                            def.models[i] = stream.readUnsignedShort();
                        }
                        continue;
                    }
                    if (opcode == 2) {
                        def.name = stream.readCStringDecoded();
                        continue;
                    }
                    if (opcode == 12) {
                        def.size = stream.readUnsignedByte();
                        continue;
                    }
                    if (opcode == 13) {
                        def.standAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    // Opcode 17 below writes rotateAnimation again, so whichever of 14 and 17
                    // comes later in the record wins.
                    if (opcode == 14) {
                        def.rotateAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 15) {
                        def.walkAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 16) {
                        def.turnAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 17) {
                        def.rotateAnimation = stream.readUnsignedShort();
                        def.rotateLeftAnimation = stream.readUnsignedShort();
                        def.rotateRightAnimation = stream.readUnsignedShort();
                        def.turnAroundAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    // The value is read only to keep the stream aligned; it is not stored.
                    if (opcode == 18) {
                        stream.readUnsignedShort();
                        continue;
                    }
                    // Opcodes 30 to 34 map to action slots 0 to 4; an action text of "Hidden" in
                    // any letter case empties the slot to null.
                    if (opcode >= 30 && opcode < 35) {
                        def.actions[opcode - 30] = stream.readCStringDecoded();
                        if (def.actions[opcode - 30].equalsIgnoreCase("Hidden")) {
                            def.actions[opcode - 30] = null;
                        }
                        continue;
                    }
                    if (opcode == 40) {
                        int length = stream.readUnsignedByte();
                        def.recolorFrom = new short[length];
                        def.recolorTo = new short[length];
                        for (int i = 0; i < length; i++) {
                            def.recolorFrom[i] = (short) stream.readUnsignedShort();
                            def.recolorTo[i] = (short) stream.readUnsignedShort();
                        }
                        continue;
                    }
                    if (opcode == 41) {
                        int length = stream.readUnsignedByte();
                        def.retextureFrom = new short[length];
                        def.retextureTo = new short[length];
                        for (int i = 0; i < length; i++) {
                            def.retextureFrom[i] = (short) stream.readUnsignedShort();
                            def.retextureTo[i] = (short) stream.readUnsignedShort();
                        }
                        continue;
                    }
                    if (opcode == 60) {
                        int length = stream.readUnsignedByte();
                        def.chatheadModels = new int[length];
                        for (int i = 0; i < length; i++) {
                            def.chatheadModels[i] = stream.readUnsignedShort();
                        }
                        continue;
                    }
                    if (opcode == 93) {
                        def.minimapVisible = false;
                        continue;
                    }
                    if (opcode == 95) {
                        def.combatLevel = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 97) {
                        def.destX = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 98) {
                        def.destY = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 99) {
                        def.priority = true;
                        continue;
                    }
                    if (opcode == 100) {
                        def.ambient = stream.readByte();
                        continue;
                    }
                    if (opcode == 101) {
                        def.contrast = stream.readByte();
                        continue;
                    }
                    // The mask's bit count sets the array length: a mask of 5 (binary 101) gives
                    // length 3, reads entries for slots 0 and 2, and fills slot 1 with -1.
                    if (opcode == 102) {
                        int count = stream.readUnsignedByte();
                        int length = 0;
                        for (int temp = count; temp != 0; temp >>= 1) {
                            length++;
                        }
                        def.headIconSprites = new int[length];
                        def.headIconFrames = new short[length];
                        for (int i = 0; i < length; i++) {
                            if ((count & 1 << i) == 0) {
                                def.headIconSprites[i] = -1;
                                def.headIconFrames[i] = -1;
                            } else {
                                def.headIconSprites[i] = stream.readNullableSmart();
                                def.headIconFrames[i] = (short) stream.readSmartMinusOne();
                            }
                        }
                        continue;
                    }
                    if (opcode == 103) {
                        def.rotation = stream.readUnsignedShort();
                        continue;
                    }
                    // Both opcodes share a layout; 118 adds a default child id after the varp,
                    // while 106 leaves the default at -1.
                    if (opcode == 106 || opcode == 118) {
                        def.varbitId = stream.readUnsignedShort();
                        if (def.varbitId == 65535) {
                            def.varbitId = -1;
                        }
                        def.varpIndex = stream.readUnsignedShort();
                        if (def.varpIndex == 65535) {
                            def.varpIndex = -1;
                        }
                        int defaultNpc = -1;
                        if (opcode == 118) {
                            defaultNpc = stream.readUnsignedShort();
                            if (defaultNpc == 65535) {
                                defaultNpc = -1;
                            }
                        }
                        // The loop reads count + 1 ids, and one more slot holds the default, so
                        // count 2 gives an array of 4 whose last entry is defaultNpc.
                        int count = stream.readUnsignedByte();
                        def.configChildren = new int[count + 2];
                        for (int i = 0; i <= count; i++) {
                            def.configChildren[i] = stream.readUnsignedShort();
                            if (def.configChildren[i] == 65535) {
                                def.configChildren[i] = -1;
                            }
                        }
                        def.configChildren[count + 1] = defaultNpc;
                        continue;
                    }
                    if (opcode == 107) {
                        def.interactable = false;
                        continue;
                    }
                    if (opcode == 109) {
                        def.clipped = false;
                        continue;
                    }
                    if (opcode == 111) {
                        def.follower = true;
                        continue;
                    }
                    if (opcode == 114) {
                        def.walkLeftAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 115) {
                        def.walkLeftAnimation = stream.readUnsignedShort();
                        def.walkRightAnimation = stream.readUnsignedShort();
                        def.walkBackAnimation = stream.readUnsignedShort();
                        def.walkRotateAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 116) {
                        def.runAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 117) {
                        def.runAnimation = stream.readUnsignedShort();
                        def.runLeftAnimation = stream.readUnsignedShort();
                        def.runRightAnimation = stream.readUnsignedShort();
                        def.runBackAnimation = stream.readUnsignedShort();
                        continue;
                    }
                    if (opcode == 122) {
                        def.fastWalk = true;
                        continue;
                    }
                    if (opcode == 123) {
                        def.frozen = true;
                        continue;
                    }
                    // Any other unrecognised opcode is skipped without reading payload; only 249
                    // goes on to read a param table.
                    if (opcode != 249) {
                        continue;
                    }
                    def.params = Packet.readNodeTable(stream, def.params);
                }
            }

			// Stored even when the archive returned nothing, so later lookups for that id return
			// the default definition.
			definitionCache.put(def, id);
		}
		return def;
	}

	/**
	 * Gets the NPC model.
	 */
	public ModelBuilder getModel() {
		// Resolves to the concrete definition and builds from its chatheadModels rather than its
		// models array.
		NpcDefinition def = this;
		// Follow transformations until a definition without config children is reached
		while (def.configChildren != null) {
			def = def.getTransformed();
			// A null from getTransformed means the selected child is -1, and no model is produced.
			if (def == null) {
				return null;
			}
		}
		return def.buildModel(def.chatheadModels);
	}

	/**
	 * Returns null when the id list is null or any part is not ready, so callers are expected to
	 * try again on a later call.
	 */
	private ModelBuilder buildModel(int[] modelIds) {
		if (modelIds == null) {
			return null;
		}

		boolean invalidModel = false;
		for (int modelId : modelIds) {
			// Entries of -1 are not checked here and go straight to ModelBuilder.load.
			if (modelId != -1 && !Archives.MODELS.isFileReadyAt(modelId, 0)) {
				invalidModel = true;
			}
		}

		if (invalidModel) {
			return null;
		}

		ModelBuilder[] models = new ModelBuilder[modelIds.length];
		for (int i = 0; i < modelIds.length; i++) {
			models[i] = ModelBuilder.load(modelIds[i], 0);
		}

		ModelBuilder model;
		// A single part is used as is; only a null load falls back to an empty composite so the
		// recolouring below has a builder to work on.
		if (models.length == 1) {
			model = models[0];
			if (model == null) {
				model = new ModelBuilder(models, models.length);
			}
		} else {
			model = new ModelBuilder(models, models.length);
		}

		// Each recolorFrom entry is paired with the recolorTo entry at the same index, as opcode
		// 40 fills both arrays together.
		if (recolorFrom != null) {
			for (int i = 0; i < recolorFrom.length; i++) {
				model.recolor(recolorFrom[i], recolorTo[i]);
			}
		}

		if (retextureFrom != null) {
			for (int i = 0; i < retextureFrom.length; i++) {
				model.retexture(retextureFrom[i], retextureTo[i]);
			}
		}
		return model;
	}

	/**
	 * Gets the definition this npc currently transforms into.
	 *
	 * @return The transformed definition, or null if there is none.
	 */
	public NpcDefinition getTransformed() {
		// Stays -1 when neither varbitId nor varpIndex is set, which selects the fallback slot.
		int index = -1;
		if (varbitId != -1) {
			index = VarpCache.getVarbitIndex(varbitId);
		} else if (varpIndex != -1) {
			index = VarpCache.values[varpIndex];
		}

		int transformed;
		// With configChildren of length 4, index 1 picks slot 1, while index 3 or -1 both fall to
		// slot 3, the default written by opcode 118.
		if (index < 0 || index >= configChildren.length - 1) {
			transformed = configChildren[configChildren.length - 1];
		} else {
			transformed = configChildren[index];
		}

		if (transformed != -1) {
			return getDefinition(transformed);
		} else {
			return null;
		}
	}

	/**
	 * Sets the cache size.
	 *
	 * @param size The size.
	 */
	public static void setCacheSize(int size) {
		// Records the size and clears cacheEnabled; getDefinition and getModelWithAnimation read
		// neither value.
		cacheEnabled = false;
		cacheSize = size;
	}

	/**
	 * Lit base models keyed by the resolved npc id, so every selector that resolves to the same
	 * child shares one cached model.
	 */
	public static LruCache modelCache = new LruCache(30);

	public static LruCache definitionCache = new LruCache(64);
	private static boolean cacheEnabled;

	/**
	 * After this the next lookups decode definitions and build models again, which picks up
	 * changed archive data or varp-driven children.
	 */
	public static void clearCaches() {
		modelCache.clear();
		definitionCache.clear();
	}

	public Model getModelWithAnimation(SequenceDefinition walkSequence, int walkFrame, SequenceDefinition currentSequence, int currentFrame) {
		NpcDefinition def = this;
		while (true) {
			// Negative ids are built from a model header
			if (def.npcId < 0) {
				ModelHeader mhead = ModelHeader.load(-def.npcId);

				// Type 10 at the camera focus, posed at the first frame of its stand sequence.
				int[][] heights = RenderState.tileHeights[Client.instance.plane];
				// Tile coordinates are the camera offsets shifted by 7, so an offsetX of 1000
				// reads height column 7 of the current plane.
				return mhead.toModel(10, 0, heights, CameraController.offsetX, heights[CameraController.offsetX >> 7][CameraController.offsetY >> 7],
						CameraController.offsetY, def.standAnimation == -1 ? null : SequenceDefinition.getSequence(def.standAnimation), 0);
			}
			// Selector definitions are followed one step per loop pass until a definition with no
			// children is reached.
			if (def.configChildren == null) {
				break;
			}
			NpcDefinition next = def.getTransformed();
			if (next == null) {
				return null;
			}
			def = next;
		}

		// Keyed by the resolved definition, not by this one, which matches the definition whose
		// models and lighting are built.
		long combinedId = def.npcId;
		Model baseModel = (Model) modelCache.get(combinedId);
		if (baseModel == null) {
			ModelBuilder builder = def.buildModel(def.models);
			if (builder == null) {
				return null;
			}

			// The five values are the lighting inputs; ambient and contrast are the only ones that
			// vary per definition.
			baseModel = builder.build(def.ambient + 64, def.contrast * 5 + 850, -30, -50, -30);
			modelCache.put(baseModel, combinedId);
		}

		Model result;
		// Both sequences present means a blend of the walk and current frames; with one sequence
		// only its frame is applied.
		if (walkSequence == null || currentSequence == null) {
			if (walkSequence != null) {
				result = walkSequence.getSingleFrameModel(baseModel, walkFrame);
			} else if (currentSequence != null) {
				result = currentSequence.getSingleFrameModel(baseModel, currentFrame);
			} else {
				// With no sequence a copy is returned rather than the cached base model itself, so
				// the scale below works on the copy.
				result = baseModel.copyModel(true);
			}
		} else {
			result = walkSequence.blendFrames(baseModel, walkFrame, currentSequence, currentFrame);
		}

		// Scaling is applied after posing, so it affects every frame path equally.
		if (def.destX != 128 || def.destY != 128) {
			result.scale(def.destX, def.destY, def.destX);
		}
		return result;
	}

	/**
	 * Whether the npc has head icons.
	 *
	 * @return true if has icons.
	 */
	public boolean hasHeadIcons() {
		// Opcode 102 sets both arrays together, so either both are null or both are filled.
		return headIconSprites != null && headIconFrames != null;
	}

	/**
	 * The head icon sprites of the npc.
	 *
	 * @return An array of head icon sprites.
	 */
	public int[] getHeadIconSprites() {
		return headIconSprites;
	}

	/**
	 * Same as {@link #getTransformed()}.
	 */
	public NpcDefinition getTransformedDefinition() {
		return getTransformed();
	}
}
