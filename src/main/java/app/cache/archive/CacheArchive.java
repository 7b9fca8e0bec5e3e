package app.cache.archive;

import app.cache.NumberFormatter;
import app.util.codec.BzipDecoder;
import app.util.codec.ByteArrayUtil;
import app.util.codec.StreamDecoder;
import app.cache.lru.IntIndexTable;
import app.cache.network.ByteSource;
import app.cache.network.DirectBuffer;
import app.io.Packet;
import data.index.ConfigType;

import java.util.Arrays;

/**
 * An archive.
 */
public abstract class CacheArchive {

	/**
	 * The amount of groups in this index.
	 */
	private int groupCount;

	/**
	 * The ids of the groups in this index.
	 */
	int[] groupIds;

	/**
	 * The CRCs of the groups in this index.
	 */
	int[] crcs;

	/**
	 * The versions of the groups in this index.
	 */
	int[] versions;

	/**
	 * The amount of files in each group of this index.
	 */
	int[] fileCounts;

	/**
	 * The ids of the files in each group of this index.
	 */
	int[][] fileIds;

	/**
	 * The name hashes of each group, if the index has names.
	 */
	private int[] nameHashes;

	/**
	 * A name hash table for the groups in here, if the index has names.
	 */
	private IntIndexTable nameHashIndex;

	/**
	 * The name hashes of each file in each group, if the index has names.
	 */
	private int[][] fileNameHashes;

	/**
	 * The name hash tables for each group, if the index has names.
	 */
	private IntIndexTable[] fileNameIndexes;

	/**
	 * The raw decompressed data for each group.
	 */
	Object[] groupData;

	/**
	 * The data for each file in each group.
	 */
	Object[][] fileData;

	/**
	 * Indicates if we should discard the raw decompressed data of groups after
	 * they are read and their data is read into their respective files.
	 */
	private boolean discardPacked;

	/**
	 * Indicates if we should discard each file's data after it is unpacked out
	 * of group.
	 */
	private boolean discardFiles;

	/**
	 * Constructs a new {@code CacheArchive} {@code Object}.
	 *
	 * @param discardPacked
	 *        {@code true} if we should discard the raw decompressed data of
	 *        groups after they are read and their data is read into their
	 *        respective files.
	 * @param discardFiles
	 *        {@code true} if we should discard each file's data after it is
	 *        unpacked out of group.
	 */
	CacheArchive(boolean discardPacked, boolean discardFiles) {
		this.discardPacked = discardPacked;
		this.discardFiles = discardFiles;
	}

	/**
	 * Unload a group from the cache.
	 */
	void unloadGroup(int group) {

	}

	/**
	 * Load a group from the cache.
	 */
	void loadGroup(int group) {

	}

	/**
	 * Get the current progress for a group while loading.
	 *
	 * @return A number between {@code 0} and {@code 100} which indicates the
	 *         percentage of completion for the loading of the group.
	 */
	int getProgress(int group) {
		// Only reports whether the raw group is held, so the result is always 0 or 100 and never
		// anything in between.
		if (groupData[group] != null) {
			return 100;
		}
		return 0;
	}

	// Basic information

