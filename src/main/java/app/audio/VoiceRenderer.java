/*
 * Mixes the active voices of a Synthesizer2 into the output buffer as one sound node. mix and skip
 * walk the voices list: a voice plays its current stretch of voice.remaining samples, then the
 * synthesizer's updateVoice moves it on, and voices for which releaseIfDone returns true are
 * passed over. For a held note on a channel with control flag 0x4, mixBlock and skipSamples
 * restart the sample on a fixed period and fade the old oscillator out through mixBuffer. first
 * and next expose the voices' oscillators as child nodes.
 */
package app.audio;

import app.collections.node.LinkList;

public final class VoiceRenderer extends SoundNode {
	private Synthesizer2 synthesizer;
	/**
	 * mixBuffer holds old oscillators still fading after a restart; it is mixed ahead of the
	 * voices in every block.
	 */
	LinkList voices = new LinkList();
	EventMixer mixBuffer = new EventMixer();

	VoiceRenderer(Synthesizer2 synthesizer) {
		this.synthesizer = synthesizer;
	}
	
    private void mixBlock(Voice voice, int[] samples, int offset, int count, int end) {
        // Flag 0x4 on a key still held (releaseTime < 0) makes the sample retrigger each time
        // the 20-bit phase in voice.fraction passes 0x100000.
        if ((synthesizer.controlFlags[voice.channel] & 0x4) != 0 && voice.releaseTime < 0) {
            // Phase step per output sample. runLength is the number of samples until the phase
            // reaches 0x100000: a step of 0x10000 from phase 0 gives (0x10000 + 0xfffff) / 0x10000
            // = 16.
            int sampleRateRatio = synthesizer.tuningRatio[voice.channel] / Audio.sampleRate;
            // the sample restarts each time the 20-bit phase wraps
            while (true) {
                int runLength = (sampleRateRatio + 0xfffff - voice.fraction) / sampleRateRatio;
                // No restart falls inside the block, so only the phase moves on.
                if (runLength > count) {
                    voice.fraction += sampleRateRatio * count;
                    break;
                }
                
                voice.oscillator.mix(samples, offset, runLength);
                offset += runLength;
                count -= runLength;
                // Keeps the phase past the wrap so the restart period does not drift.
                voice.fraction = (voice.fraction + sampleRateRatio * runLength) - 0x100000;
                
                // The fade lasts 10 ms of output or a quarter of the restart period, whichever is
                // shorter: at 22050 Hz and step 0x10000 that is min(220, 4) = 4 samples.
                int rampLength = Audio.sampleRate / 100;
                int candidate = 0x40000 / sampleRateRatio;
                if (candidate < rampLength) {
                    rampLength = candidate;
                }
                
                SampleVoice previous = voice.oscillator;
                // With channel gain 0 the new oscillator starts at the old target volume;
                // otherwise it starts silent and ramps up over the same length the old one fades
                // out.
                if (synthesizer.channelGain[voice.channel] == 0) {
                    voice.oscillator = SampleVoice.createAt(voice.sample, previous.getRate(), previous.getTargetVolume(), previous.getPan());
                } else {
                    voice.oscillator = SampleVoice.createAt(voice.sample, previous.getRate(), 0, previous.getPan());
                    synthesizer.applyVoiceVolume(voice, voice.patch.pitches[voice.note] < 0);
                    voice.oscillator.rampVolume(rampLength, previous.getTargetVolume());
                }
                
                // A negative entry in patch.pitches for the note makes the restarted oscillator
                // loop without end.
                if (voice.patch.pitches[voice.note] < 0) {
                    voice.oscillator.setLoopCount(-1);
                }
                
                // The old oscillator fades while mixed up to the end of the block; if still
                // ramping it goes into mixBuffer so later blocks finish the fade.
                previous.rampToSilence(rampLength);
                previous.mix(samples, offset, end - offset);
                if (previous.isRamping()) {
                    mixBuffer.add(previous);
                }
            }
        }
        
        voice.oscillator.mix(samples, offset, count);
    }
    
