/*
 * Checks the intrusive node containers and their walks against fixed orders: a linked list that
 * can be unlinked while walked, a ring with head and tail inserts, two keyed tables and their
 * iterators, and a small least-recently-used cache. Every test builds its nodes fresh, so no state
 * is shared between tests.
 */
package app.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.cache.lru.LruCache;
import app.cache.lru.NodeTable;
import app.cache.lru.SparseArray;
import app.collections.node.CacheNode;
import app.collections.node.LinkList;
import app.collections.node.Linkable;
import app.collections.node.NodeList;
import app.collections.ring.BucketIterator;
import app.collections.ring.NodeRing;
import app.collections.ring.SentinelNodeIterator;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CollectionsTest {

   /**
    * Keys each node by its index so that a walk's keys can be compared directly with the expected
    * order.
    */
   private static Linkable[] nodes(int count) {
      Linkable[] nodes = new Linkable[count];
      for (int i = 0; i < count; i++) {
         nodes[i] = new Linkable();
         nodes[i].key = i;
      }
      return nodes;
   }

   @Test
   void linkListWalksSurviveUnlinkingTheReturnedNode() {
      LinkList list = new LinkList();
      Linkable[] n = nodes(4);
      list.addLast(n[1]);
      list.addLast(n[2]);
      list.addFirst(n[0]);
      list.addLast(n[3]);
      // n[1] is already linked, and the expected order 0, 2, 3, 1 shows that adding it again moves
      // it to the tail rather than linking it twice.
      list.addLast(n[1]); // moves to the tail
      List<Long> seen = new ArrayList<>();
      // Each node is unlinked as soon as it is returned, and the test requires the walk to still
      // reach every later node.
      for (Linkable node = list.startForward(); node != null; node = list.nextForward()) {
         seen.add(node.key);
         node.unlink();
      }
      assertEquals(List.of(0L, 2L, 3L, 1L), seen);
      // Once every node has been unlinked, the list is empty and pollFirst gives null.
      assertNull(list.pollFirst());
      list.addLast(n[2]);
      list.addLast(n[3]);
      // startBackward gives the tail (n[3]), while pollFirst still takes the head (n[2]).
      assertSame(n[3], list.startBackward());
      assertSame(n[2], list.pollFirst());
   }

   @Test
   void nodeRingAddFirstPutsAtTheHeadAndAddAtTheTail() {
      NodeRing ring = new NodeRing();
      Linkable[] n = nodes(4);
      ring.addFirst(n[1]);
      ring.addFirst(n[0]);
      ring.add(n[3]);
      // The static insertAfter places n[2] right behind n[1], making the order 0, 1, 2, 3 with
      // four nodes counted.
      NodeRing.insertAfter(n[2], n[1]);
      assertEquals(4, ring.size());
      for (int i = 0; i < 4; i++) {
         assertSame(n[i], i == 0 ? ring.firstNode() : ring.nextNode());
      }
      assertNull(ring.nextNode());
      ring.clear();
      assertEquals(true, ring.isEmpty());
      // After clear, a former member has no prev link, not only an empty ring.
      assertNull(n[0].prev);
   }

   @Test
   void hashTablesFindCollidingKeysAndVisitEveryNode() {
      NodeTable table = new NodeTable(4);
      SparseArray array = new SparseArray(4);
      Linkable[] n = nodes(6);
      // Keys 1, 5, 9 (and the absent 13) share their low two bits, as do 7 and 0x100000003, so
      // lookups must compare full 64-bit keys, high bits included.
      long[] keys = {1, 5, 9, 2, 0x100000003L, 7};
      for (int i = 0; i < 6; i++) {
         table.put(n[i], keys[i]);
         array.put(new Linkable(), keys[i]);
      }
      assertSame(n[1], table.get(5));
      assertSame(n[4], table.get(0x100000003L));
      assertNull(table.get(13));
      int count = 0;
      for (Linkable node = array.startIteration(); node != null; node = array.nextEntry()) {
         count++;
      }
      assertEquals(6, count);
      for (int walk = 0; walk < 2; walk++) {
         count = 0;
         // The table is walked twice and each walk must give six entries, so a walk that reaches
         // its end starts again from the beginning; the cap of 10 stops a walk that never returns
         // null.
         while (table.nextEntry() != null && count < 10) {
            count++;
         }
         assertEquals(6, count);
      }
      List<Object> visited = new ArrayList<>();
      BucketIterator it = new BucketIterator(table);
      while (it.hasNext()) {
         visited.add(it.next());
      }
      assertEquals(6, visited.size());
      // A fresh iterator gives n[0], the node put first with key 1.
      assertSame(n[0], new BucketIterator(table).nextEntry());
   }

   @Test
   void iteratorsWalkedPastTheirEndAnswerFalseAndNull() {
      NodeList list = new NodeList();
      list.addLast(new CacheNode());
      SentinelNodeIterator walk = new SentinelNodeIterator(list);
      assertNotNull(walk.next());
      assertNull(walk.next());
      assertFalse(walk.hasNext());
      NodeTable table = new NodeTable(4);
      table.put(nodes(1)[0], 0);
      BucketIterator it = new BucketIterator(table);
      assertNotNull(it.next());
      // Past the only entry, next keeps giving null on repeated calls rather than failing.
      assertNull(it.next());
      assertNull(it.next());
      assertFalse(it.hasNext());
   }

   @Test
   void lruCacheEvictsTheLeastRecentlyUsed() {
      LruCache cache = new LruCache(2);
      CacheNode a = new CacheNode(), b = new CacheNode(), c = new CacheNode();
      cache.put(a, 1);
      cache.put(b, 2);
      // Reading a refreshes it, so putting c into the full two-slot cache evicts b, not a.
      assertSame(a, cache.get(1)); // a is now the most recent
      cache.put(c, 3);
      assertNull(cache.get(2));
      assertSame(a, cache.get(1));
      assertSame(c, cache.get(3));
      cache.clear();
      assertNull(cache.get(1));
      // After clear, two puts fit again without evicting anything.
      cache.put(b, 2);
      cache.put(a, 1);
      assertSame(b, cache.get(2));
   }
}
