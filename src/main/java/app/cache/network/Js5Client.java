/*
 * Runs a JS5 connection. Callers enqueue archive/group requests, and process, called repeatedly,
 * writes them as 4-byte requests, reads the responses, checks their CRCs and hands the data to the
 * owning ArchiveLoader. A request moves from a write queue (priority or normal) to a response
 * queue once sent, keyed by archive << 16 plus group; connect moves everything still awaiting a
 * response back to the write queues so it is sent again. The master index (archive 255, group 255)
 * is kept in masterBuffer and gives each registered loader its index CRC and version. IO errors,
 * CRC errors and 30 s of pending requests with no data drop the stream, and process then returns
 * false.
 */
package app.cache.network;

import app.cache.Archives;
import app.cache.archive.ArchiveLoader;
import app.cache.util.queue.RequestQueue;
import app.cache.lru.NodeTable;
import app.io.Packet;
import app.network.ConnectionManager;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.CRC32;

public final class Js5Client {
  private ByteStream stream;
  /**
   * Milliseconds spent with requests pending and no data received; it is reset when data arrives
   * and on connect.
   */
  private int loadTime = 0;
  private long lastTime;
  /**
   * Buffer for the response being received: compression byte, length, payload, then type spare
   * bytes.
   */
  private Packet indexBuffer;
  /**
   * Request whose response is being read, or null while waiting for the next 8-byte header.
   */
  private PendingRequest currentRequest;
  /**
   * Downloaded master index, read by resolveIndex; null until it arrives.
   */
  private Packet masterBuffer;
  /**
   * Records whether currentRequest came from the priority response queue; it chooses which counter
   * drops and is passed to storeGroup as flag.
   */
  private boolean priorityFlag;
  /**
   * Priority requests wait here until sent and then in priorityResponseQueue; each counter tracks
   * its table's size.
   */
  private NodeTable priorityWriteQueue = new NodeTable(4096);
  private int pendingPriorityWrites = 0;
  private NodeTable priorityResponseQueue = new NodeTable(32);
  private int pendingPriorityResponses = 0;
  /**
   * Normal requests sit in both writeQueue, which holds their order, and pendingWriteQueue, which
   * allows lookup by key, until sent; they then wait in responseQueue.
   */
  public RequestQueue writeQueue = new RequestQueue();
  public NodeTable pendingWriteQueue = new NodeTable(4096);
  private int pendingWrites = 0;
  private NodeTable responseQueue = new NodeTable(4096);
  private int pendingResponses = 0;
  /**
   * Holds the 8-byte response header, or the 1-byte block marker.
   */
  private Packet headerBuffer;
  /**
   * Bytes consumed in the current 512-byte block, header or marker included; 0 inside a response
   * means a marker comes next.
   */
  private int bytesRead;
  private CRC32 crc;
  /**
   * Loaders waiting for the master index, indexed by archive id.
   */
  private ArchiveLoader[] archiveRequests;
  /**
   * highestIndex is the largest normal archive id registered and lowestIndex the smallest
   * high-priority one; submit keeps every normal id below every high-priority id.
   */
  private int highestIndex;
  private int lowestIndex;
  /**
   * Value XORed into every received byte; 0 means none.
   */
  private byte xorKey;
  /**
   * Failures in a row; both counters are reset by a verified response.
   */
  public int checksumErrors;
  public int ioErrors;

  public static boolean debug = false;
  public static boolean trace = false;

  /**
   * Distinct archive:group keys requested for each archive, used only by printStats.
   */
  private HashSet<String> animationKeys = new HashSet<>();
  private HashSet<String> skeletonKeys = new HashSet<>();
  private HashSet<String> configKeys = new HashSet<>();
  private HashSet<String> interfaceKeys = new HashSet<>();
  private HashSet<String> soundEffectKeys = new HashSet<>();
  private HashSet<String> mapKeys = new HashSet<>();
  private HashSet<String> musicTrackKeys = new HashSet<>();
  private HashSet<String> modelKeys = new HashSet<>();
  private HashSet<String> spriteKeys = new HashSet<>();
  private HashSet<String> textureKeys = new HashSet<>();
  private HashSet<String> binaryKeys = new HashSet<>();
  private HashSet<String> musicJingleKeys = new HashSet<>();
  private HashSet<String> clientScriptKeys = new HashSet<>();
  private HashSet<String> fontKeys = new HashSet<>();
  private HashSet<String> musicSampleKeys = new HashSet<>();
  private HashSet<String> musicPatchKeys = new HashSet<>();
  private HashSet<String> archive17Keys = new HashSet<>();
  private HashSet<String> worldmapGeographyKeys = new HashSet<>();
  private HashSet<String> worldmapKeys = new HashSet<>();
  private HashSet<String> worldmapGroundKeys = new HashSet<>();
  private HashSet<String> dbTableIndexKeys = new HashSet<>();

