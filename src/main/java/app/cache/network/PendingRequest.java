/*
 * One JS5 request: owning loader, expected CRC, and trailer bytes to reserve.
 */
package app.cache.network;

import app.cache.archive.ArchiveLoader;
import app.collections.node.CacheNode;

public final class PendingRequest extends CacheNode {
  public ArchiveLoader archive;
  public int crc;
  public byte type;
}
