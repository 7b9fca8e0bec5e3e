package app.audio;

import app.Client;
import app.Config;
import app.Services;
import app.actor.Actor;
import app.cache.Browser;
import app.cache.archive.ArchiveLoader;
import app.cache.archive.CacheArchive;
import app.network.anim.SequenceDefinition;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Static audio state. Music changes go through state: 0 is idle, 1 fades the current song out, and
 * 2 loads and starts pendingSource. Up to 50 sound effects live in parallel arrays indexed by
 * slot, valid below activeCount.
 */
public final class Audio
{
	private static boolean playing = false;
	public static EventMixer mixerChain;
	public static SoundMixer musicPlayer;
	public static SoundMixer ambientPlayer;
	public static boolean stereo;
	public static ArchiveLoader dataSource;
	private static ArchiveLoader trackSource, effectsSource, fadeSource,
			bufferSource;
	private static Synthesizer2 outputDevice;
	private static int state = 0;
	private static CacheArchive pendingSource;
	private static int trackId;
	private static int startOffset;
	private static int volume;
	private static boolean looping;
	private static int fadeDelay;
	private static SequenceEncoder pendingSound;
	private static SampleCache sampleCache;
	private static MixerProvider factory;
	public static Resampler mixer;
	private static int[] countdowns = new int[50], loopCounts = new int[50];
	private static int activeCount = 0;
	private static int[] soundIds = new int[50];
	private static SampleBuilder[] soundSlots = new SampleBuilder[50];
	private static int[] priorities = new int[50];
	private static int pendingTrack = -1;
	private static int channelCount;
	protected static int sampleRate;
	private static int[] positions = new int[50];

	public static void reset() {
		state = 1;
		pendingSource = null;
		trackId = -1;
		startOffset = -1;
		volume = 0;
		looping = false;
		fadeDelay = 2;
	}

	/**
	 * Called repeatedly while state is 2. pendingSound and sampleCache are kept between calls, so
	 * loading resumes where it stopped.
	 */
	public static void tryStartPending() {
		try {
			if (state == 2) {
				if (pendingSound == null) {
					pendingSound = SequenceEncoder.load(
							pendingSource, trackId, startOffset);

					if (pendingSound == null) {
						return;
					}
				}

				if (sampleCache == null) {
					sampleCache = new SampleCache(dataSource, fadeSource);
				}

				// Returns false until every needed sample is ready; state stays 2 and the next
				// call retries.
				if (outputDevice.prepareSamples(
						pendingSound, bufferSource, sampleCache, 22050)) {
					outputDevice.releaseSamples();
					outputDevice.setMasterVolume(volume);
					outputDevice.playSong(pendingSound, looping);
					state = 0;
					pendingSound = null;
					sampleCache = null;
					pendingSource = null;
					
					if (playing && musicPlayer != null) {
						musicPlayer.flush();
					}
				}

			}
		} catch (Exception exception) {
			// Any failure drops the pending song and returns to idle instead of retrying.
			exception.printStackTrace();
			outputDevice.stop();
			state = 0;
			pendingSound = null;
			sampleCache = null;
			pendingSource = null;
		}
	}

	public static void initFactory() {
		factory = new LineOutputFactory();
	}

	/**
	 * Switches at once to the login track, the song named "scape main", at the music volume. With
	 * login music off, the music volume at 0, or no song of that name, the music stops instead. The songs are found by name, so
	 * their archive's index must be loaded.
	 */
	public static void playMainTrack() {
		int groupId;

		if (Config.loginMusic && musicVolume() != 0 && (groupId = mainTrackGroup()) >= 0) {
			startTrack(trackSource, groupId, trackSource.getFileIdByName(
					groupId, ""), musicVolume(), false);
		} else {
			clearPending();
		}
	}

