package app.npc;

import app.actor.scene.Model;
import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import app.game.varp.VarpCache;
import app.io.Packet;
import app.network.anim.SequenceDefinition;
import app.scene.ModelBuilder;
import data.index.ConfigType;

/**
 * An object (location) definition, config group OBJECT: its models by placement type, footprint,
 * look and ambient sounds, and the objects it turns into with a varbit or varp.
 *
 * Opcodes: 1 models with types (count, then model and type), 5 models without types (count, then
 * models), 2 name, 14 and 15 footprint size x and y, 17 18 21 22 23 27 62 64 73 74 89 flags without
 * data (21 makes the model follow the ground, 62 mirrors it), 24 animation (65535 for none), 29
 * ambient and 39 contrast (signed bytes), 30-34 actions, 40 recolour and 41 retexture (count, then from/to shorts), 65 66 67 model
 * scale x, height, y (128 = 1), 70 71 72 model offset x, height, y (signed shorts), 77 and 92
 * transforms (varbit, varp, for 92 a default object, count, then count + 1 objects), 78 looping
 * sound and its range in tiles, 79 one-shot sounds (shortest and longest wait, range, count, then
 * sounds), 81 ground following with the height limit (a byte, times 256), 249 params. Any other
 * opcode carries no data.
 */
public final class ModelHeader extends CacheNode {

    private static final LruCache definitions = new LruCache(64);
    private static final LruCache models = new LruCache(30);

    public int id = -1;
    public int[] modelIds;
    /** The placement type each model is for, or null when the models are all type 10. */
    private int[] modelTypes;
    public String name = "null";
    /** The right-click options; null entries are not offered. */
    public final String[] actions = new String[5];
    public int sizeX = 1;
    /** The sequence the placed object plays, -1 for none. */
    public int animationId = -1;
    public int sizeY = 1;
    public short[] recolorFrom;
    public short[] recolorTo;
    private short[] retextureFrom;
    private short[] retextureTo;
    private int ambient;
    private int contrast;
    private boolean mirrored;
    private int scaleX = 128;
    private int scaleHeight = 128;
    private int scaleY = 128;
    private int offsetX;
    private int offsetHeight;
    private int offsetY;
    /**
     * -1: the model stands as built; 0: every vertex follows the ground; above 0: vertices follow
     * less the higher they are, not at all above this share of the model height (65536 = all).
     */
    private int groundLimit = -1;
    private int varbitId = -1;
    /** The varp that picks the alternate when there is no varbit, -1 for none. */
    public int varpId = -1;
    /**
     * The objects this one turns into by the value of its varbit or varp; the last entry is the
     * fallback. Null when it does not change.
     */
    public int[] alternateIds;
    /** The looping sound, -1 for none, heard within radius tiles. */
    public int soundId = -1;
    public int radius;
    /** Tiles around the object where the looping sound plays at full volume; no opcode sets it. */
    public int soundSize;
    /** The one-shot sounds played at random, waiting minInterval to maxInterval between them. */
    public int[] ambientSoundIds;
    public int minInterval;
    public int maxInterval;

