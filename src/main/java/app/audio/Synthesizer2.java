/*
 * Plays an encoded MIDI-style song by stepping a Sequencer in step with rendered output frames and
 * turning its channel events into Voice objects that play Patch samples through a VoiceRenderer.
 * prepareSamples loads the patches and samples a song uses, and it can be called again after
 * returning false to retry what is still missing. playSong then primes the tracks, and mix or skip
 * split each block at event times, calling advanceSequencer to apply every event due at that tick.
 * Per-channel controller state lives in 16-entry arrays, and activeVoices and exclusiveVoices map
 * a channel plus a note or group to its voice. The public methods are synchronized, so control
 * calls and rendering share one lock.
 */
package app.audio;

import app.cache.archive.ArchiveLoader;
import app.cache.lru.SparseArray;

public final class Synthesizer2 extends SoundNode {
	/**
	 * Patches keyed by instrument number (bank plus program), filled by prepareSamples and read on
	 * note-on.
	 */
	private SparseArray instrumentCache;
	/**
	 * 256 is unity gain, because computeVolume multiplies by this and shifts right by 8.
	 */
	int masterVolume;
	/**
	 * Microseconds per second, used to convert song time into output frames.
	 */
	private int rateScale;
	/**
	 * Per-channel controller values, 16 entries each; most are 14-bit, with the MSB controller
	 * setting bits 7 to 13 and the LSB controller setting bits 0 to 6.
	 */
	private int[] volume;
	private int[] pan;
	private int[] expression;
	/**
	 * Program restored to each channel by resetAllControllers; that channel's bank is derived from
	 * it by clearing the low 7 bits.
	 */
	private int[] defaultProgram;
	private int[] program;
	private int[] bank;
	private int[] pitchBend;
	private int[] modulation;
	private int[] portamento;
	/**
	 * Bit 0x1 is set by controller 64 and holds releases in updateVoice, bit 0x2 by controller 65
	 * and enables note gliding, bit 0x4 by controller 81 and enables resetVoiceTimers.
	 */
	int[] controlFlags;
	/**
	 * Selected parameter number: controllers 101 and 100 add 16384 while 99 and 98 do not, so only
	 * parameter 0 selected through 101/100 gives exactly 16384 and lets data entry change
	 * pitchBendRange.
	 */
	private int[] rpnState;
	private int[] pitchBendRange;
	/**
	 * When nonzero, new voices start silent and applyVoiceVolume moves their oscillator's start
	 * position.
	 */
	int[] channelGain;
	private int[] coarseTuning;
	int[] tuningRatio;
	/**
	 * Voice still held for each channel and note; an entry is cleared when that note is released.
	 */
	private Voice[][] activeVoices;
	/**
	 * Latest voice of each exclusive group per channel; a new voice in the group releases the
	 * previous one.
	 */
	private Voice[][] exclusiveVoices;
	private Sequencer sequencer;
	private boolean looping;
	private int nextTrack;
	/**
	 * Tick of the pending event and, in nextEventSample, its time in trackTime units;
	 * renderedSamples is the song clock in those same units.
	 */
	private int nextTime;
	private long renderedSamples;
	private long nextEventSample;
	private VoiceRenderer voiceManager;

	/**
	 * defaultProgram starts all zero, so after resetAllControllers every channel is on program 0,
	 * bank 0.
	 */
	public Synthesizer2() {
		instrumentCache = new SparseArray(128);
		masterVolume = 256;
		rateScale = 1000000;
		volume = new int[16];
		pan = new int[16];
		expression = new int[16];
		defaultProgram = new int[16];
		program = new int[16];
		bank = new int[16];
		pitchBend = new int[16];
		modulation = new int[16];
		portamento = new int[16];
		controlFlags = new int[16];
		rpnState = new int[16];
		pitchBendRange = new int[16];
		channelGain = new int[16];
		coarseTuning = new int[16];
		tuningRatio = new int[16];
		activeVoices = new Voice[16][128];
		exclusiveVoices = new Voice[16][128];
		sequencer = new Sequencer();
		voiceManager = new VoiceRenderer(this);
		resetAllControllers();
	}

	public final synchronized void setMasterVolume(int volume) {
		masterVolume = volume;
	}

