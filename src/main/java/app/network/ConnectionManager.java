package app.network;

import app.Client;
import app.Config;
import app.async.TaskNode;
import app.cache.ArchiveKey;
import app.cache.archive.ArchiveLoader;
import app.cache.archive.SectorFile;
import data.index.RegistryEntry;
import app.cache.network.ByteStream;
import net.io.SocketConnection;
import app.io.Packet;
import app.render.ImageFactory;
import app.storage.DataPaths;
import app.window.ClientWindow;
import settings.SettingsIO;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.lang3.StringUtils;

/**
 * JS5 connection handling, monotonic clock helpers and packed key utilities.
 */
@Deprecated
public class ConnectionManager {
	/**
	 * The music, sound effect and area sound volumes start at -1, which the getters return until
	 * a setter runs.
	 */
	private int musicVolume = -1;

	private int effectVolume = -1;

	private int areaVolume = -1;

	/**
	 * Sixteen shared ImageFactory slots, all null until assigned elsewhere.
	 */
	public static ImageFactory primaryChannel;
	public static ImageFactory secondaryChannel;
	public static ImageFactory tertiaryChannel;
	public static ImageFactory quaternaryChannel;
	public static ImageFactory quinaryChannel;
	public static ImageFactory senaryChannel;
	public static ImageFactory septenaryChannel;
	public static ImageFactory octonaryChannel;
	public static ImageFactory nonaryChannel;
	public static ImageFactory denaryChannel;
	public static ImageFactory undenaryChannel;
	public static ImageFactory duodenaryChannel;
	public static ImageFactory tredenaryChannel;
	public static ImageFactory quattuordenaryChannel;
	public static ImageFactory quindenaryChannel;
	public static ImageFactory sexdenaryChannel;
	/**
	 * Pair used by currentTimeMillisMonotonic: the offset added so far, and the last raw reading.
	 */
	private static long lastSyncMillis;
	private static long clockOffsetMillis;
	// Accumulated from each queued registry entry.
	private static int pendingBytes;
	// JS5 handshake retry counters and in-flight connection state.
	private static int failCount;
	/**
	 * Handshake step for pollConnection: 0 connect, 1 wait for socket, 2 send handshake, 3 await
	 * status byte, 4 hand off.
	 */
	private static int stage;
	/**
	 * Polls left to skip before the next attempt; 3000 is the backoff after repeated failures.
	 */
	private static int waitTicks;
	private static TaskNode activeRequest;
	private static ByteStream activeSocket;
	/**
	 * When the handshake was sent, for the 30-second reply timeout of stage 3.
	 */
	private static long handshakeSentMillis;
	/**
	 * Separate offset and last-reading pair, used only by currentTimeMillisStable.
	 */
	private static long lastNanoSync;
	private static long lastNanoTime;

	/**
	 * Check if offline mode is disabled
	 * 
	 * @return true if client should attempt to connect to server
	 */
	public static boolean shouldConnect() {
		return !Config.offline;
	}

	/**
	 * Get the music volume
	 * 
	 * @return current music volume (-1 until set)
	 */
	public int getMusicVolume() {
		return this.musicVolume;
	}

	/**
	 * Set the music volume and persist to settings
	 * 
	 * @param value new music volume
	 */
	public void setMusicVolume(int value) {
		this.musicVolume = value;
		// Every setter persists settings, so each call costs a settings write.
		SettingsIO.saveSettings();
	}

	/**
	 * Get the sound effect volume
	 * 
	 * @return sound effect volume (-1 until set)
	 */
	public int getEffectVolume() {
		return this.effectVolume;
	}

	/**
	 * Set the sound effect volume and persist to settings
	 * 
	 * @param value sound effect volume
	 */
	public void setEffectVolume(int value) {
		this.effectVolume = value;
		SettingsIO.saveSettings();
	}

	/**
	 * Get the area sound volume
	 * 
	 * @return area sound volume (-1 until set)
	 */
	public int getAreaVolume() {
		return this.areaVolume;
	}

	/**
	 * Set the area sound volume and persist to settings
	 * 
	 * @param value area sound volume
	 */
	public void setAreaVolume(int value) {
		this.areaVolume = value;
		SettingsIO.saveSettings();
	}

