package net.runelite.api;

import net.runelite.api.kit.KitType;

/**
 * Stand-in for the plugin host's player-appearance interface, which is not served from a
 * registry: the members app.actor.Player implements. Equipment and kit ids are as the appearance
 * block stores them (0 empty, 256 and up a kit plus 256, 512 and up an item plus 512); colours are
 * the five body-part colour indices.
 */
public interface PlayerComposition {

   boolean isFemale();

   int[] getColors();

   int[] getEquipmentIds();

   int getEquipmentId(KitType type);

   int getKitId(KitType type);

   /**
    * Recomputes the appearance hash the model cache is keyed by, after the ids were changed.
    */
   void setHash();

   void setTransformedNpcId(int id);
}
