package data.index;

/**
 * The kinds of definition kept in the config archive; each kind is one group of it, and a
 * definition's id is its file id in that group.
 */
public enum ConfigType {

   IDENTKIT(3),
   OBJECT(6),
   NPC(9),
   ITEM(10),
   SEQUENCE(12),
   SPOTANIM(13),
   VARBIT(14),
   HITSPLAT(32),
   HEALTHBAR(33);

   /**
    * The group ids are not contiguous, so the ordinal is not the group id; use getId.
    */
   private final int id;

   ConfigType(int id) {
      this.id = id;
   }

   /**
    * The group of the config archive that holds this kind.
    */
   public int getId() {
      return this.id;
   }
}