	/**
	 * Get current time in milliseconds with monotonic clock correction
	 * 
	 * @return current time in milliseconds
	 */
	public static synchronized long currentTimeMillisMonotonic() {
		long milliTime = System.currentTimeMillis();
		// Preserve a monotonic timeline even if wall-clock time jumps backwards.
		if (ConnectionManager.clockOffsetMillis > milliTime) {
			// A backwards jump is added to the offset, so the result never drops below the
			// previous one. Example: last reading 1000, now 900, offset grows by 100 and 1000 is
			// returned again.
			ConnectionManager.lastSyncMillis += ConnectionManager.clockOffsetMillis - milliTime;
		}
		ConnectionManager.clockOffsetMillis = milliTime;
		return ConnectionManager.lastSyncMillis + milliTime;
	}

	/**
	 * Sleep for specified number of milliseconds
	 * 
	 * @param milliseconds time to sleep (values of 0 or less are a no-op)
	 */
	public static void sleepQuietly(long milliseconds) {
		if (milliseconds <= 0L) {
			return;
		}
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException interruptedexception) {
			interruptedexception.printStackTrace();
			return;
		}
	}

	/**
	 * Reset connection state
	 */
	public static void resetConnectionState() {
		ConnectionManager.stage = 0;
		ConnectionManager.waitTicks = 0;
		ConnectionManager.activeRequest = null;
		ConnectionManager.activeSocket = null;
	}

	/**
	 * Create a new archive request. The {@code crc} flag is not used; {@code true}
	 * is always passed in its place.
	 * 
	 * @param js5Request JS5 request descriptor
	 * @return new archive request
	 */
	public static ArchiveLoader createRequest(ArchiveKey js5Request, boolean discardPacked, boolean discardFiles,
			boolean crc, boolean highPriority) {
		SectorFile dataStore = null;
		if (DataPaths.dataFile != null) {
			// Without a data file no SectorFile is built and the loader receives null. The id also
			// indexes DataPaths.indexFiles, so it must be within that array.
			dataStore = new SectorFile(js5Request.getArchiveId(), DataPaths.dataFile, DataPaths.indexFiles[js5Request.getArchiveId()], 1000000);
		}
		// The crc argument is ignored and true is passed instead.
		return new ArchiveLoader(dataStore, DataPaths.cacheDir, js5Request, discardPacked, discardFiles, true, highPriority);
	}

	/**
	 * Queue a request
	 * 
	 * @param archiveRequest archive request
	 * @param desc description (unused)
	 */
	public static void queueRequest(ArchiveLoader archiveRequest, String desc) {
		RegistryEntry registryEntry = new RegistryEntry(archiveRequest);
		RegistryEntry.registry.add(registryEntry);
		// Adds the new entry's id, not a byte count, to pendingBytes.
		ConnectionManager.pendingBytes += registryEntry.id;
	}

	/**
	 * Poll JS5 connection state and handle the connect/handshake lifecycle.
	 */
	public static void pollConnection() {
		// Too many CRC errors: report and pause.
		if (Client.js5Client.checksumErrors >= 4) {
			Client.reporter.report("js5crc");
			sleepQuietly(1000);
			return;
		}
		// Too many I/O errors: report at low levels, otherwise back off and retry.
		if (Client.js5Client.ioErrors >= 4) {
			if (Client.reporter.level <= 5) {
				Client.reporter.report("js5io");
				sleepQuietly(1000);
				return;
			}
			// Above level 5 the client waits 3000 polls and sets the count to 3, so one more I/O
			// error trips this branch again.
			ConnectionManager.waitTicks = 3000;
			Client.js5Client.ioErrors = 3;
		}
		// Decrements on every call and skips while the old value was positive, so waitTicks = 3
		// skips three polls.
		if (--ConnectionManager.waitTicks + 1 > 0) {
			return;
		}
		try {
			if (ConnectionManager.stage == 0) {
				// 50000 is passed to the connector with the host; the request completes
				// asynchronously and is checked in stage 1.
				ConnectionManager.activeRequest = ClientWindow.connector.openSocket(Config.js5Host, 50000);
				ConnectionManager.stage++;
			}
			if (ConnectionManager.stage == 1) {
				// State 2 counts as a failed connect and state 1 as ready; any other state waits
				// for the next poll.
				if (ConnectionManager.activeRequest.state == 2) {
					handleConnectError(-1);
					return;
				}
				if (ConnectionManager.activeRequest.state == 1) {
					ConnectionManager.stage++;
				}
			}
			// The handshake is opcode 15 followed by a 4-byte value.
			if (ConnectionManager.stage == 2) {
				ConnectionManager.activeSocket = new SocketConnection((Socket) ConnectionManager.activeRequest.result, 40000, 5000);
				// Five bytes: one opcode byte then a 4-byte int; the write length must match.
				Packet handshake = new Packet(5);
				handshake.writeByte(15);
				handshake.writeInt(221);
				ConnectionManager.activeSocket.write(handshake.data, 0, 5);
				ConnectionManager.stage++;
				// Stamps the send time so stage 3 can time out 30 seconds later.
				ConnectionManager.handshakeSentMillis = ConnectionManager.currentTimeMillisMonotonic();
			}
			if (ConnectionManager.stage == 3) {
				if (ConnectionManager.activeSocket.available() > 0) {
					int status;
					// Any nonzero reply byte is passed to handleConnectError as the server status.
					if ((status = ConnectionManager.activeSocket.readByte()) != 0) {
						handleConnectError(status);
						return;
					}
					ConnectionManager.stage++;
				} else if (ConnectionManager.currentTimeMillisMonotonic() - ConnectionManager.handshakeSentMillis > 30000L) {
					handleConnectError(-2);
					return;
				}
			}
			if (ConnectionManager.stage == 4) {
				// Hands the open socket to js5Client; this class then drops its references and
				// resets failCount only on success.
				Client.js5Client.connect(ConnectionManager.activeSocket, Client.reporter.level > 20);
				ConnectionManager.activeRequest = null;
				ConnectionManager.activeSocket = null;
				ConnectionManager.stage = 0;
				ConnectionManager.failCount = 0;
				return;
			}
			return;
		} catch (IOException ex) {
			// Any JS5 socket failure falls back to the same reconnect/backoff path.
			handleConnectError(-3);
			return;
		}
	}

	/**
	 * Handle JS5 connection error and manage retry/backoff.
	 * 
	 * @param status Status code (-1 = connect failed, -2 = timeout, -3 = IOException,
	 *               6 = outdated client, otherwise the server's reply)
	 */
	private static void handleConnectError(int status) {
		// Every error closes and drops the socket and request and restarts at stage 0 on the next
		// attempt.
		if (ConnectionManager.activeSocket != null) {
			ConnectionManager.activeSocket.close();
		} else if (ConnectionManager.activeRequest != null && ConnectionManager.activeRequest.result instanceof Socket) {
			try {
				((Socket) ConnectionManager.activeRequest.result).close();
			} catch (IOException ignored) {
			}
		}
		ConnectionManager.activeRequest = null;
		ConnectionManager.activeSocket = null;
		ConnectionManager.stage = 0;
		ConnectionManager.failCount++;
		// Status 7 or 9 after at least 2 failures.
		if (ConnectionManager.failCount >= 2 && (status == 7 || status == 9)) {
			if (Client.reporter.level <= 5) {
				Client.reporter.report("js5connect_full");
				sleepQuietly(1000);
				return;
			}
			ConnectionManager.waitTicks = 3000;
			return;
		}
		// Status 6 needs two failures, then shows the message and reports, whatever the level.
		if (ConnectionManager.failCount >= 2 && status == 6) {
			Client.reporter.showMessage(30, "Client out of date please restart", false);
			Client.reporter.report("js5connect_outofdate");
			sleepQuietly(1000);
			return;
		}
		// After 4 failures of any kind, report the JS5 connection error or back off.
		if (ConnectionManager.failCount >= 4) {
			if (Client.reporter.level <= 5) {
				Client.reporter.report("js5connect");
				sleepQuietly(1000);
				return;
			}
			ConnectionManager.waitTicks = 3000;
		}
	}

	/**
	 * Get current time in milliseconds with monotonic clock correction. If the
	 * system clock jumps backwards, compensates by adding the delta.
	 * 
	 * @return current time in milliseconds (monotonically increasing)
	 */
	public static synchronized long currentTimeMillisStable() {
		// Same correction as currentTimeMillisMonotonic but on its own state, so both timelines
		// may differ.
		long milliTime = System.currentTimeMillis();
		if (milliTime < ConnectionManager.lastNanoTime) {
			ConnectionManager.lastNanoSync += ConnectionManager.lastNanoTime - milliTime;
		}
		ConnectionManager.lastNanoTime = milliTime;
		return ConnectionManager.lastNanoSync + milliTime;
	}

	/**
	 * Returns true if the 2-bit field at bits 14-15 of the packed key equals 2.
	 *
	 * @param packed the packed key to check
	 * @return true if bits 14-15 equal 2, false otherwise
	 */
	public static boolean isPriorityFlag(long packed) {
		int priority = extractPriority(packed);
		return priority == 2;
	}

	/**
	 * Extracts the 2-bit field at bits 14-15 of the given packed key.
	 *
	 * @param packed the packed key to extract from
	 * @return a value from 0 to 3
	 */
	public static int extractPriority(long packed) {
		// Bits 14 and 15 hold the 2-bit field; packKey stores callbackId here.
		int high = (int) (packed >>> 14 & 0x3L);
		return high;
	}

	/**
	 * Extract the id stored from bit 17 upwards.
	 */
	public static int extractPayloadId(long packed) {
		// Unsigned shift; packKey stores 32 bits here, so casting back to int restores the
		// original id.
		int archiveId = (int) (packed >>> 17);
		return archiveId;
	}

	/**
	 * Pack the given values and flag into a single 64-bit key.
	 *
	 * @param archiveCrc      low 7 bits stored at bits 0–6
	 * @param payloadType     low 7 bits stored at bits 7–13
	 * @param callbackId      low 2 bits stored at bits 14–15
	 * @param crcMode         if true, sets bit 16
	 * @param packedArchiveId stored unsigned from bit 17 upwards
	 *
	 * @return the packed key
	 */
	public static long packKey(int archiveCrc, int payloadType, int callbackId, boolean crcMode, int packedArchiveId) {
		long packed = 0L;
		packed |= (long) (archiveCrc & 0x7f);
		packed |= (long) (payloadType & 0x7f) << 7;
		packed |= (long) (callbackId & 0x3) << 14;
		// Masking to unsigned stops a negative id from filling the high bits with sign bits.
		// Example: id 1 gives 1 << 17 = 131072.
		packed |= (packedArchiveId & 0xffffffffL) << 17;
		if (crcMode) {
			// 65536 is bit 16, the crcMode flag read by extractFlagBit.
			packed |= 65536L;
		}
		return packed;
	}

	/**
	 * Checks the flag bit of a packed key.
	 *
	 * @param packed the packed key
	 * @return true if the key is non-zero and bit 16 is clear; false otherwise
	 */
	public static boolean extractFlagBit(long packed) {
		// A zero key is always false, even though its bit 16 is clear.
		boolean result = 0L != packed;
		if (result) {
			result = (int) (packed >>> 16 & 0x1L) == 0;
		}
		return result;
	}

	/**
	 * Check if method is non-idempotent
	 * 
	 * @param method HTTP method string
	 * @return true for any method other than GET and HEAD
	 */
	public static boolean isNonIdempotentMethod(String method) {
		// Treat everything except cacheable reads as unsafe to retry blindly.
		return !(method.equals("GET") | method.equals("HEAD"));
	}

	/**
	 * Convert text to title case by capitalizing the first letter of each word.
	 * Words are separated by whitespace or specified delimiters.
	 * 
	 * @param text       the text to convert
	 * @param delimiters optional array of characters that separate words. If null,
	 *                   whitespace is used as default delimiter.
	 * @return the text with each word's first letter in title case
	 */
	public static String toTitleCase(String text, char... delimiters) {
		// Null or empty text comes back unchanged.
		if (StringUtils.isEmpty(text)) {
			return text;
		}

		char[] chars = text.toCharArray();

		// Flag to track when to capitalize the next character
		boolean capitalizeNext = true;

		for (int index = 0; index < chars.length; index++) {
			char currentChar = chars[index];

			// Determine if current character is a delimiter
			// If delimiters are specified, check against them
			// Otherwise, use whitespace as the default delimiter
			boolean isDelimiter;
			// An empty, non-null delimiters array matches nothing, so only the first character is
			// capitalized.
			if (delimiters != null) {
				isDelimiter = false;
				for (char delimiter : delimiters) {
					if (currentChar == delimiter) {
						isDelimiter = true;
						break;
					}
				}
			} else {
				// Default: whitespace characters (space, tab, newline, etc.)
				isDelimiter = Character.isWhitespace(currentChar);
			}

			if (isDelimiter) {
				// Delimiters reset the state, triggering capitalization on next character
				capitalizeNext = true;
			} else if (capitalizeNext) {
				// Apply title case to the first character of a word
				chars[index] = Character.toTitleCase(currentChar);
				capitalizeNext = false;
			}
		}

		return new String(chars);
	}
}
