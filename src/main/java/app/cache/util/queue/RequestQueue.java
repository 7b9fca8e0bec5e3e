package app.cache.util.queue;

import app.collections.node.CacheNode;
import app.collections.node.NodeList;

/**
 * First-in first-out queue of nodes over their next2/prev2 links, so a queued node can sit in a
 * NodeTable at the same time.
 */
public final class RequestQueue {

   private final NodeList list = new NodeList();

   /**
    * Puts the node at the back, taking it out of any next2 list it is in.
    */
   public final void add(CacheNode node) {
      // addLast unlinks the node from whatever next2 list holds it before appending it.
      this.list.addLast(node);
   }

   /**
    * Takes the front node out of the queue and returns it, or null when the queue is empty.
    */
   public final CacheNode poll() {
      // first() leaves the node in place; removeFromList is what takes it off the queue.
      CacheNode node = this.list.first();
      if (node != null) {
         node.removeFromList();
      }
      return node;
   }

   /**
    * Puts the node back in line at the back, moving it there if it is queued already.
    */
   public final void requeue(CacheNode node) {
      // Same call as add, so a node already queued is moved rather than queued twice.
      this.list.addLast(node);
   }
}
