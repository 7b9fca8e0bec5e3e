package app.npc;

import app.cache.lru.LruCache;
import app.collections.node.CacheNode;

/**
 * An item's definition, kept in a cache of recently used ones.
 */
public final class ItemDefinitions extends CacheNode {

   public static LruCache cache = new LruCache(64);
}
