package net.runelite.api.kit;

/**
 * Stand-in for the plugin host's enum of appearance slots, which is not served from a registry:
 * each slot with its index in the 12 equipment ids of a player's appearance.
 */
public enum KitType {
   HEAD(0),
   CAPE(1),
   AMULET(2),
   WEAPON(3),
   TORSO(4),
   SHIELD(5),
   ARMS(6),
   LEGS(7),
   HAIR(8),
   HANDS(9),
   BOOTS(10),
   JAW(11);

   private final int index;

   KitType(int index) {
      this.index = index;
   }

   public int getIndex() {
      return index;
   }
}
