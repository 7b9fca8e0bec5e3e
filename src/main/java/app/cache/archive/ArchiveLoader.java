/*
 * Loads one cache archive's index and groups, using the local sector files first and the JS5
 * network client when they fail. The constructor registers with the shared client, which later
 * calls requestIndex with the index CRC and version taken from the master index. The index is read
 * from disk or downloaded, checked in onGroupData, and then parsed by readIndex and initGroups;
 * initGroups queues a disk read for each group that holds files. Disk results come back through
 * onGroupData and network results through storeGroup. Both check a group's CRC and its 2-byte
 * version trailer, set groupLoaded, and keep priority data in groupData. Reads and writes share
 * RequestWorker.pendingQueue, which is searched for unflushed writes before the disk is read.
 */
package app.cache.archive;

import app.Client;
import app.cache.ArchiveKey;
import app.cache.network.DirectBuffer;
import app.cache.network.PendingRequest;
import app.io.Packet;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class ArchiveLoader extends CacheArchive {
  /**
   * One CRC32 is shared by all loaders, and crc32 resets it before every use.
   */
  private static CRC32 crc = new CRC32();
  private SectorFile dataSource;
  private SectorFile indexSource;
  private int archiveId;
  /**
   * 0 while loading. 1 once every queued group has been checked or there was nothing to check. 2
   * after reset, for a high-priority archive that the master index does not list.
   */
  private volatile int state = 0;
  private boolean autoRequest = false;
  /**
   * One flag per group, true once the group's bytes on disk or in the pending write queue match
   * the index CRC and version; null until initGroups runs.
   */
  private volatile boolean[] groupLoaded;
  /**
   * Expected CRC and version of this archive's index, from the master index; onGroupData
   * re-requests the index when either differs.
   */
  private int expectedCrc;
  private int expectedVersion;
  /**
   * Highest group id queued for a disk check by initGroups, or -1; the check result for this group
   * ends the initial scan.
   */
  private int pendingGroup = -1;

  /**
   * Js5Client.submit requires every high-priority archive id to be above every normal one, and
   * getLoadPercent treats a reset high-priority archive as complete.
   */
  public boolean highPriority = false;

  public ArchiveLoader(SectorFile dataSource, SectorFile indexSource, ArchiveKey archiveConfig, boolean discardPacked, boolean discardFiles, boolean autoRequest, boolean highPriority) {
    super(discardPacked, discardFiles);
    this.dataSource = dataSource;
    this.indexSource = indexSource;
    this.archiveId = archiveConfig.getArchiveId();
    this.autoRequest = autoRequest;
    this.highPriority = highPriority;
    // This calls requestIndex before the constructor returns when the master index is already
    // downloaded; otherwise it queues the master request and calls requestIndex when that arrives.
    Client.js5Client.submit(this, this.archiveId);
  }

  /**
   * The id of the archive this loader serves.
   */
  public final int readId() {
    return this.archiveId;
  }

  /**
   * Only state 1 counts, so a reset high-priority archive (state 2) is not reported as loaded.
   */
  public final boolean isLoaded() {
    if (this.state == 1)
      return true; // completed
    else
      return false;
  }

  public final int getLoadPercent() {
    if (this.state == 1 || (this.highPriority && this.state == 2))
      return 100; // completed

    if (this.groupData != null)
      return 99; // index is loaded, groups are loading

    int percent = Client.js5Client.getGroupProgress(255, this.archiveId); // index is loading
    // getGroupProgress gives 1 to 100 for the index being received, or 0 otherwise; it is capped
    // so that 100 appears only once state says the archive is done.
    if (percent >= 100) percent = 99;
    return percent;
  }

  @Override
  final void unloadGroup(int groupId) {
    // The key is archive << 16 plus group, the same form Js5Client.enqueue uses; only a normal
    // request still waiting to be sent is found, and requeue is applied to it in writeQueue.
    PendingRequest request = (PendingRequest) Client.js5Client.pendingWriteQueue.get((this.archiveId << 16) + groupId);
    if (request != null) Client.js5Client.writeQueue.requeue(request);
  }

  @Override
  final void loadGroup(int groupId) {
    // The disk is read only when the startup scan or a stored download marked the group valid.
    // Otherwise the group is requested as a priority network request of type 2, which reserves the
    // 2-byte version trailer.
    if ((this.dataSource != null) && (this.groupLoaded != null) && this.groupLoaded[groupId]) {
      final SectorFile source = this.dataSource;
      byte[] data = null;

      // A write queued by queueWriteRequest may not have reached the file yet, so its bytes are
      // used in place of a stale disk read.
      synchronized (RequestWorker.pendingQueue) {
        for (FileRequest c = (FileRequest) RequestWorker.pendingQueue.startForward(); c != null; c = (FileRequest) RequestWorker.pendingQueue.nextForward()) {
          if (c.key == groupId && source == c.store && c.kind == 0) {
            data = c.data;
            break;
          }
        }
      }

      // flag true makes onGroupData keep the bytes in groupData after it re-checks the CRC and
      // version; a failed check requests the group from the network.
      if (data == null) this.onGroupData(source, groupId, source.readGroup(groupId), true);
      else this.onGroupData(source, groupId, data, true);
    } else Client.js5Client.enqueue(this, this.archiveId, groupId, this.crcs[groupId], (byte) 2, true);
  }

  /**
   * Turns the archive into an empty one with no groups; Js5Client.resolveIndex calls this when the
   * master index has no entry for a high-priority archive.
   */
  public final void reset() {
    this.state = 2;

    this.groupIds = new int[0];
    this.crcs = new int[0];
    this.versions = new int[0];
    this.fileCounts = new int[0];
    this.fileIds = new int[0][];

    this.groupData = new Object[0];
    this.fileData = new Object[0][];
  }

  /**
   * With an index file, the local copy, or an unflushed write of it, is checked in onGroupData,
   * which falls back to the network on any mismatch. Without an index file, the index is requested
   * at once as archive 255, group archiveId.
   */
  public final void requestIndex(int crc, int version) {
    this.expectedCrc = crc;
    this.expectedVersion = version;

    if (this.indexSource != null) {
      final int archiveId = this.archiveId;
      final SectorFile source = this.indexSource;
      byte[] data = null;

      // a pending write may still hold the data
      synchronized (RequestWorker.pendingQueue) {
        for (FileRequest c = (FileRequest) RequestWorker.pendingQueue.startForward(); c != null; c = (FileRequest) RequestWorker.pendingQueue.nextForward()) {
          if (c.key == archiveId && c.store == source && c.kind == 0) {
            data = c.data;
            break;
          }
        }
      }

      if (data == null) data = source.readGroup(archiveId);

      this.onGroupData(source, archiveId, data, true);
    } else Client.js5Client.enqueue(this, 255, this.archiveId, this.expectedCrc, (byte) 0, true);
  }

  /**
   * Called by Js5Client for each verified download; data ends in type spare bytes, 2 for groups
   * and 0 for indexes. master is true for responses from archive 255, which is this archive's own
   * index and must not arrive once loading is done. flag is true for priority responses.
   */
  public final void storeGroup(int groupId, byte[] data, boolean master, boolean flag) {
    if (master) {
      if (this.state == 1) {
        throw new RuntimeException("Already loading");
      }

      if (this.indexSource != null) {
        queueWriteRequest(this.archiveId, data, this.indexSource);
      }

      this.readIndex(data);
      this.initGroups();
    } else {
      // The 2 spare trailer bytes get the low 16 bits of the version, big-endian, so onGroupData
      // can check the disk copy later; version 0x12345 writes 0x23 and then 0x45.
      data[data.length - 2] = (byte) (this.versions[groupId] >> 8);
      data[data.length - 1] = (byte) this.versions[groupId];

      // Every group is written to disk, prefetched ones too; only urgent ones are also kept in
      // memory.
      if (this.dataSource != null) {
        queueWriteRequest(groupId, data, this.dataSource);
        // The group is marked valid as soon as the write is queued, because loadGroup finds the
        // bytes in the pending queue until the worker has written them.
        this.groupLoaded[groupId] = true;
      }

      if (flag) {
        Object block;
        if (data == null) block = null;
        else if (data.length > 136) {
          DirectBuffer buffer = new DirectBuffer();
          buffer.setBytes(data);
          block = buffer;
        } else block = data;
        this.groupData[groupId] = block;
      }
    }
  }

  /**
   * Appends a write (kind 0) that holds the given array reference itself, then starts the worker.
   */
  private static void queueWriteRequest(int groupId, byte[] data, SectorFile source) {
    final FileRequest c = new FileRequest();

    c.kind = 0; // 0 = write, 1 = read
    c.key = groupId;
    c.data = data;
    c.store = source;

    synchronized (RequestWorker.pendingQueue) {
      RequestWorker.pendingQueue.addLast(c);
    }

    RequestWorker.start();
  }

  /**
   * For the index source, this verifies the CRC, the container format byte (5 to 7) and, for
   * formats 6 and 7, the index version, and re-requests from the network on any mismatch; format 5
   * carries no version and is compared as 0. For groups, it checks the CRC and the trailer, and
   * the scan result (flag false) for pendingGroup marks loading as done.
   */
  public final void onGroupData(SectorFile source, int groupId, byte[] data, boolean flag) {
    if (source == this.indexSource) {
      if (this.state == 1) {
        throw new RuntimeException("load(): Already loading master index.");
      } else if (data == null) {
        Client.js5Client.enqueue(this, 255, this.archiveId, this.expectedCrc, (byte) 0, true);
      } else {
        // The index has no version trailer, so the whole array is checksummed.
        int crc = crc32(data, data.length);
        if (crc != this.expectedCrc) {
          Client.js5Client.enqueue(this, 255, this.archiveId, this.expectedCrc, (byte) 0, true);
        } else {
          final Packet packet = new Packet(decompress(data));
          int version = packet.readUnsignedByte();

          if (version < 5 || version > 7) {
            throw new RuntimeException("load(): Invalid index version: " + version + ", index: " + this.archiveId + ", groupId: " + groupId);
          } else {
            int indexVersion = 0;

            if (version >= 6) {
              indexVersion = packet.readInt();
            }

            if (indexVersion != this.expectedVersion) {
              Client.js5Client.enqueue(this, 255, this.archiveId, this.expectedCrc, (byte) 0, true);
            } else {
              // readIndex receives the raw container, not the decompressed packet.
              this.readIndex(data);
              this.initGroups();
            }
          }
        }
      }
    } else {
      // The scan result for the last queued group ends the initial load, whatever that result is.
      if (!flag && groupId == this.pendingGroup) {
        this.state = 1;
      }

      // Two bytes or fewer is at most a bare trailer, so it is treated as missing; during the scan
      // (flag false), only autoRequest archives fetch it from the network.
      if (data == null || data.length <= 2) {
        this.groupLoaded[groupId] = false;
        if (this.autoRequest || flag) {
          Client.js5Client.enqueue(this, this.archiveId, groupId, this.crcs[groupId], (byte) 2, flag);
        }
      } else {
        // The CRC covers the container without the 2-byte version trailer, which keeps only the
        // low 16 bits of the version.
        int crc = crc32(data, data.length - 2);
        int groupVersion = ((data[data.length - 2] & 0xff) << 8) + (data[data.length - 1] & 0xff);
        // For example, versions[g] = 70000 (0x11170) matches a trailer of 0x1170, which is 4464.
        if (crc == this.crcs[groupId] && groupVersion == (this.versions[groupId] & 0xffff)) {
          this.groupLoaded[groupId] = true;

          if (flag) {
            Object block;
            if (data == null) block = null;
            else if (data.length > 136) {
              DirectBuffer buffer = new DirectBuffer();
              buffer.setBytes(data);
              block = buffer;
            } else block = data;
            this.groupData[groupId] = block;
          }
        } else {
          this.groupLoaded[groupId] = false;

          if (this.autoRequest || flag) {
            Client.js5Client.enqueue(this, this.archiveId, groupId, this.crcs[groupId], (byte) 2, flag);
          }
        }
      }
    }
  }

  /**
   * Returns the CRC-32 of the first length bytes as a signed int, the same form as the expected
   * CRCs it is compared with.
   */
  private static int crc32(byte[] data, int length) {
    crc.reset();
    crc.update(data, 0, length);
    return (int) crc.getValue();
  }

  /**
   * Runs after readIndex has filled groupData and fileCounts. Without a data file there is nothing
   * to scan, so loading ends at once; otherwise a read (kind 1) with this loader attached is
   * queued for each group that holds files.
   */
  private void initGroups() {
    this.groupLoaded = new boolean[this.groupData.length];
    Arrays.fill(this.groupLoaded, false);

    if (this.dataSource == null) this.state = 1;
    else {
      this.pendingGroup = -1;

      for (int i = 0; i < this.groupLoaded.length; i++) {
        if (this.fileCounts[i] > 0) {
          SectorFile source = this.dataSource;
          ArchiveLoader loader = this;
          int groupId = i;

          final FileRequest c = new FileRequest();
          c.kind = 1; // 0 = write, 1 = read
          c.key = groupId;
          c.store = source;
          c.loader = loader;

          synchronized (RequestWorker.pendingQueue) {
            RequestWorker.pendingQueue.addLast(c);
          }

          RequestWorker.start();
          // Groups are queued in ascending order, so this ends as the highest queued id.
          this.pendingGroup = i;
        }
      }

      // No group had files, so there is no scan result to wait for.
      if (this.pendingGroup == -1) {
        this.state = 1;
      }
    }
  }

  @Override
  final int getProgress(int groupId) {
    // A group counts as done when it is in memory or verified on disk; otherwise its progress is
    // non-zero only while it is the response being received.
    if (this.groupData[groupId] == null && !this.groupLoaded[groupId]) {
      return Client.js5Client.getGroupProgress(this.archiveId, groupId);
    } else {
      return 100;
    }
  }

  /**
   * Averages progress over groups that have files, at 100 per group; three groups at 100, 50 and 0
   * give 150 * 100 / 300 = 50. With no such groups it reports 100.
   */
  public final int getProgress() {
    int total = 0;
    int pct = 0;
    for (int i = 0; i < this.groupData.length; ++i) {
      if (this.fileCounts[i] > 0) {
        total += 100;
        pct += getProgress(i);
      }
    }
    if (total == 0) return 100;
    return (pct * 100) / total;
  }
}
