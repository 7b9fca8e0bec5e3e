/*
 * Adds a second link pair, next2 and prev2, so one node can sit in a bucket list and a NodeList at
 * the same time.
 */
package app.collections.node;

public class CacheNode extends Linkable {

   public CacheNode next2;
   public CacheNode prev2;

   public final void removeFromList() {
      if(this.prev2 != null) {
         this.prev2.next2 = this.next2;
         this.next2.prev2 = this.prev2;
         this.next2 = null;
         this.prev2 = null;
      }

   }
}
