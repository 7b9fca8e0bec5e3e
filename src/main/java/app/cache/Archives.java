package app.cache;

import app.cache.archive.ArchiveLoader;

/**
 * The loaded archives, one field per ArchiveKey of the same name. The client fills them when it
 * starts, through ConnectionManager.createRequest; a field stays null until then.
 */
public final class Archives {

   /**
    * Null until assigned at start-up; reading one before then throws NullPointerException on first
    * use.
    */
   public static ArchiveLoader ANIMATIONS;
   public static ArchiveLoader SKELETONS;
   public static ArchiveLoader CONFIGS;
   public static ArchiveLoader INTERFACES;
   public static ArchiveLoader SOUND_EFFECTS;
   public static ArchiveLoader MAPS;
   public static ArchiveLoader MUSIC_TRACKS;
   public static ArchiveLoader MODELS;
   public static ArchiveLoader SPRITES;
   public static ArchiveLoader TEXTURES;
   public static ArchiveLoader BINARY;
   public static ArchiveLoader MUSIC_JINGLES;
   public static ArchiveLoader CLIENT_SCRIPTS;
   public static ArchiveLoader FONTS;
   public static ArchiveLoader MUSIC_SAMPLES;
   public static ArchiveLoader MUSIC_PATCHES;
   /**
    * Named by its archive id, 17, just as ArchiveKey.ARCHIVE_17 is.
    */
   public static ArchiveLoader ARCHIVE_17;
   public static ArchiveLoader WORLDMAP_GEOGRAPHY;
   public static ArchiveLoader WORLDMAP;
   public static ArchiveLoader WORLDMAP_GROUND;
   public static ArchiveLoader DB_TABLE_INDEX;

   /**
    * Holds only static fields and is never instantiated.
    */
   private Archives() {
   }
}