	/**
	 * Called once per tick. Each slot's countdown drops by one per call, and the sound plays when
	 * it goes negative.
	 */
	public static final void updateSounds() {
		for (int slot = 0; slot < activeCount; ++slot) {
			countdowns[slot]--;

			if (countdowns[slot] < -10) {
				// Removal shifts later slots down by one; --slot makes the loop revisit the index
				// that now holds the next sound.
				activeCount--;

				for (int i = slot; i < activeCount; ++i) {
					soundIds[i] = soundIds[i + 1];
					soundSlots[i] = soundSlots[i + 1];
					loopCounts[i] = loopCounts[i + 1];
					countdowns[i] = countdowns[i + 1];
					positions[i] = positions[i + 1];
					priorities[i] = priorities[i + 1];
				}

				--slot;
			} else {
				SampleBuilder next;

				if ((next = soundSlots[slot]) == null) {
					next = SampleBuilder.load(
							dataSource, soundIds[slot], 0);

					if (next == null) {
						// The sample is not loaded yet, so the slot is retried next call. It is
						// removed once its countdown falls below -10.
						continue;
					}

					// 9999999 means no start was found, so nothing is shifted.
					int gen = 9999999;

					int trim;
					SampleBuilder out = next;

					// Starts are divided by 20 to get ticks: a loopStart of 100 gives gen 5 and
					// delays the countdown five calls.
					for (trim = 0; trim < 10; ++trim) {
						if (out.voices[trim] != null
								&& out.voices[trim].loopStart / 20 < gen) {
							gen = out.voices[trim].loopStart 
									/ 20;
						}
					}

					if (out.loopStartMs < out.loopEndMs
							&& out.loopStartMs / 20 < gen) {
						gen = out.loopStartMs / 20;
					}

					// Move the earliest start to zero and delay the countdown by the same amount
					if (gen != 9999999 && gen != 0) {
						for (trim = 0; trim < 10; ++trim) {
							if (out.voices[trim] != null) {
								Synthesizer voice = out.voices[trim];
								final Synthesizer returnedVoice = voice;
								voice.loopStart
										-= gen
												* 20;
							}
						}

						if (out.loopStartMs < out.loopEndMs) {
							out.loopStartMs -= gen * 20;
							out.loopEndMs -= gen * 20;
						}

						trim = gen;
					} else {
						trim = 0;
					}

					countdowns[slot] += trim;
					soundSlots[slot] = next;
				}

				if (countdowns[slot] < 0) {
					int vol;

					if (positions[slot] != 0) {
						// positions holds flags in the low byte, map y in the next byte and map x
						// above that. The range is (flags & 0xff) * 128 fine units, one tile each,
						// and +64 gives the tile centre.
						int trimRange = (positions[slot] & 0xff) << 7;
						int endTrim = (positions[slot] >> 16 & 0xff) << 7;
						int px = 64 + endTrim - Client.localPlayer.posX;

						if (px < 0) {
							px = -px;
						}

						int py = 64
								+ ((positions[slot] >> 8 & 0xff) << 7)
								- Client.localPlayer.posY;

						if (py < 0) {
							py = -py;
						}

						// Manhattan distance measured from the tile's edge rather than its centre.
						int distFromEdge = py + px - 128;
						// Full-volume radius of (priority & 0x1f) - 1 tiles, never negative.
						int trimStart = Math.max(
								(priorities[slot] & 0x1f) - 1 << 7, 0);

						if (distFromEdge >= trimRange) {
							countdowns[slot] = -100;
							continue;
						}

						// Linear falloff: range 640, radius 256 and distance 448 give (640 - 448)
						// / (640 - 256) = 0.5. If the radius reaches the range, the level stays
						// full.
						float volumeRatio = trimStart < trimRange ? Math
								.min(Math.max((float) (trimRange - distFromEdge)
										/ (trimRange - trimStart), 0.0F), 1.0F)
								: 1.0F;
						// Positional sounds scale the level set by setAreaVolume. Other sounds use the
						// level set by setEffectVolume.
						vol = (int) (areaVolume() * volumeRatio);
					} else {
						vol = effectVolume();
					}

					if (vol > 0) {
						Sample out = next.toSample().resample(
								mixer);
						SampleVoice voice = SampleVoice.create(out,
								100, vol);

						// An effect with no voices renders no samples and gives no SampleVoice.
						if (voice != null) {
							voice.setLoopCount(loopCounts[slot] - 1);
							mixerChain.add(voice);
						}
					}

					// Setting -100 makes the next call remove the slot, even when it was skipped
					// for zero volume.
					countdowns[slot] = -100;
				}
			}
		}

		boolean busy;

		// playing marks a one-off track started by resumeTrack. Once the device is idle and no
		// switch is running, pendingTrack restarts at the current volume.
		if (playing) {
			if (state != 0) {
				busy = true;
			} else {
				busy = outputDevice.isPlaying();
			}

			if (!busy) {
				if (musicVolume() != 0 && pendingTrack != -1) {
					startTrack(trackSource, pendingTrack, 0, musicVolume(), false);
				}

				playing = false;
			}
		}

	}

