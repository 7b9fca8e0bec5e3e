package data.index;

/**
 * The types of cache indexes.
 */
public enum CacheIndexType {
  /**
   * The interface cache index.
   */
  INTERFACE(0),
  /**
   * The media cache index.
   */
  MEDIA(1),
  /**
   * The sprites data cache index.
   */
  SPRITESDAT(2),
  /**
   * The sprites index cache index.
   */
  SPRITESIDX(3),
  /**
   * The title cache index.
   */
  TITLE(4),
  /**
   * The title media data cache index.
   */
  TITLEMEDIADAT(5),
  /**
   * The title media index cache index.
   */
  TITLEMEDIAIDX(6),
  /**
   * The widget cache index.
   */
  WIDGET(7);

  /**
   * The private id of the cache.
   */
  private final int id;

  /**
   * The private constructor for cache types in this enum.
   * @param id The id of this cache.
   */
  CacheIndexType(int id) {
    // Ids match the ordinals 0 to 7; keep them in sync when reordering or adding constants.
    this.id = id;
  }

  /**
   * Get the id of this cache.
   * @return The cache id.
   */
  public final int getId() {
    return id;
  }

}
