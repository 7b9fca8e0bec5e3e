/*
 * Doubly linked node with a long key. A null prev marks a node that is in no list, so unlink does
 * nothing on such a node.
 */
package app.collections.node;

public class Linkable {

   public Linkable next;
   public Linkable prev;
   public long key;

   public final void unlink() {
      if(this.prev != null) {
         this.prev.next = this.next;
         this.next.prev = this.prev;
         this.next = null;
         this.prev = null;
      }

   }

   public final void detach() {
      this.unlink();
   }
}
