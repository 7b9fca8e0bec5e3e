/*
 * Looks up client sprites by index and returns ImageFactory.blank for any negative or too-large id
 * instead of failing.
 */
package app.render;

import app.Client;
import app.collections.node.CacheNode;
import app.cache.lru.LruCache;

import java.util.HashMap;
import java.util.Map;

public final class SpriteCache extends CacheNode
{

    public static ImageFactory getSprite(int id)
    {
        if(id < 0 || id >= Client.sprites.length)
		{
            return ImageFactory.blank;
		}
        else
		{
            return Client.sprites[id];
		}
    }

    private static Map cache = new HashMap();
    private static boolean loaded;

    static
    {
        new LruCache(100);
        new LruCache(100);
        loaded = false;
    }

}
