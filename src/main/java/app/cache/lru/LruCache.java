/*
 * Caches CacheNode values by long key with a fixed number of entries. put files a node in the
 * NodeTable and appends it to the NodeList; get moves a hit to the list tail. When no room is
 * left, the list head, the least recently used node, is evicted, and if that node is the header,
 * the next node is evicted too.
 */
package app.cache.lru;

import app.Client;
import app.collections.node.CacheNode;
import app.collections.node.NodeList;

/**
 * Fixed-capacity cache: nodes live in a NodeTable for lookup by key and in a NodeList for
 * eviction order.
 */
public final class LruCache {

   public float loadFactor;
   public int maxSize;
   private CacheNode header = new CacheNode();
   private int capacity;
   private int available;
   private NodeTable table;
   private NodeList lruList = new NodeList();

   public LruCache(int capacity) {
      this.capacity = capacity;
      this.available = capacity;

      int tableSize;
      // Yields the smallest power of two whose double reaches capacity, with a minimum of 1; for
      // example, capacity 10 gives 8 buckets.
      for(tableSize = 1; tableSize + tableSize < capacity; tableSize += tableSize) {
         ;
      }

      this.table = new NodeTable(tableSize);
      this.maxSize = this.capacity;
   }

   public final CacheNode get(long key) {
      CacheNode node;
      if((node = (CacheNode)this.table.get(key)) != null) {
         // Re-appending a hit moves it to the most recent end, so among the current entries it is
         // evicted last.
         this.lruList.addLast(node);
      }

      return node;
   }

   public final CacheNode getHeadNode() {
      return this.header;
   }

   public final int getCapacity() {
      return this.capacity;
   }

   public final NodeList getLruList() {
      return this.lruList;
   }

   public final void removeKey(long key) {
      CacheNode node;
      if((node = (CacheNode)this.table.get(key)) != null) {
         node.unlink();
         node.removeFromList();
         // Only a key that was found frees a slot, so removing an absent key leaves the count
         // unchanged.
         ++this.available;
      }
   }

   public final void put(CacheNode node, long key) {
      // When no slot is free, evicting one node keeps the count unchanged; otherwise the new node
      // takes a free slot.
      if(this.available == 0) {
         // evict the oldest entry; if that was the header, evict the next one as well
         CacheNode evicted;
         (evicted = this.lruList.first()).unlink();
         evicted.removeFromList();
         if(evicted == this.header) {
            CacheNode nextEvicted;
            (nextEvicted = this.lruList.first()).unlink();
            nextEvicted.removeFromList();
         }
      } else {
         --this.available;
      }

      this.table.put(node, key);
      this.lruList.addLast(node);
   }

   public final void clear() {
      this.lruList.clear();
      this.table.clear();
      this.header = new CacheNode();
      this.available = this.capacity;
   }

   public final boolean isFull() {
      if(this.available <= 0) {
         // The cache counts as full only when no slot is free and the header node is not in the
         // eviction list.
         if(this.header.next2 == null) {
            return true;
         }
      }

      return false;
   }

   public final void grow(int newCapacity) {
      if(newCapacity > this.capacity) {
         int tableSize;
         // Rounds newCapacity up to a power of two (20 becomes 32) and makes that the new
         // capacity; clear then drops every entry.
         for(tableSize = 1; tableSize < newCapacity; tableSize += tableSize) {
            ;
         }

         this.capacity = tableSize;
         this.clear();
         this.table = Client.createTable(tableSize);
      }

   }
}
