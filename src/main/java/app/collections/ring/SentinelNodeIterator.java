/*
 * Hands out a NodeList's nodes one per next call and returns null instead of throwing once the
 * sentinel is reached. remove takes the last returned node out of the NodeList through
 * removeFromList and leaves its bucket links alone.
 */
package app.collections.ring;

import app.collections.node.CacheNode;
import app.collections.node.NodeList;
import java.util.Iterator;

/**
 * Walks a NodeList's next2 chain from the node after its sentinel until it wraps back to the
 * sentinel.
 */
public final class SentinelNodeIterator implements Iterator {

   private NodeList source;
   private CacheNode next;
   private CacheNode last = null;

   public SentinelNodeIterator(NodeList source) {
      this.source = source;
      this.next = this.source.sentinel.next2;
      this.last = null;
   }

   @Override
   public final Object next() {
      CacheNode node;
      if((node = this.next) == this.source.sentinel) {
         node = null;
         this.next = null;
      } else {
         // Reading next2 before returning lets the caller remove the node without losing its place
         // in the walk.
         this.next = node.next2;
      }

      this.last = node;
      return node;
   }

   @Override
   public final boolean hasNext() {
      boolean result;
      if(this.source.sentinel != this.next && this.next != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final void remove() {
      // Throws until next has returned a node, and throws again after each remove.
      if(last == null) {
         throw new IllegalStateException();
      } else {
         this.last.removeFromList();
         this.last = null;
      }
   }
}