  public Js5Client() {
    this.loadTime = 0;
    this.priorityWriteQueue = new NodeTable(4096);
    this.pendingPriorityWrites = 0;
    this.priorityResponseQueue = new NodeTable(32);
    this.pendingPriorityResponses = 0;
    this.writeQueue = new RequestQueue();
    this.pendingWriteQueue = new NodeTable(4096);
    this.pendingWrites = 0;
    this.responseQueue = new NodeTable(4096);
    this.pendingResponses = 0;
    this.headerBuffer = new Packet(8);
    this.bytesRead = 0;
    this.crc = new CRC32();
    this.archiveRequests = new ArchiveLoader[256];
    this.highestIndex = -1;
    this.lowestIndex = 255;
    this.xorKey = 0;
    this.checksumErrors = 0;
    this.ioErrors = 0;
  }

  // processes js5 requests and responses;
  // returns false when there is no connection or it was dropped
  public final boolean process() {
    long now = ConnectionManager.currentTimeMillisMonotonic();
    int elapsed = (int) (now - this.lastTime);
    long previous = lastTime;
    lastTime = now;
    // Each call adds at most 200 ms, so one long gap between calls cannot reach the 30 s limit by
    // itself.
    elapsed = Math.min(elapsed, 200);
    if (debug) {
      System.out.println("loadTime: " + loadTime + " + " + elapsed + " elapsed = " + (loadTime + elapsed) + ", current: " + now + ", previous: " + previous + ", elapsed: " + (now - previous) +
          ", pendingResponsesCount: " + pendingResponses + ", pendingPriorityResponsesCount: " + pendingPriorityResponses + ", pendingWritesCount: " + pendingWrites +
          ", pendingPriorityWritesCount: " + pendingPriorityWrites);
    }
    // if there are no pending requests, return true; idle time does not count towards the
    // 30 s without data
    if (this.pendingResponses == 0 && this.pendingPriorityResponses == 0 && this.pendingWrites == 0 && this.pendingPriorityWrites == 0) {
      if (debug) {
        System.out.println("PROCESS RETURN 1");
      }
      return true;
    }
    // loadTime grows only while something is pending, and connect resets it.
    this.loadTime += elapsed;
    if (this.stream == null)
      return false;
    try {
      // limit max loadtime to 30s
      if (this.loadTime > 30000)
        throw new IOException("IO LOADTIME: " + loadTime);
      // process priority write requests
      while (this.pendingPriorityResponses < 200 && this.pendingPriorityWrites > 0) {
        // At most 200 responses of each kind are outstanding, and the rest wait for later calls.
        // Request byte 1 means priority and 0 means normal, followed by the 3-byte key: archive
        // byte, then 2-byte group.
        PendingRequest request = (PendingRequest) this.priorityWriteQueue.takeFirst();
        Packet packet = new Packet(4);
        packet.writeByte(1);
        packet.writeMedium((int) request.key);
        stream.write(packet.data, 0, 4);
        this.priorityResponseQueue.put(request, request.key);
        this.pendingPriorityWrites--;
        this.pendingPriorityResponses++;
      }
      // process normal write requests
      while (this.pendingResponses < 200 && this.pendingWrites > 0) {
        // poll takes the next normal request, which is then kept in responseQueue under the same
        // key until its response completes.
        PendingRequest request = (PendingRequest) this.writeQueue.poll();
        Packet packet = new Packet(4);
        packet.writeByte(0);
        packet.writeMedium((int) request.key);
        this.stream.write(packet.data, 0, 4);
        request.unlink();
        this.responseQueue.put(request, request.key);
        this.pendingWrites--;
        this.pendingResponses++;
      }
      int step;
      // At most 100 steps per call, each reading a header, a marker or one data chunk.
      for (step = 0; step < 100; ++step) {
        int available = this.stream.available();
        if (available < 0)
          throw new IOException();
        if (available == 0)
          return true;
        // Any data arriving restarts the 30 s timer.
        this.loadTime = 0;
        // read header
        int headerSize = 0; // header bytes still to read

        // 8 bytes when a new response starts, 1 for the marker that opens each later 512-byte
        // block, and none while inside a block's data.
        if (this.currentRequest == null) {
          headerSize = 8;
        } else if (this.bytesRead == 0) {
          headerSize = 1;
        }

        if (headerSize > 0) { // read header data
          // headerBuffer.position keeps partial header bytes across calls, so only the missing
          // part is read, capped at what is available.
          int count = headerSize - this.headerBuffer.position;

          if (count > available) {
            count = available;
          }

          stream.read(headerBuffer.data, headerBuffer.position, count);
          // decrypt
          if (this.xorKey != 0) {
            for (int i = 0; i < count; ++i) {
              this.headerBuffer.data[i + this.headerBuffer.position] ^= this.xorKey;
            }
          }
          this.headerBuffer.position += count;

          // need more data
          if (this.headerBuffer.position < headerSize) {
            return true;
          }

          // parse header
          if (this.currentRequest == null) {
            // Header layout: archive byte, 2-byte group, compression byte, 4-byte length.
            this.headerBuffer.position = 0;
            int archive = this.headerBuffer.readUnsignedByte();
            int group = this.headerBuffer.readUnsignedShort();
            int compression = this.headerBuffer.readUnsignedByte();
            int length = this.headerBuffer.readInt();
            long key = archive << 16 | group;
            // A priority request is matched first; a response for a key found in neither queue is
            // treated as an IO error.
            PendingRequest pendingRequest = (PendingRequest) this.priorityResponseQueue.get(key);
            this.priorityFlag = true;
            if (pendingRequest == null) {
              pendingRequest = (PendingRequest) this.responseQueue.get(key);
              this.priorityFlag = false;
            }
            if (pendingRequest == null)
              throw new IOException();
            // The buffer holds the compression byte and length (5 bytes), 4 more bytes when
            // compressed, then the payload and type spare bytes. For example, compression 0,
            // length 1000 and type 2 give 1007 bytes, of which 1005 are filled from the stream.
            int packetLength = 5;
            if (compression != 0) packetLength = 9;
            // Rejects negative lengths and lengths whose buffer size would overflow an int.
            if (length < 0 || length > Integer.MAX_VALUE - packetLength - pendingRequest.type)
              throw new IOException("Invalid response length: " + length);
            this.currentRequest = pendingRequest;
            this.indexBuffer = new Packet(this.currentRequest.type + length + packetLength);
            this.indexBuffer.writeByte(compression);
            this.indexBuffer.writeInt(length);
            // The 8 header bytes count against the first 512-byte block.
            this.bytesRead = 8;
            this.headerBuffer.position = 0;
          } else if (this.bytesRead == 0) {
            // -1 is the 0xFF marker read as a signed byte.
            if (this.headerBuffer.data[0] == -1) {
              this.bytesRead = 1;
              this.headerBuffer.position = 0;
            } else {
              // every block after the first must start with the 0xFF marker
              throw new IOException("Invalid block marker: " + this.headerBuffer.data[0]);
            }
          }
        } else {
          // totalLength leaves out the type spare bytes, which storeGroup fills and the stream
          // does not.
          int totalLength = this.indexBuffer.data.length - this.currentRequest.type;
          // Reads to the end of the current block. With length 1000 and no compression, the first
          // block gives 504 data bytes (position 5 to 509); after a marker, 496 more complete
          // position 1005.
          int bytesNeeded = 512 - this.bytesRead;

          // don't request more data than archive holds (indexBuffer is only filled to totalLength)
          int remaining = totalLength - this.indexBuffer.position;
          if (bytesNeeded > remaining) bytesNeeded = remaining;

          // read remaining bytes
          if (bytesNeeded > available) bytesNeeded = available;
          stream.read(indexBuffer.data, indexBuffer.position, bytesNeeded);
          // decrypt remaining data
          if (this.xorKey != 0)
            for (int i = 0; i < bytesNeeded; ++i)
              this.indexBuffer.data[this.indexBuffer.position + i] ^= this.xorKey;

          // advance position
          this.indexBuffer.position += bytesNeeded;
          this.bytesRead += bytesNeeded;

          // all bytes read?
          if (this.indexBuffer.position == totalLength) {
            // The master index is not CRC-checked here; it is stored, and each loader waiting in
            // archiveRequests gets its index CRC and version.
            if (this.currentRequest.key == 16711935L) { // index 255, group 255
              this.masterBuffer = this.indexBuffer;

              for (int i = 0; i < 256; ++i) {
                ArchiveLoader req = this.archiveRequests[i];
                if (req != null) this.resolveIndex(req, i);
              }
            } else {
              // The CRC covers every byte the stream filled, prefix included, and must equal the
              // CRC given to enqueue.
              this.crc.reset();
              this.crc.update(this.indexBuffer.data, 0, totalLength);
              int checksum = (int) this.crc.getValue();

              if (checksum != this.currentRequest.crc) { // crc mismatch
                // On a mismatch the connection is dropped and a new XOR key is chosen, which
                // connect sends next time; the request stays in responseQueue, so connect sends it
                // again.
                try {
                  this.stream.close();
                } catch (Exception ignored) {
                }

                this.checksumErrors++;
                this.stream = null;
                // (int)(random * 255 + 1) is 1 to 255, so the key is never 0, though values above
                // 127 become negative bytes.
                this.xorKey = (byte) (int) ((Math.random() * 255.0) + 1.0);
                return false;
              }

              this.checksumErrors = 0;
              this.ioErrors = 0;
              // The group id is the key's low 16 bits; master is true when the archive byte is
              // 255, meaning the response is an archive's own index.
              this.currentRequest.archive.storeGroup((int) (this.currentRequest.key & 0xffffL),
                  this.indexBuffer.data,
                  0xff0000L == (this.currentRequest.key & 0xff0000L),
                  this.priorityFlag);
            }

            // success: next request

            this.currentRequest.unlink();
            // priorityFlag was set when the header was matched and picks which in-flight counter
            // drops.
            if (priorityFlag) {
              this.pendingPriorityResponses--;
            } else {
              this.pendingResponses--;
            }

            this.bytesRead = 0;
            this.currentRequest = null;
            this.indexBuffer = null;
          } else {
            // a full 512 byte block was read; the next one starts with a marker byte
            if (this.bytesRead == 512) {
              // A full block resets the count so that the next step reads a marker; a short read
              // means no more bytes are available yet, so the call returns and resumes later.
              this.bytesRead = 0;
            } else {
              return true;
            }
          }
        }
      }

      return true;
    } catch (IOException e) {
      try {
        this.stream.close();
      } catch (Exception ignored) {
      }

      // This client is kept: the next connect() sends the requests still in flight again, and
      // ioErrors keeps counting failures in a row.
      ++this.ioErrors;
      this.stream = null;
      System.out.println("JS5 IO EXCEPTION - RECONNECTING: " + e.getMessage());
      return false;
    }
  }

