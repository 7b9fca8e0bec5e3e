package app.game.varp;

import app.cache.Archives;
import app.io.Packet;
import data.index.ConfigType;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's varps: player settings and states the server sets by index.
 */
public final class VarpCache {

   /**
    * Indexed by varp; a varbit whose varp is 2000 or more reads as 0.
    */
   public static int[] values = new int[2000];

   /**
    * Varbit definitions by id, each packed as varp << 10 | low bit << 5 | high bit.
    */
   private static final Map<Integer, Integer> varbits = new HashMap<>();

   /**
    * The value of a varbit: bits low to high (inclusive) of the varp it lives in. A varbit's
    * definition (config group VARBIT) is opcode 1 with the varp (short), the low bit and the high
    * bit (bytes), then 0. A definition not loaded yet, or a varp past the table, reads as 0.
    */
   public static int getVarbitIndex(int varbit) {
      Integer packed = varbits.get(varbit);
      if (packed == null) {
         int varp = 0;
         int low = 0;
         int high = 0;
         byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.VARBIT, varbit);
         // This case is not cached, so the definition is looked up again on the next call.
         if (data == null) {
            return 0;
         }
         Packet buffer = new Packet(data);
         for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
            if (opcode == 1) {
               varp = buffer.readUnsignedShort();
               low = buffer.readUnsignedByte();
               high = buffer.readUnsignedByte();
            }
         }
         // Each bit number gets five bits, so only 0 to 31 unpack as read. For example, varp 3,
         // low 4 and high 7 pack to 3072 + 128 + 7 = 3207.
         packed = varp << 10 | low << 5 | high;
         varbits.put(varbit, packed);
      }
      int varp = packed >> 10;
      int low = packed >> 5 & 31;
      int high = packed & 31;
      if (varp >= values.length) {
         return 0;
      }
      // Java shifts by the count mod 32, so a 32-bit span would give mask 0; it takes all ones
      // instead. Low 4 and high 7 give mask 15.
      int mask = high - low >= 31 ? -1 : (1 << high - low + 1) - 1;
      // The unsigned shift keeps bit 31 from spreading down into a wide field.
      return values[varp] >>> low & mask;
   }
}
