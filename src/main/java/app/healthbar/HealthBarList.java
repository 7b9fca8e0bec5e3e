/*
 * Keeps the timed changes for one health bar, at most four, in a ring sorted by start time, and
 * turns the current change into pixels on the software canvas. update schedules a change or
 * overwrites one. getEntry moves to the latest change that has begun and drops spent ones.
 * computeY and computeAlpha give that entry's fill width and opacity, and draw paints it at the
 * overhead point held in Client. The definition supplies the timing, width and sprite settings
 * used throughout.
 */
package app.healthbar;

import app.Client;
import app.collections.ring.NodeRing;
import app.collections.node.Linkable;
import app.render.ImageFactory;
import app.render2.SoftCanvas;

public final class HealthBarList extends Linkable
{

    public HealthBarList(HealthBarDefinition definition)
    {
        list = new NodeRing();
        this.definition = definition;
    }

    // Entries are kept in ascending time order; at most four are held at once.
    public final void update(int time, int offsetX, int width, int health)
    {
        HealthBarEntry entry = null;
        int size = 0;

        HealthBarEntry next = (HealthBarEntry)list.firstNode();
        do
        {
            if(next == null)
            {
                break;
            }

            size++;

            // An entry with the same time is overwritten in place, so two entries never share a
            // time.
            if(next.time == time)
            {
                next.time = time;
                next.offsetX = offsetX;
                next.width = width;
                next.health = health;

                return;
            }

            if(next.time <= time)
            {
                entry = next;
            }

            next = (HealthBarEntry)list.nextNode();
        }
        while(true);
        // No earlier entry means the new one is the oldest; it is put at the head only while fewer
        // than four are held, otherwise dropped.
        if(entry == null)
        {
            if(size < 4)
            {
                list.addFirst(new HealthBarEntry(time, offsetX, width, health));
            }
        } else
        {
            NodeRing.insertAfter(new HealthBarEntry(time, offsetX, width, health), entry);

            if(size >= 4)
            {
                list.firstNode().unlink();
            }
        }
    }

    // Drops entries replaced by a later one that has started, and the current one once it has expired.
    public final HealthBarEntry getEntry(int time)
    {
        HealthBarEntry entry = (HealthBarEntry)list.firstNode();

        if(entry == null || entry.time > time)
        {
            return null;
        }

        // Stops at the first entry that has not yet started, which leaves the latest started entry
        // at the head.
        for(HealthBarEntry next = (HealthBarEntry)list.nextNode(); next != null && next.time <= time; next = (HealthBarEntry)list.nextNode())
        {
            entry.unlink();
            entry = next;
        }

        // An entry lasts from its start time through health units of animation and then
        // visibleTime more before it is removed.
        if(definition.visibleTime + entry.time + entry.health <= time)
        {
            entry.unlink();
            return null;
        }

        return entry;
    }

    public final boolean isEmpty()
    {
        return list.isEmpty();
    }

    /**
     * Returns offset plus a two-pixel gap, which is the height used above yOffset, so a caller can
     * stack another bar higher. With both sprites it draws the base and then, clipped to the
     * filled part, the fill sprite. padding widens the clip once, or twice when filledWidth equals
     * totalWidth.
     */
    public final int draw(ImageFactory baseSprite, ImageFactory fillSprite, int totalWidth, int padding, int filledWidth, int alpha, int yOffset)
    {
        if(baseSprite != null && fillSprite != null)
        {
            int clipWidth;
            if(totalWidth == filledWidth)
            {
                clipWidth = filledWidth + (padding << 1);
            } else
            {
                clipWidth = filledWidth + padding;
            }
            int height = baseSprite.height;
            int offset = yOffset + height;
            int drawX = Client.viewportX + Client.overheadPoint.screenX - (totalWidth >> 1) - padding;
            int drawY = (Client.viewportY + Client.overheadPoint.screenY) - offset;
            drawSprite(baseSprite, drawX, drawY, alpha);
            SoftCanvas.intersectClip(drawX, drawY, drawX + clipWidth, drawY + height);
            drawSprite(fillSprite, drawX, drawY, alpha);
            // Puts the clip back to the viewport after the fill sprite, so later drawing is not
            // confined to the bar.
            SoftCanvas.setClip(Client.viewportY + Client.viewportHeight, Client.viewportX, Client.viewportX + Client.viewportWidth, Client.viewportY);
            return offset + 2;
        }
        // Without both sprites, a five-pixel-high bar is drawn as two rectangles: the filled part
        // in 65280 and the rest in 0xff0000. It is drawn only when screenX is not negative.
        int offset = yOffset + 5;
        if(Client.overheadPoint.screenX >= 0)
        {
            int drawX = Client.viewportX + Client.overheadPoint.screenX - (totalWidth >> 1);
            int drawY = (Client.viewportY + Client.overheadPoint.screenY) - offset;
            SoftCanvas.fillRect(drawX, drawY, filledWidth, 5, 65280);
            SoftCanvas.fillRect(drawX + filledWidth, drawY, totalWidth - filledWidth, 5, 0xff0000);
        }
        return offset + 2;
    }

    private static void drawSprite(ImageFactory sprite, int x, int y, int alpha)
    {
        // computeAlpha can return values above 255 early in a fade, and these are drawn fully
        // opaque here.
        if(alpha < 0 || alpha >= 255)
        {
            sprite.draw(x, y);
        } else
        {
            sprite.drawTransparent(x, y, alpha);
        }
    }

    /**
     * Returns 255 while the animation runs or when the definition has no fade. Otherwise it scales
     * the time left against the fade length. Example: visibleTime 70, fadeStart 0, health 10 and
     * time 45 give (35 << 8) / 70 = 128.
     */
    public static int computeAlpha(HealthBarEntry entry, HealthBarDefinition def, int time)
    {
        if(entry.health > time)
        {
            return 255;
        } else
        if(def.fadeStart >= 0)
        {
            int fadeTime = entry.health + def.visibleTime - time;
            return (fadeTime << 8) / (def.visibleTime - def.fadeStart);
        } else
        {
            return 255;
        }
    }

    /**
     * Returns a fill width in pixels for a bar barWidth wide. While time is below health, the
     * width moves from offsetX's share toward width's share, with time rounded down to a multiple
     * of scale; a scale of 0 holds the start width. Example: barWidth 30, def.width 30, offsetX
     * 30, width 15, health 10, time 4 and scale 1 give 30 + 4 * -15 / 10 = 24.
     */
    public static int computeY(HealthBarEntry entry, HealthBarDefinition def, int time, int barWidth)
    {
        int targetWidth = ((barWidth * entry.width)) / def.width;
        int result;
        if(entry.health > time)
        {
            int elapsed = 0;
            if(def.scale != 0)
            {
                elapsed = (time / def.scale) * def.scale;
            }
            int startWidth = (barWidth * entry.offsetX) / def.width;
            result = startWidth + ((elapsed * (targetWidth - startWidth)) / entry.health);
        } else
        {
            result = targetWidth;
        }
        // A positive width that rounds to zero pixels still shows one pixel.
        if(entry.width > 0 && targetWidth <= 0)
        {
            result = 1;
        }
        return result;
    }

    private NodeRing list;
    public HealthBarDefinition definition;
}
