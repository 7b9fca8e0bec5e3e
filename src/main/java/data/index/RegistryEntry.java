package data.index;

import app.cache.archive.ArchiveLoader;

import java.util.ArrayList;

public final class RegistryEntry {
  /**
   * The public list of registered entries.
   */
  public static ArrayList<RegistryEntry> registry = new ArrayList<>();
  /**
   * The registered id: the id of the loader's archive.
   */
  public final int id;

  /**
   * Creates a registered entry.
   * @param entry The archive loader.
   */
  public RegistryEntry(ArchiveLoader entry) {
    this.id = entry.readId();
  }

}