  /**
   * Sends opcode 2 when active and 3 otherwise, padded to 4 bytes; a write failure drops the
   * stream like any other IO error.
   */
  public final void sendState(boolean active) {
    if (this.stream != null) {
      try {
        Packet packet = new Packet(4);
        packet.writeByte(active ? 2 : 3);
        packet.writeMedium(0);
        stream.write(packet.data, 0, 4);
      } catch (IOException e) {
        try {
          this.stream.close();
        } catch (Exception ignored) {
        }

        ++this.ioErrors;
        this.stream = null;
      }
    }
  }

  /**
   * Replaces the stream, discards any partly read response and moves every request awaiting a
   * response back to the write queues for process to send again; a nonzero xorKey is announced
   * with opcode 4 before any request is written.
   */
  public final void connect(ByteStream stream, boolean active) {
    if (this.stream != null) {
      try {
        this.stream.close();
      } catch (Exception ignored) {
      }
      this.stream = null;
    }
    // The stream must be set before sendState, which writes to it.
    this.stream = stream;
    this.sendState(active);
    this.headerBuffer.position = 0;
    this.currentRequest = null;
    this.indexBuffer = null;
    this.bytesRead = 0;

    PendingRequest request;
    while ((request = (PendingRequest) this.priorityResponseQueue.takeFirst()) != null) {
      this.priorityWriteQueue.put(request, request.key);
      this.pendingPriorityWrites++;
      this.pendingPriorityResponses--;
    }

    // Normal requests return to both writeQueue and pendingWriteQueue, the pair that enqueue
    // searches, so they can still be found and promoted.
    while ((request = (PendingRequest) this.responseQueue.takeFirst()) != null) {
      this.writeQueue.requeue(request);
      this.pendingWriteQueue.put(request, request.key);
      this.pendingWrites++;
      this.pendingResponses--;
    }

    if (this.xorKey != 0 && this.stream != null) {
      try {
        Packet packet = new Packet(4);
        packet.writeByte(4);
        packet.writeByte(this.xorKey);
        packet.writeShort(0);
        this.stream.write(packet.data, 0, 4);
      } catch (IOException e) {
        try {
          this.stream.close();
        } catch (Exception ignored) {
        }

        ++this.ioErrors;
        this.stream = null;
      }
    }

    // The timer restarts so a new connection gets the full 30 s.
    this.loadTime = 0;
    this.lastTime = ConnectionManager.currentTimeMillisMonotonic();
  }

