/*
 * Keeps a static list of area sound emitters and drives their voices in the shared
 * Audio.mixerChain. Each emitter covers a rectangle in fine units (tile coordinates shifted left
 * by 7, so 128 per tile) sized from a model, and carries a looping sound plus an optional set of
 * one-shot sounds played at random intervals. add registers an emitter; updateVolumes, given the
 * listener's channel, position and elapsed time, starts, rescales or removes each emitter's
 * voices; stopAll removes every voice and empties the list. Any voice removed from the mixer chain
 * is also cleared from its emitter, so a later update can start it again.
 */
package app.audio;

import app.collections.node.Linkable;
import app.collections.node.LinkList;
import app.npc.ModelHeader;

public final class AmbientEmitters extends Linkable {
	/**
	 * Shared by all static methods; add appends to it and only stopAll takes entries out, all at
	 * once.
	 */
	private static LinkList emitters = new LinkList();
	private int channel;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	/**
	 * Beyond this distance from the rectangle the emitter is silent; innerRadius marks where the
	 * fade to full volume ends.
	 */
	private int outerRadius;
	private int innerRadius;
	private int soundId;
	private SampleVoice sound;
	private int minInterval;
	private int maxInterval;
	private int[] ambientSounds;
	private int nextAmbientTime;
	private ModelHeader target;
	private SampleVoice ambientVoice;

	AmbientEmitters() {
	}

	public static void add(int channel, int x, int y, ModelHeader model, int rotation) {
		AmbientEmitters emitter = new AmbientEmitters();
		emitter.channel = channel;
		emitter.minX = x << 7;
		emitter.minY = y << 7;
		
		int maxX = model.sizeX;
		int maxY = model.sizeY;
		// Rotations 1 and 3 swap width and height, so a model 2 tiles wide and 3 deep covers 3 by
		// 2 tiles.
		if (rotation == 1 || rotation == 3) {
			maxX = model.sizeY;
			maxY = model.sizeX;
		}
		
		emitter.maxX = (x + maxX) << 7;
		emitter.maxY = (y + maxY) << 7;
		emitter.soundId = model.soundId;
		emitter.outerRadius = model.radius << 7;
		// Size 3 gives (3 << 7) - 128 = 256; size 0 or 1 gives 0, the floor.
		emitter.innerRadius = Math.max((model.getSize() << 7) - 128, 0);
		emitter.minInterval = model.minInterval;
		emitter.maxInterval = model.maxInterval;
		emitter.ambientSounds = model.ambientSoundIds;
		// A model with alternates takes its sound settings from resolveAlternate; a null result
		// leaves soundId -1 and no one-shot sounds, which updateVolumes skips entirely.
		if (model.alternateIds != null) {
			emitter.target = model;
			
			int tempSoundId = emitter.soundId;
			model = emitter.target.resolveAlternate();
			if (model != null) {
				emitter.soundId = model.soundId;
				emitter.outerRadius = model.radius << 7;
				emitter.innerRadius = Math.max((model.getSize() << 7) - 128, 0);
				emitter.minInterval = model.minInterval;
				emitter.maxInterval = model.maxInterval;
				emitter.ambientSounds = model.ambientSoundIds;
			} else {
				emitter.soundId = -1;
				emitter.outerRadius = 0;
				emitter.innerRadius = 0;
				emitter.minInterval = 0;
				emitter.maxInterval = 0;
				emitter.ambientSounds = null;
			}
			
			if (tempSoundId != emitter.soundId && emitter.sound != null) {
				Audio.mixerChain.remove(emitter.sound);
				emitter.sound = null;
			}
		}
		
		emitters.addLast(emitter);
		if (emitter.ambientSounds != null) {
			// The first one-shot waits between minInterval and maxInterval - 1: with 100 and 300
			// the random part is 0 to 199, giving 100 to 299.
			emitter.nextAmbientTime = emitter.minInterval
					+ (int)(Math.random() * (emitter.maxInterval - emitter.minInterval));
		}
	}

