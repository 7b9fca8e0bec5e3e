package app.cache;

/**
 * The archives of the cache, each with the id the update server and the disk cache know it by.
 * The id picks the archive's idx file and its entry in the master index.
 */
public enum ArchiveKey {

   ANIMATIONS(0),
   SKELETONS(1),
   CONFIGS(2),
   INTERFACES(3),
   SOUND_EFFECTS(4),
   MAPS(5),
   MUSIC_TRACKS(6),
   MODELS(7),
   SPRITES(8),
   TEXTURES(9),
   BINARY(10),
   MUSIC_JINGLES(11),
   CLIENT_SCRIPTS(12),
   FONTS(13),
   MUSIC_SAMPLES(14),
   MUSIC_PATCHES(15),
   /**
    * There is no archive 16. Ids follow the cache rather than declaration order, so use
    * getArchiveId and not ordinal().
    */
   ARCHIVE_17(17),
   WORLDMAP_GEOGRAPHY(18),
   WORLDMAP(19),
   WORLDMAP_GROUND(20),
   DB_TABLE_INDEX(21);

   private final int archiveId;

   ArchiveKey(int archiveId) {
      this.archiveId = archiveId;
   }

   public int getArchiveId() {
      return this.archiveId;
   }
}
