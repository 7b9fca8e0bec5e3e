package app.npc;

import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import app.io.Packet;
import data.index.ConfigType;

/**
 * A hit-splat definition (config group HITSPLAT): how long a splat of this kind stays up and how it
 * competes for one of an actor's four splat slots when all are taken.
 *
 * Opcodes: 9 time up (short), 12 slot type (byte). Any other opcode carries no data.
 */
public final class SlotDefinition extends CacheNode {

    /**
     * Up to 64 definitions are kept; a miss reads and decodes the archive file again.
     */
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
        // A definition is cached even when its file is missing, so later loads of that id get the
        // same defaults without reading the archive again.
        cache.put(definition, id);
        return definition;
    }

    private void decode(Packet buffer) {
        // Opcode 0 ends the list. Opcodes other than 9 and 12 read nothing, so every opcode that
        // carries data needs its branch here.
        for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
            if (opcode == 9) {
                timeOffset = buffer.readUnsignedShort();
            } else if (opcode == 12) {
                // Read unsigned, so a given slot type is 0 to 255, and -1 stays only when opcode
                // 12 is absent.
                slotType = buffer.readUnsignedByte();
            }
        }
    }
}