	/**
	 * Music volume runs from 0 to 255 and is stored with setMusicVolume. Leaving 0 restarts
	 * pendingTrack, and reaching 0 stops the music. During a switch the value waits in volume
	 * until the new song starts.
	 */
	public static final void setVolume(int value) {
		value = Math.min(Math.max(value, 0), 255);

		if (value != musicVolume()) {
			// Compares against the previous stored value, so this branch runs only when leaving
			// silence.
			if (musicVolume() == 0 && pendingTrack != -1) {
				startTrack(trackSource, pendingTrack, 0, value, false);
				playing = false;
			} else if (value == 0) {
				clearPending();
				playing = false;
			} else if (state != 0 || outputDevice == null) {
				// Before init there is no song either; the volume is kept for the first one.
				volume = value;
			} else {
				outputDevice.setMasterVolume(value);
			}

			Services.INSTANCE.getAudio().setMusicVolume(value);
		}
	}

	public static final void setEffectVolume(int value) {
		value = Math.min(Math.max(value, 0), 127);
		Services
			.INSTANCE
			.getAudio()
			.setEffectVolume(value);
	}

	public static final void setAreaVolume(int value) {
		value = Math.min(Math.max(value, 0), 127);
		Services
	.INSTANCE
			.getAudio()
			.setAreaVolume(value);
	}

	public static void playSound(SequenceDefinition animation, int index, int posX,
			int posY, Actor mob) {
		Browser[] frameSets;
		int flags;

		// Sounds are dropped when all 50 slots are in use. Entries with flags & 0x1f above zero
		// need a non-zero setAreaVolume level; the rest need a non-zero setEffectVolume level.
		if (activeCount < 50 
				&& (frameSets = animation.getFrameSets()) != null 
				&& index < frameSets.length
				&& frameSets[index] != null
				&& !mob.isFrozen()
				&& ((flags = frameSets[index].flags & 0x1f) <= 0 || areaVolume() != 0)
				&& (flags != 0 || effectVolume() != 0)) {
			addSound(frameSets[index], posX,
					posY, mob == Client.localPlayer);
		}
	}

	private static void addSound(Browser info, int posX, int posY,
			boolean player) {
		if (info != null) {
			// Non-positional sounds play only for the local player. A positions value of 0 makes
			// updateSounds skip distance scaling.
			if (info.flags == 0) {
				if (!player) {
					return;
				}

				positions[activeCount] = 0;
			} else {
				// Converts fine coordinates to a tile index: posX 3264 gives tile 25, and
				// updateSounds maps that back to the centre 3264.
				int mapX = (posX - 64) / 128;
				int mapY = (posY - 64) / 128;
				// Pack map x, map y and flags into one value
				positions[activeCount] = (mapY << 8) + info.flags
						+ (mapX << 16);
			}

			soundIds[activeCount] = info.soundId;
			loopCounts[activeCount] = info.loopCount;
			countdowns[activeCount] = 0;
			soundSlots[activeCount] = null;
			priorities[activeCount] = info.priority;
			activeCount++;
		}
	}

	public static void playSoundByKey(SequenceDefinition id, int key, int posX, int posY,
			 Actor mob) {
		if (activeCount < 50) {
			Map<Integer, Browser> frameMap;
			Browser sound;
			int flags;

			if ((frameMap = id.frameMap) != null
					&& frameMap.containsKey(key) && !mob.isFrozen()
					&& (sound = id.frameMap.get(key)) != null
					&& ((flags = sound.flags & 0x1f) <= 0 || areaVolume() != 0)
					&& (flags != 0 || effectVolume() != 0)) {
				addSound(sound, posX,
						posY, mob == Client.localPlayer);
			}
		}
	}

	// ---- Track / ambient resume and stop ----

	public static void resumeTrack(int trackIndex) {
		// Plays trackIndex from the effects archive at the current volume. playing makes
		// updateSounds restore pendingTrack when it ends.
		if (musicVolume() != 0 && trackIndex != -1) {
			startTrack(effectsSource, trackIndex, 0, musicVolume(), false);
			playing = true;
		}
	}

	public static final void stopPlayers() {
		if (ambientPlayer != null) {
			ambientPlayer.fill();
		}

		if (musicPlayer != null) {
			musicPlayer.fill();
		}
	}

	public static void setTrack(int trackIndex) {
		if (trackIndex == -1 && !playing) {
			clearPending();
		} else if (trackIndex != -1 && trackIndex != pendingTrack
				&& musicVolume() != 0 && !playing) {
			int trackVolume = musicVolume();
			state = 1;
			pendingSource = trackSource;
			trackId = trackIndex;
			startOffset = 0;
			volume = trackVolume;
			looping = false;
			fadeDelay = 2;
		}

		// pendingTrack is recorded even when nothing starts, so a later volume change or the end
		// of a resumed track plays it.
		pendingTrack = trackIndex;
	}

