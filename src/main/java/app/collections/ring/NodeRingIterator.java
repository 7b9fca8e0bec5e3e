/*
 * Walks a NodeRing from its head to the sentinel. next returns null at the end instead of
 * throwing, and remove unlinks the node that next returned last.
 */
package app.collections.ring;

import app.collections.node.Linkable;
import java.util.Iterator;

public final class NodeRingIterator implements Iterator {

   private NodeRing ring;
   private Linkable next;
   private Linkable last = null;

   NodeRingIterator(NodeRing ring) {
      this.ring = ring;
      // A null ring leaves next null.
      this.next = this.ring != null?this.ring.sentinel.next:null;
      this.last = null;
   }

   @Override
   public final boolean hasNext() {
      boolean result;
      if(this.ring.sentinel != this.next && this.next != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final void remove() {
      // Throws when no node has been returned since the last remove, or when next has just
      // returned null.
      if(this.last == null) {
         throw new IllegalStateException();
      } else {
         this.last.unlink();
         this.last = null;
      }
   }

   @Override
   public final Object next() {
      Linkable node;
      // At the sentinel, next is set to null, so hasNext reports false from then on.
      if((node = this.next) == this.ring.sentinel) {
         node = null;
         this.next = null;
      } else {
         this.next = node.next;
      }

      this.last = node;
      return node;
   }
}