  /**
   * Registers a loader. High-priority ids must be above all normal ones: after normal archives 0
   * to 20, highestIndex is 20, so a high-priority archive 15 throws. Until the master index
   * arrives, the loader waits in archiveRequests and the master request is queued; enqueue drops
   * the duplicates from later calls.
   */
  public final void submit(ArchiveLoader loader, int archiveId) {
    if (loader.highPriority) {
      if (archiveId <= this.highestIndex)
        throw new RuntimeException("Failed to update archive index: index is out of bounds.");
      if (archiveId < this.lowestIndex) {
        this.lowestIndex = archiveId;
      }
    } else {
      if (archiveId >= this.lowestIndex)
        throw new RuntimeException("Failed to update archive index: index is out of bounds.");
      if (archiveId > this.highestIndex) {
        this.highestIndex = archiveId;
      }
    }

    if (this.masterBuffer != null) {
      this.resolveIndex(loader, archiveId);
    } else {
      this.enqueue(null, 255, 255, 0, (byte) 0, true);
      this.archiveRequests[archiveId] = loader;
    }
  }

  private void resolveIndex(ArchiveLoader loader, int archive) {
    // Each entry is 8 bytes (CRC then version) after the 5-byte compression and length prefix, so
    // archive 2 starts at byte 21. An archive past the end resets a high-priority loader to empty
    // and throws for a normal one.
    this.masterBuffer.position = (archive << 3) + 5;
    if (this.masterBuffer.position >= this.masterBuffer.data.length) {
      if (loader.highPriority) {
        loader.reset();
      } else {
        throw new RuntimeException("Index out of bounds");
      }
    } else {
      int crc_ = this.masterBuffer.readInt();
      int version = this.masterBuffer.readInt();
      loader.requestIndex(crc_, version);
    }
  }