	/**
	 * Stops the song at once and enters state 1 with no source, so the next advance returns to
	 * idle.
	 */
	private static void clearPending() {
		if (outputDevice != null) {
			outputDevice.stop();
		}
		state = 1;
		pendingSource = null;
	}

	private static void startTrack(ArchiveLoader archive, int trackIndex,
			int fileIndex, int transition, boolean vol) {
		state = 1;
		pendingSource = archive;
		trackId = trackIndex;
		startOffset = fileIndex;
		volume = transition;
		looping = false;
		// With a step of 10000, a volume of 255 drops to zero on the next advance.
		fadeDelay = 10000;
	}

	/**
	 * Fades the music out with a step of 2 and then starts "scape main" at the music volume. With
	 * login music off, the music volume at 0, or no song of that name, it only fades out.
	 */
	public static void queueMainTrack() {
		int groupId;

		if (Config.loginMusic && musicVolume() != 0 && (groupId = mainTrackGroup()) >= 0) {
			int fileId = trackSource.getFileIdByName(groupId, "");
			state = 1;
			pendingSource = trackSource;
			trackId = groupId;
			startOffset = fileId;
			volume = musicVolume();
			looping = false;
			fadeDelay = 2;
		} else {
			reset();
		}
	}

	/**
	 * The group of the login track "scape main" in the songs archive, or -1 when it has none. An
	 * archive packed without names (or with no songs at all) has no name table to look in.
	 */
	private static int mainTrackGroup() {
		try {
			return trackSource.getGroupId("scape main");
		} catch (NullPointerException noNames) {
			return -1;
		}
	}

	/**
	 * Non-positional effect that starts after delay calls. It is ignored when the setEffectVolume
	 * level or loop count is zero, or when all slots are full.
	 */
	public static void addSoundSlot(int soundId, int loopCount, int delay) {
		if (effectVolume() != 0 && loopCount != 0 && activeCount < 50) {
			soundIds[activeCount] = soundId;
			loopCounts[activeCount] = loopCount;
			countdowns[activeCount] = delay;
			soundSlots[activeCount] = null;
			positions[activeCount] = 0;
			priorities[activeCount] = 0;
			activeCount++;
		}
	}

	/**
	 * The volumes the settings keep in Services' ConnectionManager: music 0..255, sound effects
	 * and area sounds 0..127. Each is -1 until the settings set it, and is then played at full
	 * volume.
	 */
	private static int musicVolume() {
		int value = Services.INSTANCE.getAudio().getMusicVolume();
		return value < 0 ? 255 : value;
	}

	static int effectVolume() {
		int value = Services.INSTANCE.getAudio().getEffectVolume();
		return value < 0 ? 127 : value;
	}

	static int areaVolume() {
		int value = Services.INSTANCE.getAudio().getAreaVolume();
		return value < 0 ? 127 : value;
	}

	public static void clearSounds() {
		activeCount = 0;
	}

