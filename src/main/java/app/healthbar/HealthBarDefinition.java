/*
 * Decodes health-bar appearance settings from the config archive by id and keeps each result in a
 * 64-entry LRU cache, so a repeat lookup returns the cached object. A record is an opcode stream
 * in which each opcode byte is followed by its operand, and a zero byte ends it. The two sprite
 * getters turn the decoded sprite ids into images through a second LRU cache, keyed by sprite id
 * and shared by all definitions.
 */
package app.healthbar;

import app.cache.Archives;
import app.collections.node.CacheNode;
import app.cache.lru.LruCache;
import app.io.Packet;
import app.render.ImageFactory;
import data.index.ConfigType;

public final class HealthBarDefinition extends CacheNode
{

    /**
     * Returns the cached definition when there is one. Otherwise it builds one from the
     * constructor defaults, applies the archive record over them and caches it. A missing record
     * still yields a cached default definition with only definitionId set.
     */
    public static HealthBarDefinition load(int id)
    {
        HealthBarDefinition hbar = (HealthBarDefinition)definitionCache.get(id);
        if(hbar != null)
        {
        	return hbar;
        }

        byte buff[] = Archives.CONFIGS.getFileByRef(ConfigType.HEALTHBAR, id);
        hbar = new HealthBarDefinition();
        hbar.definitionId = id;

        if(buff != null)
        {
            Packet stream = new Packet(buff);

            // Opcodes not listed here read no operand, so the next byte is taken as the following
            // opcode.
            do
            {
            	int opcode;

                if((opcode = stream.readUnsignedByte()) == 0)
                {
                    break;
                }

                if(opcode == 1)
                {
                    // The operand of opcode 1 is read only to keep the stream aligned and its
                    // value is discarded; opcode 6 below works the same way.
                    stream.readUnsignedShort();
                }
                else
                if(opcode == 2)
                {
                    hbar.frontAlpha = stream.readUnsignedByte();
                }
                else
                if(opcode == 3)
                {
                    hbar.backAlpha = stream.readUnsignedByte();
                }
                else
                if(opcode == 4)
                {
                    // Opcode 4 has no operand and makes the fade begin at once, the same as opcode
                    // 11 with a value of 0.
                    hbar.fadeStart = 0;
                }
                else
                if(opcode == 5)
                {
                    hbar.visibleTime = stream.readUnsignedShort();
                }
                else
                if(opcode == 6)
                {
                    stream.readUnsignedByte();
                }
                else
                if(opcode == 7)
                {
                    // A negative id from the nullable smart read leaves the bar with no front
                    // sprite, and getFrontSprite then returns null.
                    hbar.frontSpriteId = stream.readNullableSmart();
                }
                else
                if(opcode == 8)
                {
                    hbar.backSpriteId = stream.readNullableSmart();
                }
                else
                if(opcode == 11)
                {
                    hbar.fadeStart = stream.readUnsignedShort();
                }
                else
                if(opcode == 14)
                {
                    hbar.width = stream.readUnsignedByte();
                }
                else
                if(opcode == 15)
                {
                    hbar.yOffset = stream.readUnsignedByte();
                }
            }
            while(true);
        }

        definitionCache.put(hbar, id);
        return hbar;
    }

    /**
     * Checks the shared cache before loading. A failed load is not cached, so it is tried again on
     * the next call.
     */
    public final ImageFactory getFrontSprite()
    {
        if(frontSpriteId < 0)
        {
            return null;
        }

        ImageFactory sprite = (ImageFactory)spriteCache.get(frontSpriteId);

        if(sprite == null)
        {
            sprite = ImageFactory.load(frontSpriteId, 0);

            if(sprite != null)
            {
                spriteCache.put(sprite, frontSpriteId);
            }
        }

        return sprite;
    }

    public final ImageFactory getBackSprite()
    {
        if(backSpriteId < 0)
        {
            return null;
        }

        ImageFactory sprite = (ImageFactory)spriteCache.get(backSpriteId);

        if(sprite == null)
        {
            sprite = ImageFactory.load(backSpriteId, 0);

            if(sprite != null)
            {
                spriteCache.put(sprite, backSpriteId);
            }
        }

        return sprite;
    }

    private static LruCache definitionCache = new LruCache(64);
    /**
     * Keyed by sprite id rather than by definition, so front and back images are shared across
     * every definition that names the same sprite.
     */
    private static LruCache spriteCache = new LruCache(64);

    public int definitionId;
    public int frontAlpha;
    public int backAlpha;
    public int fadeStart;
    /**
     * No opcode sets scale, so every decoded definition keeps the default of 1;
     * HealthBarList.computeY rounds elapsed time down to multiples of it.
     */
    public int scale;
    public int visibleTime;
    private int frontSpriteId;
    private int backSpriteId;
    public int width;
    public int yOffset;

    public HealthBarDefinition()
    {
        frontAlpha = 255;
        backAlpha = 255;
        fadeStart = -1;
        scale = 1;
        visibleTime = 70;
        frontSpriteId = -1;
        backSpriteId = -1;
        width = 30;
        yOffset = 0;
    }
}