	/**
	 * Reads an archive index from the specified raw data.
	 *
	 * @param data
	 *            The data in the buffer of the archive index.
	 */
	final void readIndex(byte[] data) {
		ByteArrayUtil.process(data, 0, data.length);

		// Decompress main container
		Packet buffer = new Packet(decompress(data));
		// Only formats 5, 6 and 7 are accepted; any other leading byte aborts the read.
		int format = buffer.readUnsignedByte();
		if (format < 5 || format > 7) {
			throw new RuntimeException("");
		}

		if (format >= 6) {
			// Formats 6 and 7 carry one extra int here that is read and discarded.
			buffer.readInt();
		}

		// A non-zero flag means the index carries name hashes for groups and files, which the name
		// lookups below depend on.
		int hash = buffer.readUnsignedByte();
		if (format >= 7) {
			// Format 7 reads counts and ids as smarts; older formats use unsigned shorts
			// throughout.
			groupCount = buffer.readSmart();
		} else {
			groupCount = buffer.readUnsignedShort();
		}

		groupIds = new int[groupCount];
		int readIndex = 0;
		int maxValue = -1;
		if (format >= 7) {
			for (int group = 0; group < groupCount; group++) {
				// Group ids are stored as deltas from the previous id, so deltas 0, 1, 3 give ids
				// 0, 1, 4.
				groupIds[group] = readIndex += buffer.readSmart();
				if (groupIds[group] > maxValue) {
					maxValue = groupIds[group];
				}
			}
		} else {
			for (int group = 0; group < groupCount; group++) {
				groupIds[group] = readIndex += buffer.readUnsignedShort();
				if (groupIds[group] > maxValue) {
					maxValue = groupIds[group];
				}
			}
		}

		// All per-group arrays are indexed by group id, not by position, and sized to the highest
		// id plus one. Ids 0, 1, 4 give length 5 with slots 2 and 3 left empty. With no groups the
		// arrays have length 0.
		crcs = new int[maxValue + 1];
		versions = new int[maxValue + 1];
		fileCounts = new int[maxValue + 1];
		fileIds = new int[maxValue + 1][];
		groupData = new Object[maxValue + 1];
		fileData = new Object[maxValue + 1][];

		// The sections are read strictly in this order: group name hashes, CRCs, versions, file
		// counts, file ids, file name hashes. Moving any block misaligns everything after it.
		if (hash != 0) {
			nameHashes = new int[maxValue + 1];
			for (int i = 0; i < groupCount; i++) {
				nameHashes[groupIds[i]] = buffer.readInt();
			}
			nameHashIndex = new IntIndexTable(nameHashes);

		}

		for (int i = 0; i < groupCount; i++) {
			crcs[groupIds[i]] = buffer.readInt();
		}

		for (int i = 0; i < groupCount; i++) {
			versions[groupIds[i]] = buffer.readInt();
		}

		for (int i = 0; i < groupCount; i++) {
			fileCounts[groupIds[i]] = buffer.readUnsignedShort();
		}

		if (format >= 7) {
			for (int i = 0; i < groupCount; i++) {
				int group = groupIds[i];

				int fileCount = fileCounts[group];
				int readFile = 0;
				int maxFile = -1;

				fileIds[group] = new int[fileCount];

				for (int file = 0; file < fileCount; file++) {
					// File ids use the same delta scheme. The group's data array is sized to the
					// highest file id plus one, so it can have more slots than the group has
					// files.
					int id = fileIds[group][file] = readFile += buffer.readSmart();
					if (id > maxFile) {
						maxFile = id;
					}
				}

				this.fileData[group] = new Object[maxFile + 1];
			}
		} else {
			for (int i = 0; i < groupCount; i++) {
				int group = groupIds[i];

				int fileCount = fileCounts[group];
				int readFile = 0;
				int maxFile = -1;

				fileIds[group] = new int[fileCount];

				for (int file = 0; file < fileCount; file++) {
					int id = fileIds[group][file] = readFile += buffer.readUnsignedShort();
					if (id > maxFile) {
						maxFile = id;
					}
				}

				this.fileData[group] = new Object[maxFile + 1];
			}
		}

		if (hash != 0) {
			fileNameHashes = new int[maxValue + 1][];
			fileNameIndexes = new IntIndexTable[maxValue + 1];

			// Read the name hashes for the files in groups
			for (int i = 0; i < groupCount; i++) {
				int id = groupIds[i];
				int fileCount = fileCounts[id];
				// Sized like fileData so each hash sits at its file id, with gaps left as zero.
				fileNameHashes[id] = new int[fileData[id].length];

				for (int fileCounter = 0; fileCounter < fileCount; fileCounter++) {
					fileNameHashes[id][fileIds[id][fileCounter]] = buffer.readInt();
				}

				fileNameIndexes[id] = new IntIndexTable(fileNameHashes[id]);
			}
		}
	}

	// Special system methods

	/**
	 * Gets a file within a group of an archive by reference.
	 *
	 * @param configType
	 *            The config type whose id is the group id.
	 * @param fileId
	 *            The file id.
	 * @return The data of the file.
	 */
	public final byte[] getFileByRef(ConfigType configType, int fileId) {
		return getFileData(configType.getId(), fileId, null);
	}

	/**
	 * Gets a file within a group of an archive.
	 *
	 * @param groupId
	 *            The group id.
	 * @param fileId
	 *            The file id.
	 * @return The data of the file.
	 */
	public final byte[] getFile(int groupId, int fileId) {
		return getFileData(groupId, fileId, null);
	}

