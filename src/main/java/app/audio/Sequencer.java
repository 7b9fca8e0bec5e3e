package app.audio;

import app.io.Packet;

/**
 * Walks the tracks of a Standard MIDI File event by event. Each track keeps its own read position
 * and the tick of its next event; a caller picks the track due first, reads its event, and then
 * reads the delta to the track's following event:
 *
 * <pre>
 * beginTrack(t); event = readEvent(t); advanceTrack(t); scheduleTrack(t);
 * </pre>
 *
 * Times are kept in ticks and, through the tempo events read so far, as microseconds-per-quarter
 * times ticks (trackTime), a unit that needs no division.
 */
public final class Sequencer
{
	/** Microseconds per quarter note until the first tempo event. */
	private static final int DEFAULT_TEMPO = 500000;

	private Packet data;
	/** Ticks per quarter note, from the file header. */
	int division;
	/** Where each track's events start; one entry per track. */
	int[] tracks;
	/** Where each track's events end. */
	private int[] trackEnds;
	/** Each track's saved read position; -1 once the track has ended. */
	private int[] positions;
	/** The tick of each track's next event. */
	int[] nextTick;
	/** Each track's running status: the last channel status byte, reused by events without one. */
	private int[] runningStatus;
	/** The track beginTrack last chose. */
	private int track;
	/** Microseconds per quarter note. */
	private int tempo;
	/** The tick of the last tempo change, and its trackTime. */
	private int tempoTick;
	private long tempoTime;

	public Sequencer() {
	}

	public Sequencer(byte[] file) {
		load(file);
	}

	/**
	 * Reads the header and finds the tracks. Chunks other than tracks are skipped.
	 */
	public final void load(byte[] file) {
		data = new Packet(file);
		// This skips the 4-byte chunk tag; it is not checked.
		data.position = 4;
		int headerLength = data.readInt();
		int start = data.position;
		// The format field is read and ignored; every track is played in the same way.
		data.readUnsignedShort();
		int trackCount = data.readUnsignedShort();
		division = data.readUnsignedShort();
		// A header longer than 6 bytes is skipped past.
		data.position = start + headerLength;

		tracks = new int[trackCount];
		trackEnds = new int[trackCount];
		int found = 0;
		// A chunk header needs 8 bytes; a file shorter than that stops the search.
		while (found < trackCount && data.position + 8 <= file.length) {
			int type = data.readInt();
			int length = data.readInt();
			if (type == 0x4d54726b) { // "MTrk"
				tracks[found] = data.position;
				// A track whose stated length runs past the file ends at the file's last byte.
				trackEnds[found] = Math.min(data.position + length, file.length);
				found++;
			}
			data.position += length;
		}
		if (found < trackCount) {
			// A file cut short plays the tracks it has.
			tracks = java.util.Arrays.copyOf(tracks, found);
			trackEnds = java.util.Arrays.copyOf(trackEnds, found);
		}

		positions = new int[tracks.length];
		nextTick = new int[tracks.length];
		runningStatus = new int[tracks.length];
		rewindTracks();
		tempoTime = 0L;
	}

	/** Every track back at its first delta, at tick 0, with the default tempo. */
	private void rewindTracks() {
		for (int i = 0; i < tracks.length; i++) {
			positions[i] = tracks[i];
			nextTick[i] = 0;
			runningStatus[i] = 0;
		}
		tempo = DEFAULT_TEMPO;
		tempoTick = 0;
	}

	/** Unloads the song: isPlaying is false until the next load. */
	public final void reset() {
		// Tempo and time are kept, but load resets them.
		data = null;
		tracks = null;
		trackEnds = null;
		positions = null;
		nextTick = null;
		runningStatus = null;
	}

	public final boolean isPlaying() {
		return data != null;
	}

	/** Continues reading track t where it was left. */
	public final void beginTrack(int t) {
		track = t;
		// For an ended track this sets the position to -1, so readEvent returns 1 and advanceTrack
		// adds nothing.
		data.position = positions[t];
	}

	/** Saves the read position of track t. */
	public final void scheduleTrack(int t) {
		positions[t] = data.position;
	}