    /**
     * Does the same restart as mixBlock without output, accounting for at most one wrap: step
     * 0x10000, phase 0xF0000 and count 5 give 1 sample before the wrap, phase 0x40000 and 4
     * samples skipped on the new oscillator.
     */
    private void skipSamples(Voice voice, int count) {
        if ((synthesizer.controlFlags[voice.channel] & 0x4) != 0 && voice.releaseTime < 0) {
            int sampleRateRatio = synthesizer.tuningRatio[voice.channel] / Audio.sampleRate;
            int runLength = (sampleRateRatio + 0xfffff - voice.fraction) / sampleRateRatio;
            voice.fraction = (voice.fraction + sampleRateRatio * count) & 0xfffff;
            if (runLength <= count) {
                if (synthesizer.channelGain[voice.channel] == 0) {
                    voice.oscillator = SampleVoice.createAt(voice.sample, voice.oscillator.getRate(), voice.oscillator.getTargetVolume(), voice.oscillator.getPan());
                } else {
                    voice.oscillator = SampleVoice.createAt(voice.sample, voice.oscillator.getRate(), 0, voice.oscillator.getPan());
                    synthesizer.applyVoiceVolume(voice, voice.patch.pitches[voice.note] < 0);
                }
                
                if (voice.patch.pitches[voice.note] < 0) {
                    voice.oscillator.setLoopCount(-1);
                }
                
                count = voice.fraction / sampleRateRatio;
            }
        }
        
        voice.oscillator.skip(count);
    }

    /**
     * first and next share the list's cursor with mix and skip, so next continues from whichever
     * walk ran last; voices without an oscillator are passed over.
     */
    @Override
	public final SoundNode first() {
		Voice voice = (Voice)voices.startForward();
		if (voice == null) {
			return null;
		}

		if (voice.oscillator != null) {
			return voice.oscillator;
		} else {
			return next();
		}
	}

	@Override
	public final SoundNode next() {
		Voice voice;
		do {
			voice = (Voice)voices.nextForward();
			if (voice == null) {
				return null;
			}
		} while (voice.oscillator == null);

		return voice.oscillator;
	}

	@Override
	protected final int cost() {
		return 0;
	}

    @Override
    protected final void mix(int[] samples, int offset, int count) {
        // Fading oscillators from earlier restarts are mixed first.
        mixBuffer.mix(samples, offset, count);
        
        Voice voice = (Voice)voices.startForward();
        while (voice != null) {
            if (synthesizer.releaseIfDone(voice)) {
                voice = (Voice)voices.nextForward();
            } else {
                int position = offset;
                int remaining = count;
                
                while (true) {
                    // With count 256 and voice.remaining 100, 100 samples are mixed, then
                    // updateVoice gets position offset + 100 and 156 samples, and the loop
                    // continues with whatever remaining it leaves.
                    if (remaining <= voice.remaining) {
                        mixBlock(voice, samples, position, remaining, position + remaining);
                        voice.remaining -= remaining;
                        break;
                    }
                    
                    // The end passed is the block's end, so an oscillator faded out by a restart
                    // can keep sounding to the end of the block.
                    mixBlock(voice, samples, position, voice.remaining, position + remaining);
                    position += voice.remaining;
                    remaining -= voice.remaining;
                    // A true result ends this voice's work for the block.
                    if (synthesizer.updateVoice(voice, samples, position, remaining)) {
                        break;
                    }
                }
                
                voice = (Voice)voices.nextForward();
            }
        }
    }

    @Override
    protected final void skip(int count) {
        // Mirrors mix without output: updateVoice gets a null buffer and offset 0.
        mixBuffer.skip(count);
        
        Voice voice = (Voice)voices.startForward();
        while (voice != null) {
            if (synthesizer.releaseIfDone(voice)) {
                voice = (Voice)voices.nextForward();
            } else {
                int remaining = count;
                
                while (true) {
                    if (remaining <= voice.remaining) {
                        skipSamples(voice, remaining);
                        voice.remaining -= remaining;
                        break;
                    }
                    
                    skipSamples(voice, voice.remaining);
                    remaining -= voice.remaining;
                    if (synthesizer.updateVoice(voice, null, 0, remaining)) {
                        break;
                    }
                }
                
                voice = (Voice)voices.nextForward();
            }
        }
    }
}
