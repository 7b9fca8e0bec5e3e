package app.npc;

import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import app.io.Packet;
import data.index.ConfigType;

/**
 * A hit-splat definition (config group HITSPLAT): how long a splat of this kind stays up and how it
 * competes for one of an actor's four splat slots when all are taken. Only those two values are
 * kept; the rest of the definition (font, colour, sprites, text, offsets, fading, transforms) is
 * read past.
 */
public final class SlotDefinition extends CacheNode {

    private static final LruCache cache = new LruCache(64);

    /**
     * With all slots taken: 0 replaces the slot that ends first, any other value the slot with the
     * lowest amount, and only by a higher amount; -1 (no value given) never replaces.
     */
    public int slotType = -1;
    /**
     * Client cycles the splat stays up.
     */
    public int timeOffset = 70;

    /**
     * The cached definition, or one decoded from the config archive; a missing file gives the
     * defaults.
     */
    public static SlotDefinition load(int id) {
        SlotDefinition definition = (SlotDefinition) cache.get(id);
        if (definition != null) {
            return definition;
        }
        definition = new SlotDefinition();
        byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.HITSPLAT, id);
        if (data != null) {
            definition.decode(new Packet(data));
        }
        cache.put(definition, id);
        return definition;
    }

    private void decode(Packet buffer) {
        for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
            if (opcode == 1 || opcode >= 3 && opcode <= 6) {
                // font, then the sprites
                buffer.readNullableBigSmart();
            } else if (opcode == 2) {
                // text colour
                buffer.readMedium();
            } else if (opcode == 7 || opcode == 10 || opcode == 13) {
                // offsets
                buffer.readShort();
            } else if (opcode == 8) {
                buffer.readCStringDecoded();
            } else if (opcode == 9) {
                timeOffset = buffer.readUnsignedShort();
            } else if (opcode == 12) {
                slotType = buffer.readUnsignedByte();
            } else if (opcode == 14) {
                // fade start
                buffer.readUnsignedShort();
            } else if (opcode == 17 || opcode == 18) {
                // varbit, varp, [default], count, count + 1 children
                buffer.readUnsignedShort();
                buffer.readUnsignedShort();
                if (opcode == 18) {
                    buffer.readUnsignedShort();
                }
                int count = buffer.readUnsignedByte();
                for (int i = 0; i <= count; i++) {
                    buffer.readUnsignedShort();
                }
            }
        }
    }
}
