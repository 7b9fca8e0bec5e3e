package app.cache.archive;

import app.storage.disk.DataFile;

import java.io.EOFException;
import java.io.IOException;

/**
 * An archive sector.
 */
public final class SectorFile {

	/**
	 * A buffer to store temporary data in.
	 */
	private static final byte[] buffer = new byte[520];

	/**
	 * The archive id.
	 */
	private int archiveId;

	/**
	 * The dat file.
	 */
	private DataFile dataFile;

	/**
	 * The idx file.
	 */
	private DataFile indexFile;

	/**
	 * The maximum length.
	 */
	private int maxLength;

	/**
	 * Constructs a new {@code SectorFile} {@code Object}.
	 *
	 * @param archiveId
	 *            The archive id.
	 * @param dataFile
	 *            The dat file.
	 * @param indexFile
	 *            The idx file.
	 * @param maxLength
	 *            The maximum length.
	 */
	public SectorFile(int archiveId, DataFile dataFile, DataFile indexFile, int maxLength) {
		// The dat file is split into 520-byte sectors. The idx file holds one 6-byte entry per
		// group: a 3-byte length, then a 3-byte first sector. The static buffer is shared by all
		// instances for both sector headers and idx entries.
		this.archiveId = archiveId;
		this.dataFile = dataFile;
		this.indexFile = indexFile;
		this.maxLength = maxLength;
	}