	/**
	 * Gets a file within a group of an archive.
	 *
	 * @param groupId
	 *            The group id.
	 * @param fileId
	 *            The file id.
	 * @param keys
	 *            The ISAAC cipher keys, optional.
	 * @return The data of the file.
	 */
	private byte[] getFileData(int groupId, int fileId, int[] keys) {
		// Out-of-range or empty slots return null instead of throwing.
		if (groupId < 0 || groupId >= fileData.length || fileData[groupId] == null || fileId < 0 || fileId >= fileData[groupId].length) {
			return null;
		}

		if (fileData[groupId][fileId] == null) {
			// The group is decoded from the raw data already held. loadGroup gets one chance to
			// supply it before the call gives up with null.
			boolean didDecode = decodeGroup(groupId, keys);
			if (!didDecode) {
				loadGroup(groupId);
				didDecode = decodeGroup(groupId, keys);
				if (!didDecode) {
					return null;
				}
			}
		}

		byte[] data = unwrapData(fileData[groupId][fileId], false);

		// With discardFiles the slot is cleared after each read, so the next call decodes the
		// whole group again. That needs the raw group to still be present.
		if (discardFiles) {
			fileData[groupId][fileId] = null;
		}

		return data;
	}

	/**
	 * Checks if a file is ready to be used or not.
	 *
	 * @param groupId
	 *            The group id.
	 * @param fileId
	 *            The file id.
	 * @return {@code true} if the file is ready to be used, {@code false} if
	 *         not.
	 */
	public synchronized final boolean isFileReadyAt(int groupId, int fileId) {
		if (groupId < 0 || groupId >= fileData.length || fileData[groupId] == null || fileId < 0 || fileId >= fileData[groupId].length) {
			return false;
		}

		if (fileData[groupId][fileId] != null) {
			return true;
		}

		// Holding the raw group counts as ready because the file can be decoded from it on demand.
		if (groupData[groupId] != null) {
			return true;
		}

		loadGroup(groupId);

		if (groupData[groupId] != null) {
			return true;
		}

		return false;
	}

	/**
	 * Checks if a file is ready to be used or not.
	 *
	 * @param fileId
	 *            The file id.
	 * @return {@code true} if the file is ready to be used, {@code false} if
	 *         not.
	 */
	public final boolean isFileReady(int fileId) {
		// With one group, fileId names a file in group 0. Otherwise fileId is taken as a group id,
		// whose group must have exactly one slot. fileId must be a valid group index here, and any
		// other case throws.
		if (fileData.length == 1) {
			return isFileReadyAt(0, fileId);
		}
		if (fileData[fileId].length == 1) {
			return isFileReadyAt(fileId, 0);
		}
		throw new RuntimeException();
	}

	/**
	 * Checks if a group is ready to be used or not.
	 *
	 * @param groupId
	 *            The group id.
	 * @return {@code true} if the group is ready to be used, {@code false} if
	 *         not.
	 */
	public final boolean isGroupReady(int groupId) {
		if (groupData[groupId] != null) {
			return true;
		}

		loadGroup(groupId);

		if (groupData[groupId] != null) {
			return true;
		}

		return false;
	}

	/**
	 * Loads all groups from the cache.
	 *
	 * @return {@code true} if all groups were successfully loaded.
	 */
	public final boolean loadAll() {
		boolean isOk = true;
		for (int group : groupIds) {
			if (groupData[group] == null) {
				loadGroup(group);
				if (groupData[group] == null) {
					isOk = false;
				}
			}
		}
		return isOk;
	}

	/**
	 * Gets a single file within a group of an archive.
	 *
	 * @param fileId
	 *            The file id.
	 * @return The data of the file.
	 */
	public final byte[] getSingleFile(int fileId) {
		// Same single-file rule as isFileReady.
		if (fileData.length == 1) {
			return getFile(0, fileId);
		}
		if (fileData[fileId].length == 1) {
			return getFile(fileId, 0);
		}
		throw new RuntimeException("Unable to take File: " + fileId);
	}

	/**
	 * Gets a file in a group in an archive if ready, this will invoke a group
	 * load and return null if it's not.
	 *
	 * @param groupId
	 *            The group id.
	 * @param fileId
	 *            The file id.
	 * @return The file's data.
	 */
	public final byte[] getFileAt(int groupId, int fileId) {
		if (groupId < 0 || groupId >= fileData.length || fileData[groupId] == null || fileId < 0 || fileId >= fileData[groupId].length) {
			return null;
		}

		if (fileData[groupId][fileId] == null) {
			// Unlike getFileData, this passes no keys and never clears the slot, even with
			// discardFiles.
			boolean didDecode = decodeGroup(groupId, null);

			if (!didDecode) {
				loadGroup(groupId);
				didDecode = decodeGroup(groupId, null);
				if (!didDecode) {
					return null;
				}
			}
		}

		byte[] data = unwrapData(fileData[groupId][fileId], false);

		return data;
	}