	/** Reads the delta time before the track's next event and adds it to its next tick. */
	public final void advanceTrack(int t) {
		if (data.position >= 0 && data.position < trackEnds[t]) {
			nextTick[t] += data.readVarInt();
		}
	}

	/** Marks the track beginTrack chose as ended; scheduleTrack then keeps that. */
	public final void endTrack() {
		// The following scheduleTrack stores this -1. Only load or seek revives the track.
		data.position = -1;
	}

	public final boolean allEnded() {
		for (int i = 0; i < tracks.length; i++) {
			if (positions[i] >= 0) {
				return false;
			}
		}
		return true;
	}

	/** The unended track whose next event comes first; the lowest such index on a tie. */
	public final int earliestTrack() {
		int earliest = -1;
		for (int i = 0; i < tracks.length; i++) {
			if (positions[i] >= 0 && (earliest < 0 || nextTick[i] < nextTick[earliest])) {
				earliest = i;
			}
		}
		// This returns 0 when every track has ended, so check allEnded first.
		return earliest < 0 ? 0 : earliest;
	}

	/**
	 * Reads the event at the read position of track t, which is due at nextTick[t]. A channel
	 * event comes back as status | data1 << 8 | data2 << 16. The end of the track (its meta event
	 * or its last byte) gives 1, and other meta and system-exclusive events give 0; a tempo event
	 * changes the tempo from its tick on.
	 */
	public final int readEvent(int t) {
		if (data.position < 0 || data.position >= trackEnds[t]) {
			return 1;
		}
		int status = data.data[data.position] & 0xff;
		if (status < 0x80) {
			// Running status: the data bytes follow at once.
			status = runningStatus[t];
			// A data byte with no earlier status cannot be read, so the track is treated as ended.
			if (status == 0) {
				return 1;
			}
		} else {
			data.position++;
		}

		if (status == 0xff) {
			int type = data.readUnsignedByte();
			int length = data.readVarInt();
			int end = data.position + length;
			if (type == 0x2f) {
				data.position = end;
				return 1;
			}
			if (type == 0x51 && length >= 3) {
				int tick = nextTick[t];
				// The time of the change is computed with the old tempo before it is replaced.
				// Example: at the default tempo with a change at tick 96, tempoTime is 96 * 500000
				// = 48,000,000, which is 0.5 s when the division is 96.
				tempoTime = trackTime(tick);
				tempoTick = tick;
				tempo = data.readUnsignedByte() << 16 | data.readUnsignedByte() << 8
						| data.readUnsignedByte();
			}
			// This jumps to the event's stated end, however many bytes were read.
			data.position = end;
			return 0;
		}
		if (status == 0xf0 || status == 0xf7) {
			int length = data.readVarInt();
			data.position += length;
			return 0;
		}

		runningStatus[t] = status;
		int event = status | data.readUnsignedByte() << 8;
		int command = status & 0xf0;
		// Program change (0xC0) and channel pressure (0xD0) carry one data byte; the other channel
		// events carry two.
		if (command != 0xc0 && command != 0xd0) {
			event |= data.readUnsignedByte() << 16;
		}
		return event;
	}

	/**
	 * The time of the given tick, in microseconds-per-quarter times ticks, from the tempo changes
	 * read so far. Dividing by the division and 10^6 gives seconds.
	 */
	public final long trackTime(int tick) {
		// This holds only for ticks at or after the last tempo change, since earlier ticks would
		// be timed at the current tempo.
		return tempoTime + (long) (tick - tempoTick) * tempo;
	}

	/**
	 * Starts every track again from its beginning, with time going on from the given trackTime:
	 * ticks count from 0 again, and tick 0 now falls at that time.
	 */
	public final void seek(long time) {
		// This resets the tempo to the default and the tempo tick to 0, so times after the seek
		// ignore earlier tempo changes until they are read again.
		rewindTracks();
		tempoTime = time;
		for (int i = 0; i < tracks.length; i++) {
			beginTrack(i);
			// This reads each track's first delta, so nextTick is ready for earliestTrack.
			advanceTrack(i);
			scheduleTrack(i);
		}
	}
}