	/**
	 * Reads a group with the specified {@code groupId} from the sector.
	 *
	 * @param groupId
	 *            The ID of the group.
	 * @return The data of the group, or {@code null} in the case of an error.
	 */
	public final byte[] readGroup(int groupId) {
		synchronized (this.dataFile) {
			try {
				/* Read the entry in the idx file. */
				if (this.indexFile.length() < groupId * 6L + 6L) {
					return null;
				}

				// The entry for a group sits at groupId * 6, and long arithmetic keeps large ids
				// from overflowing.
				this.indexFile.seek(groupId * 6L);
				this.indexFile.read(buffer, 0, 6);

				int length = SectorFile.readMedium(0);
				int currentSector = SectorFile.readMedium(3);

				/* See if we read a valid entry. */
				if (length < 0 || length > maxLength) {
					return null;
				}

				in: {
					// Sector 0 never holds data, and a start past the last whole sector is
					// rejected.
					if (currentSector <= 0 || currentSector > this.dataFile.length() / 520L) {
						break in;
					}

					/* Read the group. */
					byte[] data = new byte[length];
					int read = 0, chunk = 0;
					while (read < length) {
						// A next sector of 0 ends the chain. Meeting it before length bytes are
						// read means the chain is short, so the read yields null.
						if (currentSector == 0) {
							break in;
						}

						this.dataFile.seek(currentSector * 520L);

						int size = length - read;
						int sectorHeader;

						int nextGroupId;

						int chunkId;
						int nextSector;
						int nextArchiveId;
						// Group ids above 65535 need a 4-byte id, making the header 10 bytes and
						// leaving 510 data bytes. Smaller ids use an 8-byte header and 512 data
						// bytes. A 1000-byte group with a small id spans two sectors: 512 bytes,
						// then 488.
						if (groupId > 65535) {
							if (size > 510) size = 510;
							sectorHeader = 10;
							this.dataFile.read(SectorFile.buffer, 0, size + sectorHeader);

							nextGroupId = SectorFile.readInt(0);
							chunkId = SectorFile.readUnsignedShort(4);
							nextSector = SectorFile.readMedium(6);
							nextArchiveId = SectorFile.readUnsignedByte(9);
						} else {
							if (size > 512) size = 512;
							sectorHeader = 8;
							this.dataFile.read(SectorFile.buffer, 0, size + sectorHeader);

							nextGroupId = SectorFile.readUnsignedShort(0);
							chunkId = SectorFile.readUnsignedShort(2);
							nextSector = SectorFile.readMedium(4);
							nextArchiveId = SectorFile.readUnsignedByte(7);
						}

						/* See if it is the correct sector. */
						if (nextGroupId != groupId || chunkId != chunk || nextArchiveId != this.archiveId) {
							// Each sector must repeat the group id, the expected chunk number and
							// this archive id. A mismatch means the chain points at a sector that
							// is not part of this group.
							break in;
						}

						/* See if we read a valid next sector. */
						if (nextSector < 0 || nextSector > this.dataFile.length() / 520L) {
							break in;
						}

						/* Copy the data. */
						for (int i = sectorHeader; i < size + sectorHeader; i++) {
							data[read++] = SectorFile.buffer[i];
						}

						/* Continue to the next sector/chunk. */
						currentSector = nextSector;
						chunk++;
					}

					/* Return the data. */
					return data;
				}

				// Reached through break in whenever the chain is inconsistent; an IOException also
				// gives null.
				return null;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Writes a group with the specified {@code groupId} to the sector.
	 *
	 * @param groupId
	 *            The ID of the group.
	 * @param data
	 *            The data to write.
	 * @param length
	 *            The length of the data to write.
	 * @return {@code true} if the data was written; otherwise {@code false}.
	 */
	public final boolean writeGroup(int groupId, byte[] data, int length) {
		synchronized (this.dataFile) {
			// The existing chain is first overwritten in place. If the entry or the chain is
			// unusable, the whole group is written again from the end of the file.
			boolean ret = this.writeGroupData(groupId, data, length, true);
			if (!ret) {
				ret = this.writeGroupData(groupId, data, length, false);
			}

			return ret;
		}
	}

	/**
	 * Writes a group with the specified {@code groupId} to the sector.
	 *
	 * @param groupId
	 *            The ID of the group.
	 * @param data
	 *            The data to write.
	 * @param length
	 *            The length of the data to write.
	 * @param replace
	 *            {@code true} to overwrite the existing sectors of the group.
	 * @return {@code true} if the data was written; otherwise {@code false}.
	 */
	private boolean writeGroupData(int groupId, byte[] data, int length, boolean replace) {
		synchronized (this.dataFile) {
			try {
				int newSectorId;
				if (replace) {
					/* Read the entry in the idx file. */
					if (this.indexFile.length() < groupId * 6L + 6L) {
						return false;
					}

					this.indexFile.seek(groupId * 6L);
					this.indexFile.read(buffer, 0, 6);

					/* See if we read a valid entry. */
					newSectorId = SectorFile.readMedium(3);
					if (newSectorId <= 0 || newSectorId > this.dataFile.length() / 520L) {
						return false;
					}
				} else {
					/* Append at the end of the dat file. */
					newSectorId = (int) ((this.dataFile.length() + (520L - 1L)) / 520L);
					// Rounds up to a whole sector: a 1041-byte file gives (1041 + 519) / 520 = 3.
					// An empty file gives 0, which is bumped to 1 since sector 0 is never used.
					if (newSectorId == 0) {
						newSectorId = 1;
					}
				}

				/* Update the entry in the idx file. */
				SectorFile.putMedium(0, length);
				// The idx entry is written before any sector, so the new length and start sector
				// are in place even if writing the chain then fails.
				SectorFile.putMedium(3, newSectorId);

				this.indexFile.seek(groupId * 6L);
				this.indexFile.write(SectorFile.buffer, 0, 6);

				/* Write the group. */
				int read = 0, chunk = 0;
				while (read < length) {
					// This stays 0 unless an existing sector names a successor. A 0 written into a
					// header ends the chain.
					int nextSector = 0;
					if (replace) {
						this.dataFile.seek(newSectorId * 520L);

						/* See if there is any sector data to overwrite. */
						int nextGroupId;
						int chunkId;
						int nextArchiveId;
						try {
							if (groupId > 65535) {
								this.dataFile.read(SectorFile.buffer, 0, 10);
								nextGroupId = SectorFile.readInt(0);
								chunkId = SectorFile.readUnsignedShort(4);
								nextSector = SectorFile.readMedium(6);
								nextArchiveId = SectorFile.readUnsignedByte(9);
							} else {
								this.dataFile.read(SectorFile.buffer, 0, 8);
								nextGroupId = SectorFile.readUnsignedShort(0);
								chunkId = SectorFile.readUnsignedShort(2);
								nextSector = SectorFile.readMedium(4);
								nextArchiveId = SectorFile.readUnsignedByte(7);
							}

							/* See if it is the correct sector. */
							if (nextGroupId != groupId || chunkId != chunk || nextArchiveId != this.archiveId) {
								return false;
							}

							/* See if we read a valid next sector. */
							if (nextSector < 0 || nextSector > this.dataFile.length() / 520L) {
								return false;
							}
						} catch (EOFException eofex) {
							// The old chain reaches the end of the file, so this sector and the
							// rest are appended: nextSector stays 0.
							nextSector = 0;
						}
					}

					/* See if we need a new sector. */
					if (nextSector == 0) {
						// Past the end of the old chain, all further sectors are appended rather
						// than read.
						replace = false;

						/* Append at the end of the dat file. */
						nextSector = (int) ((this.dataFile.length() + 520L - 1L) / 520L);
						if (nextSector == 0) {
							nextSector++;
						}

						/* Make sure the next sector is not the current one. */
						if (nextSector == newSectorId) {
							// The sector being written may not yet extend the file, so the append
							// position can equal it.
							nextSector++;
						}
					}

					/* See if we need to write more than one sector. */
					if (length - read <= (groupId > 65535 ? 510 : 512)) {
						/* Don't need another sector. */
						nextSector = 0;
					}

					// Header fields are big-endian: group id, 2-byte chunk, 3-byte next sector,
					// 1-byte archive id. When the remaining bytes fit in this sector, the next
					// sector has already been set to 0.
					if (groupId > 65535) {
						/* Write the sector header. */
						SectorFile.buffer[0] = (byte) (groupId >> 24);
						SectorFile.buffer[1] = (byte) (groupId >> 16);
						SectorFile.buffer[2] = (byte) (groupId >> 8);
						SectorFile.buffer[3] = (byte) groupId;
						SectorFile.putShort(4, chunk);
						SectorFile.putMedium(6, nextSector);
						SectorFile.buffer[9] = (byte) this.archiveId;

						/* Write the sector data. */
						this.dataFile.seek(newSectorId * 520L);
						this.dataFile.write(SectorFile.buffer, 0, 10);

						int size = length - read;
						if (size > 510) size = 510;
						this.dataFile.write(data, read, size);
						read += size;
					} else {
						/* Write the sector header. */
						SectorFile.putShort(0, groupId);
						SectorFile.putShort(2, chunk);
						SectorFile.putMedium(4, nextSector);
						SectorFile.buffer[7] = (byte) this.archiveId;

						/* Write the sector data. */
						this.dataFile.seek(newSectorId * 520L);
						this.dataFile.write(SectorFile.buffer, 0, 8);

						int size = length - read;
						if (size > 512) size = 512;
						this.dataFile.write(data, read, size);
						read += size;
					}

					/* Continue to the next sector/chunk. */
					newSectorId = nextSector;
					chunk++;
				}

				return true;
			} catch (IOException ioex) {
				return false;
			}
		}
	}

	/**
	 * Puts the {@code value} to the sector data on the specified {@code index}.
	 *
	 * @param index
	 *            The index.
	 * @param value
	 *            The value.
	 */
	private static void putMedium(int index, int value) {
		// Only the low 24 bits are kept, so lengths and sector numbers must not exceed 16777215.
		SectorFile.buffer[index++] = (byte) (value >> 16);
		SectorFile.buffer[index++] = (byte) (value >> 8);
		SectorFile.buffer[index] = (byte) value;
	}

	/**
	 * Puts the {@code value} to the sector data on the specified {@code index}.
	 *
	 * @param index
	 *            The index.
	 * @param value
	 *            The value.
	 */
	private static void putShort(int index, int value) {
		SectorFile.buffer[index++] = (byte) (value >> 8);
		SectorFile.buffer[index] = (byte) value;
	}

	/**
	 * Reads an integer from the sector data that starts on the specified
	 * {@code index}.
	 *
	 * @param index
	 *            The start position.
	 * @return The value.
	 */
	private static int readInt(int index) {
		return (SectorFile.readUnsignedByte(index) << 24) | (SectorFile.readUnsignedByte(index + 1) << 16) + (SectorFile.readUnsignedByte(index + 2) << 8) + SectorFile.readUnsignedByte(index + 3);
	}

	/**
	 * Reads a medium integer from the sector data that starts on the specified
	 * {@code index}.
	 *
	 * @param index
	 *            The start position.
	 * @return The value.
	 */
	private static int readMedium(int index) {
		return (SectorFile.readUnsignedByte(index++) << 16) + (SectorFile.readUnsignedByte(index++) << 8) + SectorFile.readUnsignedByte(index);
	}

	/**
	 * Reads an unsigned short integer from the sector data that starts on the
	 * specified {@code index}.
	 *
	 * @param index
	 *            The start position.
	 * @return The value.
	 */
	private static int readUnsignedShort(int index) {
		return (SectorFile.readUnsignedByte(index++) << 8) + SectorFile.readUnsignedByte(index);
	}

	/**
	 * Reads an unsigned byte from the sector data on the specified
	 * {@code index}.
	 *
	 * @param index
	 *            The index.
	 * @return The value.
	 */
	private static int readUnsignedByte(int index) {
		// Masks to 0..255 so header fields are read unsigned.
		return SectorFile.buffer[index] & 0xFF;
	}

}