	/**
	 * Gets a single file in a group in an archive if ready, and ensures the
	 * file is unpacked from the group.
	 *
	 * @param fileId
	 *            The file id.
	 * @return The file's data.
	 */
	public final byte[] getSingleFileAt(int fileId) {
		if (fileData.length == 1) {
			return getFileAt(0, fileId);
		}
		if (fileData[fileId].length == 1) {
			return getFileAt(fileId, 0);
		}
		throw new RuntimeException("Unable to take File: " + fileId);
	}

	/**
	 * Gets the ids of the files within a specified group.
	 *
	 * @param groupId
	 *            The group id.
	 * @return The file ids.
	 */
	public final int[] getFileIds(int groupId) {
		// Only the range is checked; a gap in the ids returns null.
		if (groupId < 0 || groupId >= fileIds.length) {
			return null;
		}
		return fileIds[groupId];
	}

	/**
	 * Gets the amount of files inside a group.
	 *
	 * @param groupId
	 *            The group id.
	 * @return The amount of files inside the group.
	 */
	public final int getFileCount(int groupId) {
		// Counts slots, which is the highest file id plus one, not the number of files; ids 0 and
		// 5 give 6.
		return fileData[groupId].length;
	}

	/**
	 * Gets the amount of groups inside the archive.
	 *
	 * @return The amount of groups inside the archive.
	 */
	public final int getGroupCount() {
		// Likewise counts group slots, which is the highest group id plus one.
		return fileData.length;
	}

	/**
	 * Clears all group cache data from the archive.
	 */
	public final void clearGroups() {
		Arrays.fill(groupData, null);
	}

	/**
	 * Clears all file cache data from the archive.
	 */
	public final void clearFileCache() {
		for (Object[] objects : fileData) {
			if (objects != null) {
				Arrays.fill(objects, null);
			}
		}
	}

