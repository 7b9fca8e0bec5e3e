/*
 * Circular doubly linked list of Linkable nodes built around a sentinel, so an empty list is the
 * sentinel pointing to itself. Forward and backward walks share one cursor, so only one walk can
 * run at a time. firstEntry, continueForward, lastEntry and continueBackward only delegate to
 * those walks.
 */
package app.collections.node;

public final class LinkList {

   public Linkable sentinel = new Linkable();
   private Linkable cursor;

   public final boolean isEmpty() {
      boolean result;
      if(this.sentinel.next == this.sentinel) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public LinkList() {
      this.sentinel.next = this.sentinel;
      this.sentinel.prev = this.sentinel;
   }

   public final void clear() {
      do {
         Linkable node;
         if((node = this.sentinel.next) == this.sentinel) {
            // Dropping the cursor ends any walk that was in progress.
            this.cursor = null;
            return;
         }

         node.unlink();
      } while(true);
   }

   public final void addLast(Linkable node) {
      // A node can be in only one list, so adding it first unlinks it from its current list.
      if(node.prev != null) {
         node.unlink();
      }

      node.prev = this.sentinel.prev;
      node.next = this.sentinel;
      node.prev.next = node;
      node.next.prev = node;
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

   public final Linkable pollFirst() {
      Linkable node;
      // Returns null on an empty list; otherwise it removes and returns the head node.
      if((node = this.sentinel.next) == this.sentinel) {
         node = null;
      } else {
         node.unlink();
      }

      return node;
   }

   public final Linkable startForward() {
      Linkable node;
      if((node = this.sentinel.next) == this.sentinel) {
         this.cursor = null;
         return null;
      } else {
         // The cursor moves on before the node is returned, so the caller may unlink that node
         // without breaking the walk.
         this.cursor = node.next;
         return node;
      }
   }

   public final Linkable startBackward() {
      Linkable node;
      if((node = this.sentinel.prev) == this.sentinel) {
         this.cursor = null;
         return null;
      } else {
         this.cursor = node.prev;
         return node;
      }
   }

   public final Linkable nextForward() {
      Linkable node;
      // Reaching the sentinel ends the walk, returns null and clears the cursor.
      if((node = this.cursor) == this.sentinel) {
         this.cursor = null;
         return null;
      } else {
         this.cursor = node.next;
         return node;
      }
   }

   public final Linkable nextBackward() {
      Linkable node;
      // The backward walk follows prev links the same way and stops at the sentinel.
      if((node = this.cursor) == this.sentinel) {
         this.cursor = null;
         return null;
      } else {
         this.cursor = node.prev;
         return node;
      }
   }

   public final Linkable firstEntry() {
      return this.startForward();
   }

   public final Linkable continueForward() {
      return this.nextForward();
   }

   public final Linkable lastEntry() {
      return this.startBackward();
   }

   public final Linkable continueBackward() {
      return this.nextBackward();
   }
}
