package app.storage;

import app.cache.ArchiveKey;
import app.cache.archive.SectorFile;
import app.storage.disk.DataFile;

import java.io.File;
import java.io.IOException;

/**
 * The client's data folder, ".gameclient" in the user's home directory. It holds the settings
 * files, the editable item and NPC lists, the screenshots and the disk cache. The path is worked
 * out on every call, so a change of "user.home" (as tests make) takes effect at once.
 */
public final class DataPaths {

    private static final String FOLDER_NAME = ".gameclient";

    /**
     * The largest group the disk cache stores, in bytes.
     */
    private static final int MAX_GROUP_LENGTH = 1000000;

    /**
     * The disk cache, null until openCache succeeds: the shared sector file
     * main_file_cache.dat2, the index file main_file_cache.idxN of each archive N (indexed by
     * ArchiveKey id), and the store of the archives' reference tables, which keeps table N as group
     * N through main_file_cache.idx255.
     */
    public static DataFile dataFile;
    public static DataFile[] indexFiles;
    public static SectorFile cacheDir;

    private DataPaths() {
    }

    /**
     * Opens the disk cache in the data folder, creating the folder and any missing file. Call it
     * before the archives are created; on failure the fields stay null and the archives are
     * loaded from the network only.
     *
     * @return true if the cache was opened
     */
    public static synchronized boolean openCache() {
        // The non-null dataFile marks an opened cache, so later calls return at once. The method
        // is synchronized, so two threads cannot both open the files.
        if (dataFile != null) {
            return true;
        }
        File dir = new File(getDirectory());
        int count = 0;
        // Sizing by the highest archive id plus one gives every id its own slot even if the ids
        // have gaps: ids up to 20 give 21 index files.
        for (ArchiveKey key : ArchiveKey.values()) {
            count = Math.max(count, key.getArchiveId() + 1);
        }
        try {
            // This fails only if the folder is still missing after mkdirs.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // All the files are opened before any field is set, so an IOException leaves every
            // field null.
            DataFile data = new DataFile(new File(dir, "main_file_cache.dat2"));
            DataFile[] indexes = new DataFile[count];
            for (int i = 0; i < count; i++) {
                indexes[i] = new DataFile(new File(dir, "main_file_cache.idx" + i));
            }
            DataFile tables = new DataFile(new File(dir, "main_file_cache.idx255"));
            indexFiles = indexes;
            cacheDir = new SectorFile(255, data, tables, MAX_GROUP_LENGTH);
            // This is set last because it is the opened flag checked above; the other fields are
            // already set by then.
            dataFile = data;
            return true;
        } catch (IOException e) {
            System.err.println("Disk cache not available: " + e);
            return false;
        }
    }

    /**
     * The data folder without a trailing separator.
     */
    public static String getDirectory() {
        return System.getProperty("user.home") + File.separator + FOLDER_NAME;
    }

    /**
     * The data folder with a trailing separator, ready for a file name to be appended.
     */
    public static String getBaseDir() {
        return getDirectory() + File.separator;
    }
}