	/**
	 * Decodes a group.
	 *
	 * @param groupId
	 *            The group id.
	 * @return {@code true} if the group was decoded successfully, {@code false}
	 *         if not.
	 */
	private boolean decodeGroup(int groupId, int[] keys) {
		if (groupData[groupId] == null) {
			return false;
		}

		int fileCount = fileCounts[groupId];

		int[] fileIndices = fileIds[groupId];

		Object[] files = fileData[groupId];

		// Decoding is skipped only when every listed file is already held. One missing file forces
		// the whole group to be decoded and every slot rewritten.
		int fileExistingCount = 1;
		for (int file = 0; file < fileCount; file++) {
			if (files[fileIndices[file]] == null) {
				fileExistingCount = 0;
				break;
			}
		}

		if (fileExistingCount == 0) {
			byte[] data = null;

			if (keys == null || keys[0] == 0 && keys[1] == 0 && keys[2] == 0 && keys[3] == 0) {
				data = unwrapData(groupData[groupId], false);
			} else {
				// With keys, a copy is deciphered from offset 5, past the compression byte and
				// length int. The held raw group stays unchanged, and the header stays readable
				// for decompress.
				data = unwrapData(groupData[groupId], true);
				Packet buffer = new Packet(data);
				buffer.decipher(keys, 5, buffer.data.length);
			}

			data = decompress(data);

			// Once dropped, a later decode of this group needs loadGroup to supply it again.
			if (this.discardPacked) {
				groupData[groupId] = null;
			}

			// A single-file group has no size table; the whole payload is that file.
			if (fileCount > 1) {
				if (data.length < 1) {
					throw new IllegalArgumentException("Invalid group data");
				}

				// The last byte gives the chunk count. It is preceded by a table of chunks times
				// fileCount 4-byte sizes. For 100 bytes, 2 chunks and 3 files, the table starts at
				// 100 - 1 - 24 = 75, so file bytes occupy 0 to 74.
				int chunks = data[data.length - 1] & 0xff;

				int baseIndex = data.length - 1 - chunks * fileCount * 4;
				if (baseIndex < 0) {
					throw new IllegalArgumentException("Invalid group data");
				}
				Packet idx = new Packet(data);
				int[] fileSizes = new int[fileCount];
				idx.position = baseIndex;

				long total = 0L;
				for (int chunk = 0; chunk < chunks; chunk++) {
					int size = 0;
					for (int file = 0; file < fileCount; file++) {
						// Within a chunk, each size is a delta from the previous file's size,
						// restarting at 0 for every chunk; deltas 10, 5, -3 give sizes 10, 15, 12.
						int delta = idx.readInt();
						size += delta;
						// Each size must be non-negative and fit in the bytes before the table
						// that earlier sizes have not claimed. The running total is a long so the
						// sum cannot wrap.
						if (size < 0 || size > baseIndex - total) {
							throw new IllegalArgumentException("Invalid group data");
						}
						total += size;
						fileSizes[file] += size;
					}
				}

				// The first pass totals each file. Arrays are then allocated, and fileSizes is
				// reset to serve as write offsets for the second pass.
				byte[][] fileData = new byte[fileCount][];
				for (int file = 0; file < fileCount; file++) {
					fileData[file] = new byte[fileSizes[file]];
					fileSizes[file] = 0;
				}

				idx.position = baseIndex;

				int offset = 0;
				for (int chunk = 0; chunk < chunks; chunk++) {
					int size = 0;
					for (int file = 0; file < fileCount; file++) {
						int delta = idx.readInt();
						size += delta;
						System.arraycopy(data, offset, fileData[file], fileSizes[file], size);
						fileSizes[file] += size;
						offset += size;
					}
				}

				// Results are stored at their file id. Larger payloads are wrapped in a
				// DirectBuffer only without discardFiles; with it, every file stays a plain array.
				for (int idx2 = 0; idx2 < fileCount; idx2++) {
					if (!this.discardFiles) {
						int fileId = fileIndices[idx2];
						byte[] den = fileData[idx2];
						Object dat;
						if (den == null) {
							dat = null;
						} else if (den.length > 136) {
							/* Larger files are kept in a direct buffer. */
							DirectBuffer directBuffer = new DirectBuffer();
							directBuffer.setBytes(den);
							dat = directBuffer;
						} else {
							dat = den;
						}
						files[fileId] = dat;
					} else {
						files[fileIndices[idx2]] = fileData[idx2];
					}
				}
			} else if (!this.discardFiles) {
				int fileId = fileIndices[0];
				if (data.length > 136) {
					/* Larger files are kept in a direct buffer. */
					DirectBuffer directBuffer = new DirectBuffer();
					directBuffer.setBytes(data);
					files[fileId] = directBuffer;
				} else {
					files[fileId] = data;
				}
			} else {
				files[fileIndices[0]] = data;
			}
		}

		return true;
	}

	// Name hash utility

	/**
	 * Gets the group id by the hash.
	 *
	 * @param name
	 *            The name.
	 * @return The group id.
	 */
	public final int getGroupId(final String name) {
		String str = name.toLowerCase();
		// Names are lowercased before hashing, so lookups ignore case. All name lookups need an
		// index read with the name flag set, since the hash tables are otherwise null.
		return nameHashIndex.indexOf(NumberFormatter.hash(str));
	}

	/**
	 * Gets the file id by the hash.
	 *
	 * @param group
	 *            The group.
	 * @param name
	 *            The name.
	 * @return The file id.
	 */
	public final int getFileIdByName(final int group, String name) {
		String str = name.toLowerCase();
		return fileNameIndexes[group].indexOf(NumberFormatter.hash(str));
	}

	/**
	 * Determines if the archive has the file.
	 *
	 * @param groupName
	 *            The group name.
	 * @param fileName
	 *            The file name.
	 * @return {@code true} if the archive has the file.
	 */
	public final boolean hasFile(final String groupName, final String fileName) {
		String g = groupName.toLowerCase();
		String f = fileName.toLowerCase();
		int groupId = nameHashIndex.indexOf(NumberFormatter.hash(g));
		// A negative id from the hash table is treated as not found.
		if (groupId < 0) {
			return false;
		}
		final int fileId = fileNameIndexes[groupId].indexOf(NumberFormatter.hash(f));
		return fileId >= 0;
	}

