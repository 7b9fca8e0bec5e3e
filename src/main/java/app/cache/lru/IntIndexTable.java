/*
 * Maps each int key to its position in the constructor's array, using an open-addressed table of
 * (key, index) pairs; indexOf answers -1 for a key that is not present.
 */
package app.cache.lru;

public final class IntIndexTable {

   private int[] table;

   public IntIndexTable(int[] keys) {
      int capacity;
      // Picks the smallest power of two above 1.5 times the key count (4 keys give 8 slots), so
      // probing always reaches an empty slot; an index cell of -1 marks the slot empty.
      for(capacity = 1; capacity <= (keys.length >> 1) + keys.length; capacity <<= 1) {
         ;
      }

      this.table = new int[capacity + capacity];

      int i;
      for(i = 0; i < capacity + capacity; ++i) {
         this.table[i] = -1;
      }

      // open addressing with linear probing: slots hold (key, index) pairs
      for(i = 0; i < keys.length; ++i) {
         int slot = keys[i] & capacity - 1;

         while(this.table[slot + slot + 1] != -1) {
            slot = slot + 1 & capacity - 1;
         }

         this.table[slot + slot] = keys[i];
         this.table[slot + slot + 1] = i;
      }

   }

   public final int indexOf(int key) {
      int mask = (this.table.length >> 1) - 1;

      int value;
      for(int slot = key & mask; (value = this.table[slot + slot + 1]) != -1; slot = slot + 1 & mask) {
         if(this.table[slot + slot] == key) {
            return value;
         }
      }

      return -1;
   }
}