    /**
     * The cached definition, else one decoded from the config archive; a missing file gives the
     * defaults, with no models.
     */
    public static ModelHeader load(int id) {
        ModelHeader definition = (ModelHeader) definitions.get(id);
        if (definition != null) {
            return definition;
        }
        definition = new ModelHeader();
        definition.id = id;
        // The definition is not cached here, so once the archives are opened a later load decodes
        // the real definition.
        if (Archives.CONFIGS == null) {
            // Before the archives are opened: the defaults, not kept.
            return definition;
        }
        byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.OBJECT, id);
        if (data != null) {
            definition.decode(new Packet(data));
        }
        definitions.put(definition, id);
        return definition;
    }

    private void decode(Packet buffer) {
        for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
            if (opcode == 1 || opcode == 5) {
                int count = buffer.readUnsignedByte();
                modelIds = new int[count];
                // Opcode 5 clears the types, so every model is then taken as type 10 and all of
                // them are joined.
                modelTypes = opcode == 1 ? new int[count] : null;
                for (int i = 0; i < count; i++) {
                    modelIds[i] = buffer.readUnsignedShort();
                    if (opcode == 1) {
                        modelTypes[i] = buffer.readUnsignedByte();
                    }
                }
            } else if (opcode == 2) {
                name = buffer.readCStringDecoded();
            } else if (opcode == 14) {
                sizeX = buffer.readUnsignedByte();
            } else if (opcode == 15) {
                sizeY = buffer.readUnsignedByte();
            } else if (opcode == 21) {
                // Opcodes 21 and 81 both set groundLimit, and whichever comes later in the data
                // wins.
                groundLimit = 0;
            } else if (opcode == 24) {
                animationId = buffer.readUnsignedShort();
                // 65535 is the unsigned-short form of "none".
                animationId = animationId == 65535 ? -1 : animationId;
            } else if (opcode == 29) {
                ambient = buffer.readByte();
            } else if (opcode == 39) {
                contrast = buffer.readByte();
            } else if (opcode >= 30 && opcode < 35) {
                actions[opcode - 30] = buffer.readCStringDecoded();
            } else if (opcode == 40 || opcode == 41) {
                short[][] table = ModelBuilder.readReplacements(buffer);
                if (opcode == 40) {
                    recolorFrom = table[0];
                    recolorTo = table[1];
                } else {
                    retextureFrom = table[0];
                    retextureTo = table[1];
                }
            } else if (opcode == 62) {
                mirrored = true;
            } else if (opcode == 65) {
                scaleX = buffer.readUnsignedShort();
            } else if (opcode == 66) {
                scaleHeight = buffer.readUnsignedShort();
            } else if (opcode == 67) {
                scaleY = buffer.readUnsignedShort();
            } else if (opcode == 70) {
                offsetX = buffer.readShort();
            } else if (opcode == 71) {
                offsetHeight = buffer.readShort();
            } else if (opcode == 72) {
                offsetY = buffer.readShort();
            } else if (opcode == 77 || opcode == 92) {
                varbitId = buffer.readUnsignedShort();
                if (varbitId == 65535) {
                    varbitId = -1;
                }
                varpId = buffer.readUnsignedShort();
                if (varpId == 65535) {
                    varpId = -1;
                }
                int fallback = -1;
                if (opcode == 92) {
                    fallback = buffer.readUnsignedShort();
                    if (fallback == 65535) {
                        fallback = -1;
                    }
                }
                int count = buffer.readUnsignedByte();
                // count + 1 objects are read, plus one slot for the fallback; for example, count 2
                // gives 4 entries, indices 0-2 from the data and 3 the fallback (-1 for opcode
                // 77).
                alternateIds = new int[count + 2];
                for (int i = 0; i <= count; i++) {
                    alternateIds[i] = buffer.readUnsignedShort();
                    if (alternateIds[i] == 65535) {
                        alternateIds[i] = -1;
                    }
                }
                alternateIds[count + 1] = fallback;
            } else if (opcode == 78) {
                soundId = buffer.readUnsignedShort();
                radius = buffer.readUnsignedByte();
            } else if (opcode == 79) {
                minInterval = buffer.readUnsignedShort();
                maxInterval = buffer.readUnsignedShort();
                // This shares radius with opcode 78, so whichever of the two comes last sets it.
                radius = buffer.readUnsignedByte();
                int count = buffer.readUnsignedByte();
                ambientSoundIds = new int[count];
                for (int i = 0; i < count; i++) {
                    ambientSoundIds[i] = buffer.readUnsignedShort();
                }
            } else if (opcode == 81) {
                // For example, a byte of 64 gives 16384, a quarter of the 65536 model height.
                groundLimit = buffer.readUnsignedByte() * 256;
            } else if (opcode == 249) {
                Packet.readNodeTable(buffer, null);
            }
        }
    }

    /**
     * The full-volume range of the looping sound, in tiles.
     */
    public int getSize() {
        return soundSize;
    }

    /**
     * The object this one is now, by the value of its varbit (or else varp): that entry of
     * alternateIds, or the last one when the value is out of range; null when that is -1.
     */
    public ModelHeader resolveAlternate() {
        int value = -1;
        if (varbitId != -1) {
            value = VarpCache.getVarbitIndex(varbitId);
        } else if (varpId != -1) {
            value = VarpCache.values[varpId];
        }
        // A value of -1 (neither var set) or one at or past the last index takes the fallback; for
        // example, with 4 entries, values 0-2 index directly and 3 or more give entry 3.
        int next = value < 0 || value >= alternateIds.length - 1 ? alternateIds[alternateIds.length - 1] : alternateIds[value];
        return next == -1 ? null : load(next);
    }

    /**
     * The model placed as type (10 for an ordinary object), turned orientation quarter turns
     * (0 to 3), posed at frame of animation when one is given. With ground following it is fitted
     * to heights around local position (x, y), height being the ground height it was built for.
     * Null when this object has no model for the type or a model file is not loaded yet. The
     * unposed model is shared; a posed one lives in SequenceDefinition's scratch model.
     */
    public Model toModel(int type, int orientation, int[][] heights, int x, int height, int y, SequenceDefinition animation, int frame) {
        Model model = getModel(type, orientation);
        if (model == null) {
            return null;
        }
        if (animation != null) {
            // Posing comes after the turn and is given the orientation, so the sequence's frames
            // match the turned model.
            model = animation.getRotatedFrameModel(model, frame, orientation);
        }
        // Ground fitting only happens when heights are given, and it always yields a new model
        // rather than changing the shared one.
        if (groundLimit >= 0 && heights != null) {
            model = model.applyTerrainLighting(heights, x, height, y, true, groundLimit);
        }
        return model;
    }

    private Model getModel(int type, int orientation) {
        // The id sits above bit 10, the type in bits 3-9 and the orientation in bits 0-2, so keys
        // stay distinct only for types below 128; for example, id 5, type 10, orientation 1 gives
        // 5120 + 80 + 1 = 5201.
        long key = ((long) id << 10) + (type << 3) + orientation;
        Model model = (Model) models.get(key);
        if (model != null) {
            return model;
        }
        int[] ids;
        if (modelIds == null) {
            return null;
        }
        if (modelTypes == null) {
            // Models with no types serve only type 10; any other type has no model.
            if (type != 10) {
                return null;
            }
            ids = modelIds;
        } else {
            ids = null;
            for (int i = 0; i < modelTypes.length; i++) {
                if (modelTypes[i] == type) {
                    // Only the first model listed for the type is used.
                    ids = new int[] {modelIds[i]};
                    break;
                }
            }
            if (ids == null) {
                return null;
            }
        }
        ModelBuilder[] parts = new ModelBuilder[ids.length];
        for (int i = 0; i < ids.length; i++) {
            parts[i] = ModelBuilder.load(ids[i], 0);
            // If any part is not loaded, nothing is cached, so the next call tries again.
            if (parts[i] == null) {
                return null;
            }
            if (mirrored) {
                // Each part is mirrored before joining, on the loaded builder.
                parts[i].mirror();
            }
        }
        ModelBuilder builder = parts.length == 1 ? parts[0] : new ModelBuilder(parts, parts.length);
        builder.replace(recolorFrom, recolorTo, retextureFrom, retextureTo);
        // The same light levels as items and spot-anims: ambient + 64 and contrast * 5 + 850.
        model = builder.build(ambient + 64, contrast * 5 + 850, -30, -50, -30);
        // Quarter turns the way SequenceDefinition.getRotatedFrameModel undoes them.
        for (int turn = 0; turn < (orientation & 3); turn++) {
            model.flipXZ();
        }
        // Scaling and offset come after the quarter turns, so they act along the world x and y of
        // the turned model.
        if (scaleX != 128 || scaleHeight != 128 || scaleY != 128) {
            model.scale(scaleX, scaleHeight, scaleY);
        }
        if (offsetX != 0 || offsetHeight != 0 || offsetY != 0) {
            model.translate(offsetX, offsetHeight, offsetY);
        }
        models.put(model, key);
        return model;
    }
}
