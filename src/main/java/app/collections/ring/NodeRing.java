/*
 * Presents a sentinel ring of Linkable nodes as a Collection. add appends, addFirst prepends and
 * insertAfter places a node after any linked node; each unlinks the node from its old place first.
 * size and toArray count nodes by walking the ring, and firstNode and nextNode share one cursor.
 * removeAll, contains, remove, retainAll, addAll and containsAll throw RuntimeException.
 */
package app.collections.ring;

import app.collections.node.Linkable;
import java.util.Collection;
import java.util.Iterator;

public final class NodeRing implements Iterable, Collection {

   /**
    * Package-visible so that NodeRingIterator can tell where the ring ends.
    */
   Linkable sentinel = new Linkable();
   private Linkable cursor;

   public NodeRing() {
      this.sentinel.next = this.sentinel;
      this.sentinel.prev = this.sentinel;
   }

   public final void addFirst(Linkable node) {
      if(node.prev != null) {
         node.unlink();
      }

      node.prev = this.sentinel;
      node.next = this.sentinel.next;
      node.prev.next = node;
      node.next.prev = node;
   }

   public final Linkable firstNode() {
      Linkable node = this.sentinel.next;
      if(node == this.sentinel) {
         this.cursor = null;
         return null;
      }

      // The next node is saved first, so the caller can unlink the returned node in the middle of
      // a walk.
      this.cursor = node.next;
      return node;
   }

   public final Linkable nextNode() {
      Linkable node;
      if((node = this.cursor) == this.sentinel) {
         this.cursor = null;
         return null;
      } else {
         this.cursor = node.next;
         return node;
      }
   }

   /**
    * Takes one step per node, so three nodes take three steps, and size repeats this count on
    * every call.
    */
   private int countNodes() {
      int count = 0;
      Linkable node = this.sentinel.next;

      while(node != this.sentinel) {
         node = node.next;
         ++count;
      }

      return count;
   }

   public final boolean isEmptyRing() {
      boolean result;
      if(this.sentinel.next == this.sentinel) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean removeAll(Collection collection) {
      throw new RuntimeException();
   }

   @Override
   public final int size() {
      return this.countNodes();
   }

   @Override
   public final boolean contains(Object o) {
      throw new RuntimeException();
   }

   @Override
   public final Object[] toArray() {
      // Allocates exactly countNodes() slots and fills them in ring order, starting from the head.
      Linkable[] nodes = new Linkable[this.countNodes()];
      int i = 0;
      Linkable node = this.sentinel.next;

      while(node != this.sentinel) {
         nodes[i++] = node;
         node = node.next;
      }

      return nodes;
   }

   @Override
   public final Object[] toArray(Object[] array) {
      // Writes into the caller's array from index 0 without resizing it, so the array must hold at
      // least size() elements; the same array is returned.
      int i = 0;
      Linkable node = this.sentinel.next;

      while(node != this.sentinel) {
         array[i++] = node;
         node = node.next;
      }

      return array;
   }

   public static void insertAfter(Linkable node, Linkable after) {
      if(node.prev != null) {
         node.unlink();
      }

      // The node lands between after and after's old successor; inserting X after A in the ring A,
      // B gives A, X, B.
      node.prev = after;
      node.next = after.next;
      node.prev.next = node;
      node.next.prev = node;
   }

   @Override
   public final boolean remove(Object o) {
      throw new RuntimeException();
   }

   @Override
   public final boolean retainAll(Collection collection) {
      throw new RuntimeException();
   }

   @Override
   public final void clear() {
      while(this.sentinel.next != this.sentinel) {
         this.sentinel.next.unlink();
      }
   }

   @Override
   public final boolean add(Object o) {
      // The cast throws ClassCastException for anything that is not a Linkable. The node goes
      // before the sentinel, at the tail, and the call always returns true.
      Linkable node = (Linkable)o;
      if(node.prev != null) {
         node.unlink();
      }

      node.prev = this.sentinel.prev;
      node.next = this.sentinel;
      node.prev.next = node;
      node.next.prev = node;
      return true;
   }

   @Override
   public final boolean equals(Object o) {
      // Equality and hash stay identity-based, as they are in Object.
      return super.equals(o);
   }

   @Override
   public final int hashCode() {
      return super.hashCode();
   }

   @Override
   public final boolean addAll(Collection collection) {
      throw new RuntimeException();
   }

   @Override
   public final boolean containsAll(Collection collection) {
      throw new RuntimeException();
   }

   @Override
   public final Iterator iterator() {
      return new NodeRingIterator(this);
   }

   @Override
   public final boolean isEmpty() {
      return this.isEmptyRing();
   }
}
