/*
 * Same bucketed hash of Linkable nodes as NodeTable, but without clear or an iterator.
 * startIteration rewinds the walk, and nextEntry continues it through the shared index and tail
 * fields.
 */
package app.cache.lru;

import app.collections.node.Linkable;

public final class SparseArray {

   private int bucketCount;
   private Linkable[] buckets;
   private Linkable cursor;
   private Linkable tail;
   private int index = 0;

   public SparseArray(int bucketCount) {
      this.bucketCount = bucketCount;
      this.buckets = new Linkable[bucketCount];

      for(int i = 0; i < bucketCount; ++i) {
         Linkable head = this.buckets[i] = new Linkable();
         head.next = head;
         head.prev = head;
      }

   }

   public final Linkable get(long key) {
      // This mask needs bucketCount to be a power of two; with 16 buckets, key 37 lands in bucket
      // 5.
      Linkable bucket = this.buckets[(int)(key & (long)(this.bucketCount - 1))];

      for(this.cursor = bucket.next; bucket != this.cursor; this.cursor = this.cursor.next) {
         if(this.cursor.key == key) {
            Linkable found = this.cursor;
            this.cursor = this.cursor.next;
            return found;
         }
      }

      this.cursor = null;
      return null;
   }

   public final void put(Linkable node, long key) {
      // Unlinking first lets put move a node between buckets or out of another list.
      if(node.prev != null) {
         node.unlink();
      }

      Linkable bucket = this.buckets[(int)(key & (long)(this.bucketCount - 1))];
      node.prev = bucket.prev;
      node.next = bucket;
      node.prev.next = node;
      node.next.prev = node;
      node.key = key;
   }

   public final Linkable startIteration() {
      // Rewinding index makes the walk start at bucket 0, and later nextEntry calls continue the
      // same walk.
      this.index = 0;
      return this.nextEntry();
   }

   public final Linkable nextEntry() {
      Linkable node;
      if(this.index > 0 && this.buckets[this.index - 1] != this.tail) {
         node = this.tail;
         this.tail = node.next;
         return node;
      }

      while(this.index < this.bucketCount) {
         if((node = this.buckets[this.index++].next) != this.buckets[this.index - 1]) {
            this.tail = node.next;
            return node;
         }
      }

      // Returns null once every bucket has been passed; index stays at bucketCount until
      // startIteration rewinds it.
      return null;
   }
}
