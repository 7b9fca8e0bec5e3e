package data.index;

import app.cache.archive.ArchiveLoader;

import java.util.ArrayList;

public final class RegistryEntry {
  /**
   * The public list of registered entries.
   */
  public static ArrayList<RegistryEntry> registry;
  /**
   * The registered id.
   */
  public final int id;

  /**
   * Creates a registered entry.
   * @param entry The archive loader.
   */
  public RegistryEntry(ArchiveLoader entry) {
    // The id is whatever the loader yields next, so constructing entries consumes loader input in
    // order.
    this.id = entry.readId();
  }

}