	/**
	 * Called per tick. In state 1 the song volume drops by fadeDelay each call; with a step of 2,
	 * 255 reaches 0 after 128 calls. Once silent or stopped, it moves to state 2 if a source is
	 * pending, otherwise to idle.
	 */
	public static void advance() {
		try {
			if (state == 1) {
				if (outputDevice.masterVolume > 0 && outputDevice.isPlaying()) {
					int delta = outputDevice.masterVolume - fadeDelay;

					if (delta < 0) {
						delta = 0;
					}

					outputDevice.setMasterVolume(delta);
				} else {
					outputDevice.stop();
					outputDevice.resetInstruments();

					if (pendingSource != null) {
						state = 2;
					} else {
						state = 0;
					}

					pendingSound = null;
					sampleCache = null;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			outputDevice.stop();
			state = 0;
			pendingSound = null;
			sampleCache = null;
			pendingSource = null;
		}

		// Both players are serviced on every call, whatever the state.
		stopPlayers();
	}

	/**
	 * initFactory must run first. createPlayer reads factory, stereo and channelCount, so those
	 * are set before the players are created. metaData holds the synth sound effects, songs and
	 * jingles the packed songs, sampleBank the Vorbis samples and patchBank the instruments.
	 */
	public static void init(boolean stereo, ArchiveLoader metaData,
			ArchiveLoader songs, ArchiveLoader jingles, ArchiveLoader sampleBank,
			ArchiveLoader patchBank) {
		int sampleRateIn = 22050;
		int frequencyIn = 22050;
		Audio.sampleRate = sampleRateIn;
		Audio.stereo = stereo;
		channelCount = 2;
		Synthesizer2 synthesizer = new Synthesizer2();
		synthesizer.initDrumChannel(9, 128);
		musicPlayer = createPlayer(0, frequencyIn);
		musicPlayer.setSource(synthesizer);
		dataSource = metaData;
		trackSource = songs;
		effectsSource = jingles;
		fadeSource = sampleBank;
		bufferSource = patchBank;
		outputDevice = synthesizer;
		ambientPlayer = createPlayer(1, 2048);
		mixerChain = new EventMixer();
		ambientPlayer.setSource(mixerChain);
		// Both rates are 22050, so the resampler converts at a 1:1 ratio.
		mixer = new Resampler(22050,
				sampleRate);
	}

	/**
	 * Only indices 0 and 1 are accepted. Any failure inside, including a second player for the
	 * same index, returns a bare SoundMixer instead of throwing.
	 */
	private static SoundMixer createPlayer(int index, int frequency) {
		if (index >= 0 && index < 2) {
			if (frequency < 256) {
				frequency = 256;
			}

			try {
				SoundMixer player;
				(player = factory.getMixer()).buffer = new int[(stereo ? 2 : 1) * 256];
				player.lookahead = frequency;
				player.open();
				// Rounds down to a multiple of 1024 and adds 1024: 2048 gives 3072, and 22050
				// gives 22528, capped at 16384.
				player.bufferSize = (frequency & -1024) + 1024;

				if (player.bufferSize > 16384) {
					player.bufferSize = 16384;
				}

				player.openLine(player.bufferSize);

				// One task on a single thread mixes every registered player each 10 ms. It is
				// created only once.
				if (channelCount > 0 && SoundMixer.mixerTask == null) {
					SoundMixer.mixerTask = new MixerTask();
					SoundMixer.executor = Executors
							.newScheduledThreadPool(1);
					SoundMixer.executor.scheduleAtFixedRate(
							SoundMixer.mixerTask, 0L, 10L,
							TimeUnit.MILLISECONDS);
				}

				if (SoundMixer.mixerTask != null) {
					if (SoundMixer.mixerTask.mixers[index] != null) {
						throw new IllegalArgumentException();
					}

					SoundMixer.mixerTask.mixers[index] = player;
				}

				return player;
			}

			catch (Throwable error) {
				return new SoundMixer();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Disables the node and every descendant, and zeroes the cost counted on each one's sample, so
	 * the mixer's priority walk starts afresh.
	 */
	protected static final void clearNodes(SoundNode base) {
		base.enabled = false;

		if (base.envelope != null) {
			base.envelope.size = 0;
		}

		SoundNode iter = base.first();

		for (; iter != null; iter = base.next())
			clearNodes(iter);
	}

	/**
	 * Reverses the low length bits and ignores the rest: reverseBits(0b110, 3) is 0b011.
	 */
	protected static int reverseBits(int number, int length) {
		int result = 0;

		while (length > 0) {
			result = result << 1 | number & 1;
			number >>>= 1;
			length--;
		}

		return result;
	}

	/**
	 * Bits needed to hold value: 0 gives 0, 1 gives 1, 255 gives 8 and 256 gives 9. Any negative
	 * value gives 32.
	 */
	protected static int bitLength(int value) {
		int bits = 0;

		if (value < 0 || value >= 65536) {
			value >>>= 16;
			bits += 16;
		}

		if (value >= 256) {
			value >>>= 8;
			bits += 8;
		}

		if (value >= 16) {
			value >>>= 4;
			bits += 4;
		}

		if (value >= 4) {
			value >>>= 2;
			bits += 2;
		}

		if (value > 0) {
			value >>>= 1;
			++bits;
		}

		return value + bits;
	}

	// Zeroes buf from index len up to (not including) off, eight entries at a time
	protected static void zeroFill(int buf[], int len, int off) {
		// Stopping seven short keeps each unrolled pass below off. With len 0 and off 10, it
		// clears 0 to 7 and the tail clears 8 and 9.
		int last = off - 7;
		int i;

		for (i = len; i < last;) {
			buf[i++] = 0;
			buf[i++] = 0;
			buf[i++] = 0;
			buf[i++] = 0;
			buf[i++] = 0;
			buf[i++] = 0;
			buf[i++] = 0;
			buf[i++] = 0;
		}

		for (last = off; i < last; ++i)
			buf[i] = 0;
	}
}