  /**
   * Adds the key to the set matching the loader's identity among the Archives constants, so a
   * repeated request is counted once.
   */
  private void countRequestType(ArchiveLoader loader, int archive, int group) {
    String key = archive + ":" + group;
    if (loader == Archives.ANIMATIONS) animationKeys.add(key);
    else if (loader == Archives.SKELETONS) skeletonKeys.add(key);
    else if (loader == Archives.CONFIGS) configKeys.add(key);
    else if (loader == Archives.INTERFACES) interfaceKeys.add(key);
    else if (loader == Archives.SOUND_EFFECTS) soundEffectKeys.add(key);
    else if (loader == Archives.MAPS) mapKeys.add(key);
    else if (loader == Archives.MUSIC_TRACKS) musicTrackKeys.add(key);
    else if (loader == Archives.MODELS) modelKeys.add(key);
    else if (loader == Archives.SPRITES) spriteKeys.add(key);
    else if (loader == Archives.TEXTURES) textureKeys.add(key);
    else if (loader == Archives.BINARY) binaryKeys.add(key);
    else if (loader == Archives.MUSIC_JINGLES) musicJingleKeys.add(key);
    else if (loader == Archives.CLIENT_SCRIPTS) clientScriptKeys.add(key);
    else if (loader == Archives.FONTS) fontKeys.add(key);
    else if (loader == Archives.MUSIC_SAMPLES) musicSampleKeys.add(key);
    else if (loader == Archives.MUSIC_PATCHES) musicPatchKeys.add(key);
    else if (loader == Archives.ARCHIVE_17) archive17Keys.add(key);
    else if (loader == Archives.WORLDMAP_GEOGRAPHY) worldmapGeographyKeys.add(key);
    else if (loader == Archives.WORLDMAP) worldmapKeys.add(key);
    else if (loader == Archives.WORLDMAP_GROUND) worldmapGroundKeys.add(key);
    else if (loader == Archives.DB_TABLE_INDEX) dbTableIndexKeys.add(key);
  }