	/**
	 * The distance is the sum of the x gap and the y gap from the listener to the rectangle, zero
	 * on either axis where the listener lies within the rectangle's span.
	 */
	public static void updateVolumes(int channel, int x, int y, int elapsed) {
		for (AmbientEmitters emitter = (AmbientEmitters)emitters.startForward(); emitter != null; emitter = (AmbientEmitters)emitters.nextForward()) {
			if (emitter.soundId == -1 && emitter.ambientSounds == null) {
				continue;
			}
			
			// With the rectangle from x 1280 to 1536 and the listener at x 1600 inside the y span,
			// the gap is 64, which the bias below brings to 0, so full volume.
			int distance = 0;
			if (x > emitter.maxX) {
				distance += x - emitter.maxX;
			} else if (x < emitter.minX) {
				distance += emitter.minX - x;
			}
			
			if (y > emitter.maxY) {
				distance += y - emitter.maxY;
			} else if (y < emitter.minY) {
				distance += emitter.minY - y;
			}
			
			// 64 is a bias value
			distance = Math.max(distance - 64, 0);
			// Out of range, zero area volume or another channel removes both voices, so they are
			// rebuilt from scratch once the emitter is heard again.
			if (distance >= emitter.outerRadius || Audio.areaVolume() == 0 || channel != emitter.channel) {
				if (emitter.sound != null) {
					Audio.mixerChain.remove(emitter.sound);
					emitter.sound = null;
				}

				if (emitter.ambientVoice != null) {
					Audio.mixerChain.remove(emitter.ambientVoice);
					emitter.ambientVoice = null;
				}
			} else {
				float volumeScale = 1.0F;
				// Linear fade between the radii: outer 1280, inner 256 and distance 768 give (1280
				// - 768) / 1024 = 0.5. When innerRadius is not below outerRadius the scale stays
				// 1.
				if (emitter.innerRadius < emitter.outerRadius) {
					volumeScale = Math.min(Math.max(
							(float)(emitter.outerRadius - distance) / (emitter.outerRadius - emitter.innerRadius), 0), 1);
				}
				int volume = (int)(volumeScale * Audio.areaVolume());

				// The looping sound is built once when first heard; later calls only change its
				// volume.
				if (emitter.sound == null) {
					if (emitter.soundId >= 0) {
						SampleBuilder builder = SampleBuilder.load(Audio.dataSource, emitter.soundId, 0);
						if (builder != null) {
							Sample sample = builder.toSample().resample(Audio.mixer);
							SampleVoice voice = SampleVoice.create(sample, 100, volume);
							// An effect with no voices gives no SampleVoice and plays nothing.
							if (voice != null) {
								voice.setLoopCount(-1);
								Audio.mixerChain.add(voice);
								emitter.sound = voice;
							}
						}
					}
				} else {
					emitter.sound.setVolume(volume);
				}

				if (emitter.ambientVoice == null) {
					if (emitter.ambientSounds != null) {
						// The timer counts down only while the emitter is audible and no one-shot
						// is playing.
						emitter.nextAmbientTime -= elapsed;
						if (emitter.nextAmbientTime <= 0) {
							int soundToPlay = (int)(Math.random() * emitter.ambientSounds.length);
							SampleBuilder builder = SampleBuilder.load(
									Audio.dataSource, emitter.ambientSounds[soundToPlay], 0);
							if (builder != null) {
								Sample sample = builder.toSample().resample(Audio.mixer);
								SampleVoice voice = SampleVoice.create(sample, 100, volume);
								if (voice != null) {
									voice.setLoopCount(0);
									Audio.mixerChain.add(voice);
									emitter.ambientVoice = voice;
								}
								// The timer is reset only when the sample loaded; if it did not,
								// the timer stays at or below zero and the load is tried again on
								// the next call.
								emitter.nextAmbientTime = emitter.minInterval
										+ (int)(Math.random() * (emitter.maxInterval - emitter.minInterval));
							}
						}
					}
				} else {
					emitter.ambientVoice.setVolume(volume);
					// a voice that is no longer linked has finished playing
					if (emitter.ambientVoice.prev == null) {
						emitter.ambientVoice = null;
					}
				}
			}
		}
	}

	/**
	 * Removes each emitter's voices from the mixer chain before clearing the list, so no sound
	 * keeps playing without an owner.
	 */
	public static void stopAll() {
		for (AmbientEmitters emitter = (AmbientEmitters)emitters.startForward(); emitter != null; emitter = (AmbientEmitters)emitters.nextForward()) {
			if (emitter.sound != null) {
				Audio.mixerChain.remove(emitter.sound);
				emitter.sound = null;
			}
			
			if (emitter.ambientVoice != null) {
				Audio.mixerChain.remove(emitter.ambientVoice);
				emitter.ambientVoice = null;
			}
		}
		
		emitters.clear();
	}
}
