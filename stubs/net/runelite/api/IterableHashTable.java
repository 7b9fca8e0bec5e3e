package net.runelite.api;

import app.collections.node.Linkable;

/**
 * Stand-in for the plugin host's hash-table view, which is not served from a registry: the two
 * members NodeTable implements for it.
 */
public interface IterableHashTable {

   /**
    * Not Iterable here, unlike the real interface.
    */
   Linkable get(long key);

   void put(Linkable node, long key);
}