	/**
	 * Gets a file within a group of an archive by name.
	 *
	 * @param groupName
	 *            The group name.
	 * @param fileName
	 *            The file name.
	 * @return The data of the file.
	 */
	public final byte[] getFileByName(final String groupName, final String fileName) {
		String g = groupName.toLowerCase();
		String f = fileName.toLowerCase();
		int groupId = nameHashIndex.indexOf(NumberFormatter.hash(g));
		if (groupId < 0) {
			return null;
		}
		int fileId = fileNameIndexes[groupId].indexOf(NumberFormatter.hash(f));
		return getFile(groupId, fileId);
	}

	/**
	 * Checks if a file is ready, specified by names.
	 *
	 * @param groupName
	 *            The group name.
	 * @param fileName
	 *            The file name.
	 * @return {@code true} if the file is ready, {@code false} if not.
	 */
	public final boolean isFileReadyByName(final String groupName, final String fileName) {
		String g = groupName.toLowerCase();
		String f = fileName.toLowerCase();
		int groupId = nameHashIndex.indexOf(NumberFormatter.hash(g));
		if (groupId < 0) {
			return false;
		}
		int fileId = fileNameIndexes[groupId].indexOf(NumberFormatter.hash(f));
		return isFileReadyAt(groupId, fileId);
	}

	/**
	 * Checks if the group is ready, specified by a name.
	 *
	 * @param groupName
	 *            The group name.
	 * @return {@code true} if the group is ready, {@code false} if not.
	 */
	public final boolean isGroupReadyByName(final String groupName) {
		String g = groupName.toLowerCase();
		int groupId = nameHashIndex.indexOf(NumberFormatter.hash(g));
		if (groupId < 0) {
			return false;
		}
		return isGroupReady(groupId);
	}

	/**
	 * Unloads a group by name.
	 *
	 * @param groupName
	 *            The group name.
	 */
	public final void unloadGroupByName(final String groupName) {
		String g = groupName.toLowerCase();
		int groupId = nameHashIndex.indexOf(NumberFormatter.hash(g));
		if (groupId >= 0) {
			unloadGroup(groupId);
		}
	}

	/**
	 * Gets a loading progress for a group specified by name.
	 *
	 * @param groupName
	 *            The group name.
	 * @return A number between {@code 0} and {@code 100} which indicates the
	 *         percentage of completion for the loading of the group.
	 */
	public final int getProgressByName(final String groupName) {
		String g = groupName.toLowerCase();
		int groupId = nameHashIndex.indexOf(NumberFormatter.hash(g));
		if (groupId < 0) {
			return 0;
		}
		return getProgress(groupId);
	}

	/**
	 * copy applies only to plain arrays. A ByteSource is converted with toBytes, and any other
	 * stored type throws.
	 */
	private static byte[] unwrapData(Object obj, boolean copy) {
		if (obj == null) {
			return null;
		} else if (obj instanceof byte[]) {
			byte[] b = (byte[]) obj;
			if (copy) {
				byte[] dat = new byte[b.length];
				System.arraycopy(b, 0, dat, 0, dat.length);
				return dat;
			} else {
				return b;
			}
		} else if (obj instanceof ByteSource) {
			ByteSource byteSource = (ByteSource) obj;
			return byteSource.toBytes();
		} else {
			throw new IllegalArgumentException();
		}
	}

	// Compression Methods

	/**
	 * Decompresses a file.
	 *
	 * @param src
	 *            The file's data.
	 * @return The decompressed file.
	 */
	public static byte[] decompress(byte[] src) {
		Packet buf = new Packet(src);

		// The header is one compression byte and a 4-byte length. Type 0 stores the bytes as they
		// are; any other type adds a 4-byte uncompressed size.
		int compression = buf.readUnsignedByte();
		int length = buf.readInt();
		// Negative sizes are rejected before any array is allocated from them.
		if (length < 0)
			throw new IllegalArgumentException("Invalid compressed data");

		if (compression == 0) {
			byte[] data = new byte[length];
			buf.readBytes(data, 0, length);
			return data;
		} else {
			int uncompressedSize = buf.readInt();
			if (uncompressedSize < 0)
				throw new IllegalArgumentException("Invalid compressed data");

			byte[] uncompressed = new byte[uncompressedSize];
			if (compression == 1) {
				BzipDecoder.decompress(uncompressed, uncompressed.length, src, length, 9);
			} else {
				// Any non-zero type other than 1 goes to StreamDecoder, which continues from the
				// current buffer position.
				StreamDecoder.instance.decompress(buf, uncompressed);
			}
			return uncompressed;
		}
	}

}
