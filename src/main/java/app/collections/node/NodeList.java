/*
 * Circular list of CacheNode values threaded through next2 and prev2 around a sentinel; LruCache
 * appends a node on each use and reads first to find the least recent one.
 */
package app.collections.node;

public final class NodeList {

   public CacheNode sentinel = new CacheNode();

   public NodeList() {
      this.sentinel.next2 = this.sentinel;
      this.sentinel.prev2 = this.sentinel;
   }

   public final void addLast(CacheNode node) {
      // Adding a node that is already listed moves it, because removeFromList detaches it first.
      if(node.prev2 != null) {
         node.removeFromList();
      }

      node.prev2 = this.sentinel.prev2;
      node.next2 = this.sentinel;
      node.prev2.next2 = node;
      node.next2.prev2 = node;
   }

   public final void addFirst(CacheNode node) {
      if(node.prev2 != null) {
         node.removeFromList();
      }

      node.prev2 = this.sentinel;
      node.next2 = this.sentinel.next2;
      node.prev2.next2 = node;
      node.next2.prev2 = node;
   }

   public final CacheNode first() {
      CacheNode node;
      // first only looks at the head without removing it; the caller must remove the node, and
      // gets null when the list is empty.
      if((node = this.sentinel.next2) == this.sentinel) {
         node = null;
      }

      return node;
   }

   public final void clear() {
      CacheNode node;
      while((node = this.sentinel.next2) != this.sentinel) {
         node.removeFromList();
      }
   }
}
