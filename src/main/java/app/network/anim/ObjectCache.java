package app.network.anim;

import app.actor.scene.Model;
import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import app.io.Packet;
import app.scene.ModelBuilder;
import data.index.ConfigType;

/**
 * A spot-anim (graphic) definition, config group SPOTANIM: a model played with a sequence, as
 * attached to actors for a while. Opcodes: 1 model, 2 sequence, 4 horizontal and 5 vertical scale
 * (128 = 1), 6 turn in degrees (90, 180 or 270), 7 ambient, 8 contrast (bytes), 40 recolour and
 * 41 retexture (count, then from/to shorts); other opcodes carry no data.
 */
public final class ObjectCache extends CacheNode {

    /**
     * Definitions and built models are cached apart, so a model can be rebuilt while its
     * definition stays cached.
     */
    private static final LruCache definitions = new LruCache(64);
    private static final LruCache models = new LruCache(30);

    private int id;
    private int modelId;
    public int sequenceId = -1;
    private int scaleXZ = 128;
    private int scaleY = 128;
    private int rotation;
    private int ambient;
    private int contrast;
    private short[] recolorFrom;
    private short[] recolorTo;
    private short[] retextureFrom;
    private short[] retextureTo;

    /**
     * The cached definition, or one decoded from the config archive; a missing file gives one with
     * no model.
     */
    public static ObjectCache get(int id) {
        ObjectCache definition = (ObjectCache) definitions.get(id);
        if (definition != null) {
            return definition;
        }
        definition = new ObjectCache();
        definition.id = id;
        byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.SPOTANIM, id);
        if (data != null) {
            definition.decode(new Packet(data));
        }
        // A definition with no file is cached too, so later lookups of that id skip the archive.
        definitions.put(definition, id);
        return definition;
    }

    private void decode(Packet buffer) {
        for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
            if (opcode == 1) {
                modelId = buffer.readUnsignedShort();
            } else if (opcode == 2) {
                sequenceId = buffer.readUnsignedShort();
                // 65535 is the unsigned-short form of "none"; as -1 it makes getModel(frame) leave
                // the model unposed.
                if (sequenceId == 65535) {
                    sequenceId = -1;
                }
            } else if (opcode == 4) {
                scaleXZ = buffer.readUnsignedShort();
            } else if (opcode == 5) {
                scaleY = buffer.readUnsignedShort();
            } else if (opcode == 6) {
                // The turn is read in plain degrees; values other than 90, 180 and 270 leave the
                // model unturned.
                rotation = buffer.readUnsignedShort();
            } else if (opcode == 7) {
                ambient = buffer.readUnsignedByte();
            } else if (opcode == 8) {
                contrast = buffer.readUnsignedByte();
            } else if (opcode == 40 || opcode == 41) {
                short[][] table = ModelBuilder.readReplacements(buffer);
                if (opcode == 40) {
                    recolorFrom = table[0];
                    recolorTo = table[1];
                } else {
                    retextureFrom = table[0];
                    retextureTo = table[1];
                }
            }
        }
    }

    /**
     * The lit model as stored, unposed and unscaled, shared by every user; null while its file is
     * not loaded.
     */
    public Model getModel() {
        // The cache key is this definition's id, not modelId, because two definitions may share a
        // model with different recolours.
        Model model = (Model) models.get(id);
        if (model != null) {
            return model;
        }
        ModelBuilder builder = ModelBuilder.load(modelId, 0);
        if (builder == null) {
            return null;
        }
        builder.replace(recolorFrom, recolorTo, retextureFrom, retextureTo);
        // Light levels are ambient + 64 and contrast * 5 + 850; for example, ambient 10 and
        // contrast 4 give 74 and 870.
        model = builder.build(ambient + 64, contrast * 5 + 850, -30, -50, -30);
        models.put(model, id);
        return model;
    }

    /**
     * A copy posed at frame of the sequence (unposed without one), scaled and turned; it lives in
     * SequenceDefinition's second scratch model, so it is valid until the next such copy. Null
     * while the model file is not loaded.
     */
    public Model getModel(int frame) {
        Model base = getModel();
        if (base == null) {
            return null;
        }
        Model model;
        // A frame of -1 means unposed even when a sequence is set.
        if (sequenceId != -1 && frame != -1) {
            model = SequenceDefinition.getSequence(sequenceId).getSecondaryFrameModel(base, frame);
        } else {
            model = base.copyModelSecondary(true);
        }
        // Scaling and turning act on the copy, never on the shared model from getModel().
        if (scaleXZ != 128 || scaleY != 128) {
            model.scale(scaleXZ, scaleY, scaleXZ);
        }
        if (rotation == 90) {
            model.flipXZ();
        } else if (rotation == 180) {
            model.flipXZInPlace();
        } else if (rotation == 270) {
            model.rotateYNeg90();
        }
        return model;
    }
}