  public final void printStats() {
    System.out.println("Animations: " + animationKeys.size());
    System.out.println("Skeletons: " + skeletonKeys.size());
    System.out.println("Configs: " + configKeys.size());
    System.out.println("Interfaces: " + interfaceKeys.size());
    System.out.println("Sound Effects: " + soundEffectKeys.size());
    System.out.println("Maps: " + mapKeys.size());
    System.out.println("Music Tracks: " + musicTrackKeys.size());
    System.out.println("Models: " + modelKeys.size());
    System.out.println("Sprites: " + spriteKeys.size());
    System.out.println("Textures: " + textureKeys.size());
    System.out.println("Binary: " + binaryKeys.size());
    System.out.println("Music Jingles: " + musicJingleKeys.size());
    System.out.println("Client Script: " + clientScriptKeys.size());
    System.out.println("Fonts: " + fontKeys.size());
    System.out.println("Music Samples: " + musicSampleKeys.size());
    System.out.println("Music Patches: " + musicPatchKeys.size());
    System.out.println("Archive 17: " + archive17Keys.size());
    System.out.println("Worldmap Geography: " + worldmapGeographyKeys.size());
    System.out.println("Worldmap: " + worldmapKeys.size());
    System.out.println("Worldmap Ground: " + worldmapGroundKeys.size());
    System.out.println("DB Table Index: " + dbTableIndexKeys.size());
  }

  /**
   * Key example: archive 7, group 300 gives 7 << 16 + 300 = 459052. A request already waiting or
   * in flight as priority is left alone. A normal request still waiting is moved to the priority
   * queue when priority is asked, keeping its first CRC and type. Otherwise a new request is made,
   * except that a non-priority call is dropped while a normal response for the key is in flight.
   */
  public final void enqueue(ArchiveLoader loader, int archiveId, int groupId, int crc, byte type, boolean priority) {
    countRequestType(loader, archiveId, groupId);
    long key = (archiveId << 16) + groupId;
    PendingRequest request;
    if ((request = (PendingRequest) this.priorityWriteQueue.get(key)) == null && (request = (PendingRequest) this.priorityResponseQueue.get(key)) == null) {
      if ((request = (PendingRequest) this.pendingWriteQueue.get(key)) != null) {
        if (priority) {
          // The request leaves both normal structures before joining the priority queue, and the
          // counters move with it.
          request.unlink();
          request.removeFromList();
          this.priorityWriteQueue.put(request, key);
          this.pendingWrites--;
          this.pendingPriorityWrites++;
        }
      } else if ((priority || (request = (PendingRequest) this.responseQueue.get(key)) == null)) {
        request = new PendingRequest();
        request.archive = loader;
        request.crc = crc;
        request.type = type;
        if (priority) {
          this.priorityWriteQueue.put(request, key);
          this.pendingPriorityWrites++;
        } else {
          this.writeQueue.add(request);
          this.pendingWriteQueue.put(request, key);
          this.pendingWrites++;
        }
      }
    }
  }

  /**
   * Progress of the response being received, from 1 to 100: position * 99 / filled length + 1. For
   * example, 505 of 1005 bytes gives 49 + 1 = 50; any other key gives 0.
   */
  public final int getGroupProgress(int index, int group) {
    return this.currentRequest != null && this.currentRequest.key == (index << 16) + group ? this.indexBuffer.position * 99 / (this.indexBuffer.data.length - this.currentRequest.type) + 1 : 0;
  }

  public final void close() {
    if (this.stream != null) {
      this.stream.close();
    }
  }
}