	public final synchronized boolean prepareSamples(SequenceEncoder songData,
			ArchiveLoader patchLoader, SampleCache sampleCache, int sampleRate) {
		// On a retry after a failed call the table is kept, so the song is not scanned again.
		if (songData.table == null) {
			// Scan the whole song once to find which notes each program plays
			songData.table = new SparseArray(16);
			int[] instruments = new int[16];
			int[] banks = new int[16];
			// During the scan, channel 9 starts on instrument 128.
			instruments[9] = 128;
			banks[9] = 128;
			// A separate Sequencer, so the playback sequencer's position is untouched.
			Sequencer sequencer = new Sequencer(songData.encoded);
			Sequencer scanner = sequencer;
			int trackCount = sequencer.tracks.length;
			// Each track is primed the same way playSong primes the playback sequencer.
			for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
				scanner.beginTrack(trackIdx);
				scanner.advanceTrack(trackIdx);
				scanner.scheduleTrack(trackIdx);
			}
			scan: while (true) {
				// Take the earliest track and handle all its events at that tick; readEvent
				// returning 1 marks the end of a track.
				int trackIdx = scanner.earliestTrack();
				int tick = scanner.nextTick[trackIdx];
				while (tick == scanner.nextTick[trackIdx]) {
					scanner.beginTrack(trackIdx);
					int event;
					if ((event = scanner.readEvent(trackIdx)) == 1) {
						scanner.endTrack();
						scanner.scheduleTrack(trackIdx);
						if (scanner.allEnded()) {
							break scan;
						}
						break;
					}
					int command;
					// Controller 0 sets bank bits 14 to 20 and controller 32 sets bits 7 to 13;
					// for example bank MSB 1 gives 16384, and program 5 then maps to instrument
					// 16389.
					if ((command = event & 0xf0) == 176) {
						int channel = event & 0xf;
						int controller = event >> 8 & 0x7f;
						int value = event >> 16 & 0x7f;
						if (controller == 0) {
							banks[channel] = (value << 14)
									+ (banks[channel] & ~0x1fc000);
						}
						if (controller == 32) {
							banks[channel] = (banks[channel] & ~0x3f80)
									+ (value << 7);
						}
					}
					if (command == 192) {
						int channel = event & 0xf;
						instruments[channel] = (event >> 8 & 0x7f)
								+ banks[channel];
					}
					// A velocity of 0 is a note-off, so only positive velocities mark a key as
					// used.
					if (command == 144) {
						int channel = event & 0xf;
						int pitch = event >> 8 & 0x7f;
						int velocity;
						if ((velocity = event >> 16 & 0x7f) > 0) {
							int instrument = instruments[channel];
							PcmChunk chunk;
							if ((chunk = ((PcmChunk) songData.table
									.get(instrument))) == null) {
								// One 128-byte mask per instrument, one byte per key.
								chunk = new PcmChunk(new byte[128]);
								songData.table.put(chunk, instrument);
							}
							chunk.data[pitch] = (byte) 1;
						}
					}
					scanner.advanceTrack(trackIdx);
					scanner.scheduleTrack(trackIdx);
				}
			}
		}
		boolean success = true;
		Patch patch = null;
		int[] sampleRateArr = { sampleRate };
		// For each instrument used, get or load its Patch; a missing patch file makes the result
		// false and skips that instrument.
		for (PcmChunk pcmChunk = (PcmChunk) songData.table
				.startIteration(); pcmChunk != null; pcmChunk = ((PcmChunk) songData.table
				.nextEntry())) {
			int instrumentId = (int) pcmChunk.key;
			patch = ((Patch) instrumentCache.get(instrumentId));
			if (patch == null) {
				Patch loaded;
				byte[] instrumentFile;
				if ((instrumentFile = patchLoader.getSingleFile(instrumentId)) == null) {
					loaded = null;
				} else {
					loaded = new Patch(instrumentFile);
				}
				patch = loaded;
				if (loaded == null) {
					success = false;
					continue;
				}
				instrumentCache.put(loaded, instrumentId);
			}
			byte[] pitchFilter = pcmChunk.data;
			int[] requestedRates = sampleRateArr;
			byte[] mask = pitchFilter;
			SampleCache cache = sampleCache;
			Patch instrument = patch;
			boolean allLoaded = true;
			// A patch's active entry per key, minus one, selects the source: an even value loads
			// via loadSample from cache.archive and an odd one via loadPatch from cache.index,
			// with the value shifted right by 2 as the index. An entry of 9 thus loads archive
			// sample 2; keys sharing the last entry reuse the sample just loaded.
			int lastRate = 0;
			Sample sample = null;
			for (int pitch = 0; pitch < 128; pitch++) {
				int rate;
				if (((mask == null) || (mask[pitch] != 0))
						&& ((rate = instrument.active[pitch]) != 0)) {
					if (rate != lastRate) {
						lastRate = rate--;
						if ((rate & 0x1) == 0) {
							int sampleIndex = rate >> 2;
							SampleCache archiveCache = cache;
							// With a single group the index picks a file in group 0; otherwise it
							// picks a group that must hold exactly one file.
							if (cache.archive.getGroupCount() == 1) {
								sample = archiveCache.loadSample(0, sampleIndex,
										requestedRates);
							} else {
								if (archiveCache.archive
										.getFileCount(sampleIndex) != 1) {
									throw new RuntimeException();
								}
								sample = archiveCache
										.loadSample(sampleIndex, 0,
												requestedRates);
							}
						} else {
							int sampleIndex = rate >> 2;
							SampleCache indexCache = cache;
							if (cache.index.getGroupCount() == 1) {
								sample = indexCache.loadPatch(0,
										sampleIndex, requestedRates);
							} else {
								if (indexCache.index
										.getFileCount(sampleIndex) != 1) {
									throw new RuntimeException();
								}
								sample = indexCache
										.loadPatch(sampleIndex, 0,
												requestedRates);
							}
						}
						if (sample == null) {
							allLoaded = false;
						}
					}
					// A loaded key gets its sample and has its active entry zeroed, so a retry
					// skips it; a failed key keeps its entry for the next call.
					if (sample != null) {
						instrument.voices[pitch] = sample;
						instrument.active[pitch] = 0;
					}
				}
			}
			if (!allLoaded) {
				success = false;
			}
		}
		// Dropping the table means the next call scans the song again.
		if (success) {
			SequenceEncoder newSongData = songData;
			songData.table = null;
		}
		return success;
	}

	/**
	 * Sets the active table of every cached patch to null.
	 */
	public final synchronized void releaseSamples() {
		for (Patch patch = (Patch) instrumentCache
				.startIteration(); patch != null; patch = (Patch) instrumentCache
				.nextEntry()) {
			Patch instrument = patch;
			patch.active = null;
		}
	}

	/**
	 * Calls unlink on every cached patch during one pass over the cache.
	 */
	public final synchronized void resetInstruments() {
		for (Patch patch = (Patch) instrumentCache
				.startIteration(); patch != null; patch = (Patch) instrumentCache
				.nextEntry()) {
			patch.unlink();
		}
	}

	@Override
	public final synchronized SoundNode first() {
		return voiceManager;
	}

	@Override
	public final synchronized SoundNode next() {
		return null;
	}

	@Override
	protected final synchronized int cost() {
		return 0;
	}

	@Override
	protected final synchronized void mix(int[] output, int offset,
			int sampleCount) {
		if (sequencer.isPlaying()) {
			// How far the song clock moves per output frame: trackTime counts ticks times
			// microseconds per quarter, and one frame is division * 10^6 / rate of those, so both
			// sides of the comparisons below are in the same units.
			int microsPerTick = (sequencer.division) * rateScale
					/ Audio.sampleRate;
			for (;;) {
				long samplesToMix = renderedSamples
						+ (long) microsPerTick * (long) sampleCount;
				// Subtracting before comparing with zero compares the two long times directly.
				if (nextEventSample - samplesToMix >= 0L) {
					renderedSamples = samplesToMix;
					break;
				}
				// Ceiling division: with division 480 at 22050 Hz, microsPerTick is 21768, and an
				// event 100000 units ahead gives 5 frames, since 4 frames reach only 87072.
				int elapsed = (int) ((nextEventSample - renderedSamples
						+ (long) microsPerTick - 1L)
						/ (long) microsPerTick);
				renderedSamples += (long) microsPerTick * (long) elapsed;
				voiceManager.mix(output, offset, elapsed);
				offset += elapsed;
				sampleCount -= elapsed;
				advanceSequencer();
				if (!sequencer.isPlaying()) {
					break;
				}
			}
		}
		// Renders what is left of the block, or all of it when nothing is playing.
		voiceManager.mix(output, offset, sampleCount);
	}

	public final synchronized void playSong(SequenceEncoder songData,
			boolean loopPlayback) {
		stop();
		sequencer.load(songData.encoded);
		looping = loopPlayback;
		renderedSamples = 0L;
		int trackCount = sequencer.tracks.length;
		for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
			sequencer.beginTrack(trackIdx);
			sequencer.advanceTrack(trackIdx);
			sequencer.scheduleTrack(trackIdx);
		}
		nextTrack = sequencer.earliestTrack();
		nextTime = sequencer.nextTick[nextTrack];
		nextEventSample = sequencer.trackTime(nextTime);
	}

	@Override
	protected final synchronized void skip(int sampleCount) {
		if (sequencer.isPlaying()) {
			int microsPerTick = (sequencer.division) * rateScale
					/ Audio.sampleRate;
			for (;;) {
				long samplesToMix = renderedSamples
						+ (long) microsPerTick * (long) sampleCount;
				if (nextEventSample - samplesToMix >= 0L) {
					renderedSamples = samplesToMix;
					break;
				}
				int elapsed = (int) (((long) microsPerTick
						+ (nextEventSample - renderedSamples) - 1L)
						/ (long) microsPerTick);
				renderedSamples += (long) microsPerTick * (long) elapsed;
				voiceManager.skip(elapsed);
				sampleCount -= elapsed;
				advanceSequencer();
				if (!sequencer.isPlaying()) {
					break;
				}
			}
		}
		voiceManager.skip(sampleCount);
	}

	/**
	 * resetAllControllers also cuts every voice through releaseChannel(-1).
	 */
	public final synchronized void stop() {
		sequencer.reset();
		resetAllControllers();
	}

	public final synchronized boolean isPlaying() {
		return sequencer.isPlaying();
	}

	public final synchronized void initDrumChannel(int channel,
			int instrument) {
		int drumChannel = 9;
		int drumProgram = 128;
		Synthesizer2 synthesizer = this;
		// Each channel's default program is restored on controller reset.
		defaultProgram[drumChannel] = drumProgram;
		synthesizer.bank[drumChannel] = drumProgram & ~0x7f;
		synthesizer.setProgram(9, 128);
	}

	/**
	 * A real program change clears the channel's exclusive-group slots so voices of the old
	 * program are not released by the new one.
	 */
	private void setProgram(int channel, int instrument) {
		if (instrument != program[channel]) {
			program[channel] = instrument;
			for (int pitch = 0; pitch < 128; pitch++) {
				exclusiveVoices[channel][pitch] = null;
			}
		}
	}

	/**
	 * Sets the oscillator start position from channelGain, in 1/256-sample units: a gain of 8192
	 * on a one-shot sample gives length times 128, halfway. For a looping sample the range covers
	 * the forward pass plus the loop span; a position past the end is reflected back and the
	 * oscillator is reversed.
	 */
	final void applyVoiceVolume(Voice voice, boolean paused) {
		int volume = voice.sample.data.length;
		int gain;
		if (paused && voice.sample.looping) {
			int loopEnd = volume + volume - voice.sample.loopStart;
			gain = (int) ((long) channelGain[voice.channel]
					* (long) loopEnd >> 6);
			int clip = volume << 8;
			if (gain >= clip) {
				gain = clip + clip - 1 - gain;
				voice.oscillator.reverseDirection();
			}
		} else {
			gain = (int) ((long) volume * (long) channelGain[voice.channel] >> 6);
		}
		voice.oscillator.setPosition(gain);
	}

	/**
	 * releaseTime below zero means held and zero starts the release; with flag 0x2 a note is
	 * released only if another held voice exists on its channel.
	 */
	private void releaseVoice(int channel, int pitch) {
		Voice voice;
		if ((voice = activeVoices[channel][pitch]) != null) {
			activeVoices[channel][pitch] = null;
			if ((controlFlags[channel] & 0x2) != 0) {
				for (Voice v = (Voice) voiceManager.voices
						.startForward(); v != null; v = ((Voice) voiceManager.voices
						.nextForward())) {
					if (v.channel == voice.channel && (v.releaseTime < 0) && (voice != v)) {
						voice.releaseTime = 0;
						break;
					}
				}
			} else {
				voice.releaseTime = 0;
			}
		}
	}

	/**
	 * A negative channel means all channels; each voice fades over 10 ms, sampleRate/100 frames,
	 * and a fade still running is handed to mixBuffer before the voice is cleared and detached.
	 */
	private void releaseChannel(int channel) {
		for (Voice voice = (Voice) voiceManager.voices
				.startForward(); voice != null; voice = ((Voice) voiceManager.voices
				.nextForward())) {
			if (channel < 0 || voice.channel == channel) {
				if (voice.oscillator != null) {
					voice.oscillator.rampToSilence(Audio.sampleRate / 100);
					if (voice.oscillator.isRamping()) {
						voiceManager.mixBuffer.add(voice.oscillator);
					}
					voice.clear();
				}
				if (voice.releaseTime < 0) {
					activeVoices[voice.channel][voice.note] = null;
				}
				voice.detach();
			}
		}
	}

	/**
	 * A negative channel resets all 16; updateSustain and resetVoiceTimers run before controlFlags
	 * is cleared so voices held by those flags are handled first.
	 */
	private void resetChannel(int channel) {
		if (channel >= 0) {
			// 12800 is 100 in the MSB, 8192 is centre, and rpnState 32767 selects no parameter.
			volume[channel] = 12800;
			pan[channel] = 8192;
			expression[channel] = 16383;
			pitchBend[channel] = 8192;
			modulation[channel] = 0;
			portamento[channel] = 8192;
			updateSustain(channel);
			resetVoiceTimers(channel);
			controlFlags[channel] = 0;
			rpnState[channel] = 32767;
			pitchBendRange[channel] = 256;
			channelGain[channel] = 0;
			setTuning(channel, 8192);
		} else {
			for (int i = 0; i < 16; i++) {
				resetChannel(i);
			}
		}
	}

	private void resetAllControllers() {
		releaseChannel(-1);
		resetChannel(-1);
		for (int i = 0; i < 16; i++) {
			// Programs and banks return to the per-channel defaults kept in defaultProgram.
			program[i] = defaultProgram[i];
		}
		for (int i = 0; i < 16; i++) {
			bank[i] = defaultProgram[i] & ~0x7f;
		}
	}

	/**
	 * With flag 0x2 set, releases voices on the channel that are still held but no longer mapped
	 * in activeVoices.
	 */
	private void updateSustain(int channel) {
		if ((controlFlags[channel] & 0x2) != 0) {
			for (Voice v = (Voice) voiceManager.voices
					.startForward(); v != null; v = ((Voice) voiceManager.voices
					.nextForward())) {
				if (v.channel == channel
						&& activeVoices[channel][v.note] == null
						&& (v.releaseTime < 0)) {
					v.releaseTime = 0;
				}
			}
		}
	}

	/**
	 * With flag 0x4 set, zeroes the fraction of every voice on the channel.
	 */
	private void resetVoiceTimers(int channel) {
		if ((controlFlags[channel] & 0x4) != 0) {
			for (Voice voice = (Voice) voiceManager.voices
					.startForward(); voice != null; voice = ((Voice) voiceManager.voices
					.nextForward())) {
				if (voice.channel == channel) {
					voice.fraction = 0;
				}
			}
		}
	}

	/**
	 * The event packs the status byte in bits 0 to 7 and the two data bytes in bits 8 to 14 and 16
	 * to 22; statuses 160 and 208 are ignored, and a low byte of 255 resets all controllers.
	 */
	private void processMidiEvent(int event) {
        int command;
		if ((command = event & 0xf0) == 128) {
			releaseVoice(event & 0xf, event >> 8 & 0x7f);
		} else if (command == 144) {
			int channel = event & 0xf;
			int pitch = event >> 8 & 0x7f;
			int velocity;
			if ((velocity = event >> 16 & 0x7f) > 0) {
				Synthesizer2 synth = this;
				releaseVoice(channel, pitch);
				if ((controlFlags[channel] & 0x2) != 0) {
					// Glide a held voice on this channel to the new note
					for (Voice voice = (Voice) voiceManager.voices
							.startForward(); voice != null; voice = (Voice) voiceManager.voices
							.nextForward()) {
						if (voice.channel == channel && voice.releaseTime < 0) {
							activeVoices[channel][voice.note] = null;
							activeVoices[channel][pitch] = voice;
							// The base pitch jumps to the new note while glideOffset keeps the
							// sounding pitch unchanged at glideFactor 4096. From note 60 to 62,
							// basePitch rises by 512 and glideOffset becomes -512, and updateVoice
							// then shrinks the factor to slide up.
							int newIncrement = (voice.glideOffset * voice.glideFactor
									>> 12)
									+ voice.basePitch;
							voice.basePitch += pitch - voice.note << 8;
							voice.glideOffset = newIncrement - voice.basePitch;
							voice.glideFactor = 4096;
							voice.note = pitch;

							return;
						}
					}
				}
				Patch patch;
				Sample sample;
				// A key without a sample, or with an empty one (an effect with no voices), is
				// silent.
				if ((((patch = (Patch) synth.instrumentCache
						.get(synth.program[channel])) == null)
						|| ((sample = patch.voices[pitch]) == null) || sample.data.length == 0)) {
					return;
				}
				Voice voice;
				(voice = new Voice()).channel = channel;
				voice.patch = patch;
				voice.sample = sample;
				voice.envelope = patch.envelopes[pitch];
				voice.exclusiveGroup = patch.offsets[pitch];
				voice.note = pitch;
				// Velocity squared times patch volume and polyphony, rounded by adding 1024 before
				// the shift by 11.
				voice.amplitude = (velocity * velocity * patch.volumes[pitch]
						* patch.polyphony + 1024 >> 11);
				voice.pan = (patch.cutoffs[pitch] & 0xff);
				// Pitch is in 1/256 semitones; the sign bit of the patch's pitch entry marks a
				// looping key, so only the low 15 bits are tuning.
				voice.basePitch = (pitch << 8)
						- (patch.pitches[pitch] & 0x7fff);
				voice.decayTime = 0;
				voice.attackTime = 0;
				voice.attackIndex = 0;
				voice.releaseTime = -1;
				voice.releaseIndex = 0;
				if (synth.channelGain[channel] == 0) {
					voice.oscillator = SampleVoice.createAt(sample,
							synth.computePitch(voice),
							synth.computeVolume(voice),
							synth.computePan(voice));
				} else {
					voice.oscillator = SampleVoice.createAt(sample,
							synth.computePitch(voice), 0,
							synth.computePan(voice));
					synth.applyVoiceVolume(voice,
							patch.pitches[pitch] < 0);
				}
				if (patch.pitches[pitch] < 0) {
					voice.oscillator.setLoopCount(-1);
				}
				if (voice.exclusiveGroup >= 0) {
					Voice previous;
					if (((previous = synth.exclusiveVoices[channel][voice.exclusiveGroup]) != null)
							&& (previous.releaseTime < 0)) {
						synth.activeVoices[channel][previous.note] = null;
						previous.releaseTime = 0;
					}
					synth.exclusiveVoices[channel][voice.exclusiveGroup] = voice;
				}
				synth.voiceManager.voices.addLast(voice);
				synth.activeVoices[channel][pitch] = voice;

				return;
			}
			releaseVoice(channel, pitch);
		} else if (command != 160) {
			if (command == 176) {
				int channel = event & 0xf;
				int controller = event >> 8 & 0x7f;
				int value = event >> 16 & 0x7f;
				if (controller == 0) {
					bank[channel] = (value << 14) + (bank[channel] & ~0x1fc000);
				}
				if (controller == 32) {
					bank[channel] = (value << 7) + (bank[channel] & ~0x3f80);
				}
				if (controller == 1) {
					modulation[channel] = (value << 7) + (modulation[channel] & ~0x3f80);
				}
				if (controller == 33) {
					modulation[channel] = value + (modulation[channel] & ~0x7f);
				}
				if (controller == 5) {
					portamento[channel] = (value << 7) + (portamento[channel] & ~0x3f80);
				}
				if (controller == 37) {
					portamento[channel] = value + (portamento[channel] & ~0x7f);
				}
				if (controller == 7) {
					volume[channel] = (value << 7) + (volume[channel] & ~0x3f80);
				}
				if (controller == 39) {
					volume[channel] = value + (volume[channel] & ~0x7f);
				}
				if (controller == 10) {
					pan[channel] = (value << 7) + (pan[channel] & ~0x3f80);
				}
				if (controller == 42) {
					pan[channel] = value + (pan[channel] & ~0x7f);
				}
				if (controller == 11) {
					expression[channel] = (value << 7) + (expression[channel] & ~0x3f80);
				}
				if (controller == 43) {
					expression[channel] = value + (expression[channel] & ~0x7f);
				}
				if (controller == 64) {
					if (value >= 64) {
						controlFlags[channel] |= 0x1;
					} else {
						controlFlags[channel] &= ~0x1;
					}
				}
				if (controller == 65) {
					if (value >= 64) {
						controlFlags[channel] |= 0x2;
					} else {
						updateSustain(channel);
						controlFlags[channel] &= ~0x2;
					}
				}
				if (controller == 99) {
					rpnState[channel] = (value << 7) + (rpnState[channel] & 0x7f);
				}
				if (controller == 98) {
					rpnState[channel] = (rpnState[channel] & 0x3f80) + value;
				}
				if (controller == 101) {
					rpnState[channel] = (value << 7) + (rpnState[channel] & 0x7f) + 16384;
				}
				if (controller == 100) {
					rpnState[channel] = (rpnState[channel] & 0x3f80) + value + 16384;
				}
				if (controller == 120) {
					releaseChannel(channel);
				}
				if (controller == 121) {
					resetChannel(channel);
				}
				if (controller == 123) {
					int targetChannel = channel;
					Synthesizer2 synth = this;
					for (Voice voice = (Voice) synth.voiceManager.voices
							.startForward(); voice != null; voice = ((Voice) synth.voiceManager.voices
							.nextForward())) {
						if ((targetChannel < 0 || voice.channel == targetChannel)
								&& voice.releaseTime < 0) {
							synth.activeVoices[voice.channel][voice.note] = null;
							voice.releaseTime = 0;
						}
					}
				}
				int rpn;
				// Data entry with RPN 0 sets the bend range: a value of 12 on controller 6 gives
				// 1536, and a full bend of 8191 then moves 8191*1536>>12 = 3071 units, about 12
				// semitones.
				if (controller == 6 && (rpn = rpnState[channel]) == 16384) {
					pitchBendRange[channel] = (value << 7) + (pitchBendRange[channel] & ~0x3f80);
				}
				if (controller == 38 && (rpn = rpnState[channel]) == 16384) {
					pitchBendRange[channel] = value + (pitchBendRange[channel] & ~0x7f);
				}
				if (controller == 16) {
					channelGain[channel] = (value << 7) + (channelGain[channel] & ~0x3f80);
				}
				if (controller == 48) {
					channelGain[channel] = value + (channelGain[channel] & ~0x7f);
				}
				if (controller == 81) {
					if (value >= 64) {
						controlFlags[channel] |= 0x4;
					} else {
						resetVoiceTimers(channel);
						controlFlags[channel] &= ~0x4;
					}
				}
				if (controller == 17) {
					setTuning(channel,
							(value << 7) + (coarseTuning[channel] & ~0x3f80));
				}
				if (controller == 49) {
					setTuning(channel,
							value + (coarseTuning[channel] & ~0x7f));
				}
			} else if (command == 192) {
				int channel = event & 0xf;
				setProgram(channel, (event >> 8 & 0x7f) + bank[channel]);
			} else if (command != 208) {
				if (command == 224) {
					int channel = event & 0xf;
					// The second data byte, shifted down by 9 and masked, lands in bits 7 to 13 of
					// the 14-bit bend value.
					int value = (event >> 8 & 0x7f) + (event >> 9 & 0x3f80);
					int bendChannel = channel;
					Synthesizer2 synth = this;
					synth.pitchBend[bendChannel] = value;

					return;
				}
                int message;
				if ((message = event & 0xff) == 255) {
					resetAllControllers();
				}
			}
		}
    }

	/**
	 * The ratio is 2^21 times 2 to the power of tuning times 9/16384, so tuning 16384 gives 2^30.
	 */
	private void setTuning(int channel, int tuning) {
		coarseTuning[channel] = tuning;
		tuningRatio[channel] = ((int) (2097152.0
				* Math.pow(2.0,
						5.4931640625E-4 * (double) tuning)
				+ 0.5));
	}

	/**
	 * Returns the oscillator step in 1/256 samples per output frame: pitch is in 1/256 semitones,
	 * so a pitch of 0 with the sample rate equal to the output rate gives 256. Vibrato adds a sine
	 * over a 512-step phase whose depth ramps in over vibratoDelay, and the result is kept at 1 or
	 * more.
	 */
	private int computePitch(Voice voice) {
		int pitch = ((voice.glideFactor * voice.glideOffset >> 12) + voice.basePitch)
				+ ((pitchBend[voice.channel] - 8192)
						* pitchBendRange[voice.channel] >> 12);
		Envelope envelope;
		if (((envelope = voice.envelope).vibratoRate > 0) && ((envelope.vibratoDepth > 0)
				|| (modulation[voice.channel] > 0))) {
			int depth = envelope.vibratoDepth << 2;
			int delay = envelope.vibratoDelay << 1;
			if (voice.vibratoTime < delay) {
				depth = depth * voice.vibratoTime / delay;
			}
			int modulationDepth = depth + (modulation[voice.channel] >> 7);
			pitch += ((int) (Math.sin(0.01227184630308513
					* (double) (voice.vibratoPhase & 0x1ff))
					* (double) modulationDepth));
		}
		int frequency;
		if ((frequency = ((int) ((voice.sample.rate << 8)
				* Math.pow(2.0, 3.255208333333333E-4 * (double) pitch)
				/ Audio.sampleRate + 0.5))) <= 0) {
			return 1;
		}
		return frequency;
	}

	private int computeVolume(Voice voice) {
		Envelope envelope = voice.envelope;
		int channelLevel;
		int squared;
		// Defaults give a channel level of 25599, squared and scaled to 19998, before the voice
		// amplitude and master volume apply.
		int gain = (squared = (channelLevel = volume[voice.channel]
				* expression[voice.channel] + 4096 >> 13) * channelLevel + 16384
				>> 15) * voice.amplitude + 16384 >> 15;
		gain = gain * masterVolume + 128 >> 8;
		// Decay halves the gain each time decayTime times decay reaches 51200.
		if (envelope.decay > 0) {
			gain = (int) (gain * Math.pow(0.5,
					voice.decayTime * 1.953125E-5 * envelope.decay) + 0.5);
		}
		// Attack and release tables hold breakpoint pairs of a time byte, scaled by 256, and a
		// level where 64 is unity; the level is interpolated linearly between the current and next
		// breakpoint.
		if (envelope.attack != null) {
			int fraction = voice.attackTime;
			int level = envelope.attack[(voice.attackIndex) + 1];
			if (voice.attackIndex < envelope.attack.length - 2) {
				int lo = (envelope.attack[voice.attackIndex] & 0xff) << 8;
				int hi = ((envelope.attack[(voice.attackIndex) + 2]) & 0xff) << 8;
				int span = hi - lo;
				level += (envelope.attack[(voice.attackIndex) + 3] - level)
						* (fraction - lo) / span;
			}
			gain = level * gain + 32 >> 6;
		}
		if (voice.releaseTime > 0 && envelope.release != null) {
			int fraction = voice.releaseTime;
			int level = envelope.release[(voice.releaseIndex) + 1];
			if (voice.releaseIndex < envelope.release.length - 2) {
				int lo = (envelope.release[voice.releaseIndex] & 0xff) << 8;
				int hi = ((envelope.release[(voice.releaseIndex) + 2]) & 0xff) << 8;
				int span = hi - lo;
				level += (fraction - lo)
						* (envelope.release[(voice.releaseIndex) + 3] - level) / span;
			}
			gain = level * gain + 32 >> 6;
		}
		return gain;
	}

	/**
	 * Default channel pan 8192 maps a voice pan of 0 to 128 onto 0 to 16384, as 128 times the
	 * voice pan; lower channel pans scale it down and higher ones push it toward 16384.
	 */
	private int computePan(Voice voice) {
		int basePan;
		if ((basePan = pan[voice.channel]) < 8192) {
			return basePan * voice.pan + 32 >> 6;
		}
		return 16384 - ((128 - voice.pan) * (16384 - basePan) + 32 >> 6);
	}

	/**
	 * Applies every event due at nextTime on every track, then stores the next pending event; only
	 * values with bit 0x80 set reach processMidiEvent.
	 */
	private void advanceSequencer() {
		int trackIdx = nextTrack;
		int tick = nextTime;
		long millis = nextEventSample;
		do {
			while (tick == sequencer.nextTick[trackIdx]) {
				sequencer.beginTrack(trackIdx);
				int event;
				if ((event = sequencer.readEvent(trackIdx)) == 1) {
					sequencer.endTrack();
					sequencer.scheduleTrack(trackIdx);
					if (!sequencer.allEnded()) {
						break;
					}
					// When all tracks have ended, playback stops unless looping; a song whose last
					// event is at tick 0 also stops rather than looping forever.
					if (!looping || tick == 0) {
						resetAllControllers();
						sequencer.reset();

						return;
					}
					// Looping: seek is called with the current event time and the scan carries on.
					sequencer.seek(millis);
					break;
				}
				if ((event & 0x80) != 0) {
					processMidiEvent(event);
				}
				sequencer.advanceTrack(trackIdx);
				sequencer.scheduleTrack(trackIdx);
			}
			trackIdx = sequencer.earliestTrack();
			tick = sequencer.nextTick[trackIdx];
			millis = sequencer.trackTime(tick);
		} while (tick == nextTime);
		nextTrack = trackIdx;
		nextTime = tick;
		nextEventSample = millis;
	}

	/**
	 * Returns true when the voice has no oscillator; only a released voice is detached and has its
	 * exclusive slot freed.
	 */
	final boolean releaseIfDone(Voice voice) {
		if (voice.oscillator == null) {
			if (voice.releaseTime >= 0) {
				voice.detach();
				if (voice.exclusiveGroup > 0 && voice == exclusiveVoices[voice.channel][voice.exclusiveGroup]) {
					exclusiveVoices[voice.channel][voice.exclusiveGroup] = null;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Advances one voice by one update of sampleRate/100 frames and returns true once the voice
	 * has ended.
	 */
	final boolean updateVoice(Voice voice, int[] out, int offset, int count) {
		voice.remaining = Audio.sampleRate / 100;
		SampleVoice oscillator;
		if (voice.releaseTime >= 0 && ((voice.oscillator == null)
				|| (((oscillator = voice.oscillator).position < 0)
						|| (oscillator.position >= (((Sample) oscillator.envelope).data.length
								<< 8))))) {
			voice.clear();
			voice.detach();
			if (voice.exclusiveGroup > 0 && voice == exclusiveVoices[voice.channel][voice.exclusiveGroup]) {
				exclusiveVoices[voice.channel][voice.exclusiveGroup] = null;
			}
			return true;
		}
		int glide;
		int result;
		if ((glide = voice.glideFactor) > 0) {
			// With portamento 8192 the factor drops by 262 per update, so a glide from 4096 lasts
			// 16 updates.
			if ((result = glide - (int) (16.0
					* Math.pow(2.0, 4.921259842519685E-4 * (double) portamento[voice.channel])
					+ 0.5)) < 0) {
				result = 0;
			}
			voice.glideFactor = result;
		}
		voice.oscillator.setRate(computePitch(voice));
		Envelope envelope = voice.envelope;
		result = 0;
		voice.vibratoTime++;
		voice.vibratoPhase += envelope.vibratoRate;
		// The distance from note 60 scales the decay, attack and release rates, so higher notes
		// move through their envelopes faster when a rate is positive.
		double d = (double) ((voice.note - 60 << 8)
				+ (voice.glideOffset * voice.glideFactor >> 12))
				* 5.086263020833333E-6;
		if (envelope.decay > 0) {
			if (envelope.decayRate > 0) {
				voice.decayTime += ((int) (128.0
						* Math.pow(2.0,
								(double) envelope.decayRate * d)
						+ 0.5));
			} else {
				voice.decayTime += 128;
			}
		}
		if (envelope.attack != null) {
			if (envelope.attackRate > 0) {
				voice.attackTime += ((int) (128.0
						* Math.pow(2.0,
								d * (double) envelope.attackRate)
						+ 0.5));
			} else {
				voice.attackTime += 128;
			}
			while (voice.attackIndex < envelope.attack.length - 2) {
				if (voice.attackTime <= (envelope.attack[(voice.attackIndex) + 2] & 0xff) << 8) {
					break;
				}
				voice.attackIndex += 2;
			}
			// Reaching the last attack breakpoint with level 0 ends the voice.
			if (envelope.attack.length - 2 == voice.attackIndex
					&& envelope.attack[(voice.attackIndex) + 1] == 0) {
				result = 1;
			}
		}
		// Release advances only once the note is released, while flag 0x1 is clear and the voice
		// is not the current voice of its exclusive group.
		if (voice.releaseTime >= 0 && envelope.release != null
				&& (controlFlags[voice.channel] & 0x1) == 0
				&& (voice.exclusiveGroup < 0 || voice != exclusiveVoices[voice.channel][voice.exclusiveGroup])) {
			if (envelope.releaseRate > 0) {
				voice.releaseTime += ((int) (128.0
						* Math.pow(2.0,
								d * (double) envelope.releaseRate)
						+ 0.5));
			} else {
				voice.releaseTime += 128;
			}
			while (voice.releaseIndex < envelope.release.length - 2) {
				if (voice.releaseTime <= (envelope.release[(voice.releaseIndex) + 2] & 0xff) << 8) {
					break;
				}
				voice.releaseIndex += 2;
			}
			if (envelope.release.length - 2 == voice.releaseIndex) {
				result = 1;
			}
		}
		if (result != 0) {
			// Ending voices fade over one update interval in this block, and a still-active
			// oscillator goes to mixBuffer to finish.
			voice.oscillator.rampToSilence(voice.remaining);
			if (out != null) {
				voice.oscillator.mix(out, offset, count);
			} else {
				voice.oscillator.skip(count);
			}
			if (voice.oscillator.isRamping()) {
				voiceManager.mixBuffer.add(voice.oscillator);
			}
			voice.clear();
			if (voice.releaseTime >= 0) {
				voice.detach();
				if (voice.exclusiveGroup > 0 && voice == exclusiveVoices[voice.channel][voice.exclusiveGroup]) {
					exclusiveVoices[voice.channel][voice.exclusiveGroup] = null;
				}
			}
			return true;
		}
		// A live voice ramps to its new volume and pan over the update interval.
		voice.oscillator.rampTo(voice.remaining, computeVolume(voice),
				computePan(voice));
		return false;
	}
}
