/*
 * Iterates every node of a NodeTable, bucket by bucket. The next field holds the node to return,
 * or the bucket's head once that bucket is used up; bucket is one past the current bucket's index.
 * hasNext may advance both fields to the next non-empty bucket. next returns null at the end
 * instead of throwing.
 */
package app.collections.ring;

import app.cache.lru.NodeTable;
import app.collections.node.Linkable;
import java.util.Iterator;

public final class BucketIterator implements Iterator {

   private NodeTable table;
   private Linkable next;
   private int bucket;
   private Linkable last = null;

   public BucketIterator(NodeTable table) {
      this.table = table;
      this.reset();
   }

   private void reset() {
      this.next = this.table.buckets[0].next;
      this.bucket = 1;
      this.last = null;
   }

   /**
    * Restarts from bucket 0 and returns the first node, or null when the table is empty.
    */
   public final Linkable nextEntry() {
      this.reset();
      return (Linkable)this.next();
   }

   @Override
   public final Object next() {
      Linkable node;
      // When next differs from the current bucket's head, this bucket still has a node to hand
      // out.
      if(this.table.buckets[this.bucket - 1] != this.next) {
         node = this.next;
         this.next = node.next;
         this.last = node;
         return node;
      } else {
         // skip empty buckets until a non-empty one is found
         do {
            if(this.bucket >= this.table.bucketCount) {
               return null;
            }
            // Parks next on each head it passes, as hasNext does, so a call past the end stays null.
            this.next = this.table.buckets[this.bucket];
         } while((node = this.table.buckets[this.bucket++].next) == this.table.buckets[this.bucket - 1]);

         this.next = node.next;
         this.last = node;
         return node;
      }
   }

   @Override
   public final boolean hasNext() {
      if(this.table.buckets[this.bucket - 1] != this.next) {
         return true;
      } else {
         do {
            if(this.bucket >= this.table.bucketCount) {
               return false;
            }

            if(this.table.buckets[this.bucket++].next != this.table.buckets[this.bucket - 1]) {
               this.next = this.table.buckets[this.bucket - 1].next;
               return true;
            }

            this.next = this.table.buckets[this.bucket - 1];
         } while(true);
      }
   }

   @Override
   public final void remove() {
      // Must follow a next call that returned a node.
      this.last.unlink();
      this.last = null;
   }
}
