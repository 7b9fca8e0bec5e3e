/*
 * Hash table of Linkable nodes keyed by long, with one circular list per bucket, each headed by a
 * sentinel. A node's bucket is its key masked by bucketCount - 1, so bucketCount must be a power
 * of two. Entries can be walked in three ways: BucketIterator from iterator(), the nextEntry
 * cursor whose index and tail persist across calls, or repeated takeFirst calls that drain the
 * table.
 */
package app.cache.lru;

import app.collections.node.Linkable;
import app.collections.ring.BucketIterator;
import java.util.Iterator;

import net.runelite.api.IterableHashTable;

public final class NodeTable implements Iterable, IterableHashTable {

   public int bucketCount;
   public Linkable[] buckets;
   private Linkable cursor;
   private Linkable tail;
   private int index = 0;

   public NodeTable(int bucketCount) {
      this.bucketCount = bucketCount;
      this.buckets = new Linkable[bucketCount];

      for(int i = 0; i < bucketCount; ++i) {
         Linkable head = this.buckets[i] = new Linkable();
         head.next = head;
         head.prev = head;
      }

   }

   @Override
   public final Linkable get(long key) {
      // With 16 buckets, key 37 lands in bucket 5; negative keys also map into range.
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

   @Override
   public final void put(Linkable node, long key) {
      // A node already linked somewhere, including another bucket, is unlinked first, so putting
      // it again moves it.
      if(node.prev != null) {
         node.unlink();
      }

      Linkable bucket = this.buckets[(int)(key & (long)(this.bucketCount - 1))];
      // The node is linked in before the head, so each bucket keeps insertion order.
      node.prev = bucket.prev;
      node.next = bucket;
      node.prev.next = node;
      node.next.prev = node;
      node.key = key;
   }

   public final void clear() {
      for(int i = 0; i < this.bucketCount; ++i) {
         Linkable bucket = this.buckets[i];

         Linkable node;
         while((node = bucket.next) != bucket) {
            node.unlink();
         }
      }

      this.cursor = null;
      this.tail = null;
   }

   public final Linkable nextEntry() {
      Linkable node;
      // tail holds the node after the one last returned; while tail is not the current bucket's
      // head, that bucket still has nodes.
      if(this.index > 0 && this.buckets[this.index - 1] != this.tail) {
         node = this.tail;
         this.tail = node.next;
         return node;
      }

      while(this.index < this.bucketCount) {
         // Otherwise the scan moves on, leaving index one past the bucket whose first node is
         // returned.
         if((node = this.buckets[this.index++].next) != this.buckets[this.index - 1]) {
            this.tail = node.next;
            return node;
         }
      }

      // The walk has ended; the next call starts a new one at bucket 0.
      this.index = 0;
      return null;
   }

   /**
    * Unlinks and returns the first node of the lowest non-empty bucket, or null when the table is
    * empty, so calling it until null empties the table.
    */
   public final Linkable takeFirst() {
      for(int i = 0; i < this.bucketCount; ++i) {
         Linkable bucket = this.buckets[i];
         Linkable node = bucket.next;
         if(node != bucket) {
            node.unlink();
            return node;
         }
      }

      return null;
   }

   @Override
   public final Iterator iterator() {
      return new BucketIterator(this);
   }
}
