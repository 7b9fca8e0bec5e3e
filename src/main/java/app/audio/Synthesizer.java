/*
 * Renders a synthesized sound into a buffer of ints. load reads the description from a packet:
 * pitch and volume envelopes, optional vibrato, tremolo and gate pairs, up to five voices, echo
 * and a filter. load must run before render, which depends on those fields. render sums the
 * voices, then applies the gate, the echo and a time-varying filter in turn and clamps the result
 * to 16-bit range. The buffer and the per-voice scratch arrays are static, so all instances share
 * them and each render overwrites the previous result.
 */
package app.audio;

import app.io.Packet;
import java.util.Random;

public final class Synthesizer {
    /**
     * render's sampleCount must not exceed this buffer's 220500 length.
     */
    private static int[] mixBuffer;
    private static int[] noiseTable = new int[32768];
    private static int[] sineTable;
    private static int[] phases;
    private static int[] delays;
    private static int[] gains;
    private static int[] increments;
    private static int[] bases;
    private Envelope2 pitchEnv;
    private Envelope2 volumeEnv;
    private Envelope2 vibratoEnv;
    private Envelope2 vibratoLfo;
    private Envelope2 tremoloEnv;
    private Envelope2 tremoloLfo;
    private Envelope2 pulseEnv;
    private Envelope2 pulseLfo;
    /**
     * For each voice, waveforms holds its level in percent (nonzero means the voice plays),
     * pitchOffsets a signed exponent of the pitch factor, and delayTimes a start delay in render's
     * time units.
     */
    private int[] waveforms = new int[]{0, 0, 0, 0, 0};
    private int[] pitchOffsets = new int[]{0, 0, 0, 0, 0};
    private int[] delayTimes = new int[]{0, 0, 0, 0, 0};
    private int echoDelay = 0;
    private int echoFeedback = 100;
    private IirCoefficients filter;
    private Envelope2 filterEnv;
    /**
     * Read by load as unsigned 16-bit values; these defaults apply until then.
     */
    int duration = 500;
    int loopStart = 0;

    Synthesizer() {
    }

    final int[] render(int sampleCount, int rate) {
        Audio.zeroFill(mixBuffer, 0, sampleCount);
        // Below 10 the result is silence.
        if (rate < 10) {
            return mixBuffer;
        }
        // ratio is samples per time unit. Delays are multiplied by it, and a frequency f becomes
        // f*32.768/ratio phase steps per sample, with 32768 steps making one wave cycle. With
        // ratio 22.05, f = 440 gives 653.
        double ratio = (double) sampleCount / ((double) rate + 0.0D);
        this.pitchEnv.reset();
        this.volumeEnv.reset();
        int vibratoSpan = 0;
        int vibratoBase = 0;
        int vibratoPhase = 0;
        if (this.vibratoEnv != null) {
            this.vibratoEnv.reset();
            this.vibratoLfo.reset();
            vibratoSpan = (int) ((this.vibratoEnv.endOffset - this.vibratoEnv.startOffset) * 32.768 / ratio);
            vibratoBase = (int) (this.vibratoEnv.startOffset * 32.768 / ratio);
        }

        int tremoloSpan = 0;
        int tremoloBase = 0;
        int tremoloPhase = 0;
        if (this.tremoloEnv != null) {
            this.tremoloEnv.reset();
            this.tremoloLfo.reset();
            tremoloSpan = (int) ((this.tremoloEnv.endOffset - this.tremoloEnv.startOffset) * 32.768 / ratio);
            tremoloBase = (int) (this.tremoloEnv.startOffset * 32.768 / ratio);
        }

        for (int voice = 0; voice < 5; ++voice) {
            if (this.waveforms[voice] != 0) {
                phases[voice] = 0;
                delays[voice] = (int) ((double) this.delayTimes[voice] * ratio);
                // Turns the level in percent into a Q14 gain: 100 gives 16384.
                gains[voice] = (this.waveforms[voice] << 14) / 100;
                // Each pitch offset unit multiplies the voice's frequency range by the fixed
                // factor. increments scales the pitch envelope's output, and bases is the start
                // frequency.
                increments[voice] = (int) ((this.pitchEnv.endOffset - this.pitchEnv.startOffset) * 32.768 * Math.pow(1.0057929410678534D, (double) this.pitchOffsets[voice]) / ratio);
                bases[voice] = (int) (this.pitchEnv.startOffset * 32.768 / ratio);
            }
        }

        for (int position = 0; position < sampleCount; ++position) {
            int pitch = this.pitchEnv.nextValue(sampleCount);
            int volume = this.volumeEnv.nextValue(sampleCount);
            if (this.vibratoEnv != null) {
                int vibratoRate = this.vibratoEnv.nextValue(sampleCount);
                // The vibrato LFO's value sets the wave amplitude, which is halved and added to
                // the pitch. The vibrato envelope's value, taken over 65536, moves the LFO rate
                // between its start and end frequencies.
                pitch += applyWave(vibratoPhase, this.vibratoLfo.nextValue(sampleCount), this.vibratoEnv.flags) >> 1;
                vibratoPhase = vibratoPhase + vibratoBase + (vibratoRate * vibratoSpan >> 16);
            }

            if (this.tremoloEnv != null) {
                int tremoloRate = this.tremoloEnv.nextValue(sampleCount);
                // Halving the wave and adding 32768 gives a factor near 1.0 in Q15, so a zero wave
                // leaves the volume unchanged.
                volume = volume * ((applyWave(tremoloPhase, this.tremoloLfo.nextValue(sampleCount), this.tremoloEnv.flags) >> 1) + 32768) >> 15;
                tremoloPhase = tremoloPhase + tremoloBase + (tremoloRate * tremoloSpan >> 16);
            }

            for (int voice = 0; voice < 5; ++voice) {
                int target;
                // A delayed voice starts at delays[voice]. Samples that would land past the end
                // are dropped, and the voice's phase then stops advancing.
                if (this.waveforms[voice] != 0 && (target = delays[voice] + position) < sampleCount) {
                    // Every voice uses the pitch envelope's wave shape from its flags.
                    mixBuffer[target] += applyWave(phases[voice], volume * gains[voice] >> 15, this.pitchEnv.flags);
                    phases[voice] += (pitch * increments[voice] >> 16) + bases[voice];
                }
            }
        }

        if (this.pulseEnv != null) {
            this.pulseEnv.reset();
            this.pulseLfo.reset();
            int counter = 0;
            // The gate starts closed, which mutes, and flips each time counter reaches period.
            // Closed spans take their length from the envelope value and open spans from the LFO
            // value; a period of 2560 flips after 10 samples.
            boolean enabled = true;

            for (int position = 0; position < sampleCount; ++position) {
                int level = this.pulseEnv.nextValue(sampleCount);
                int threshold = this.pulseLfo.nextValue(sampleCount);
                int period;
                if (enabled) {
                    period = (level * (this.pulseEnv.endOffset - this.pulseEnv.startOffset) >> 8) + this.pulseEnv.startOffset;
                } else {
                    period = (threshold * (this.pulseEnv.endOffset - this.pulseEnv.startOffset) >> 8) + this.pulseEnv.startOffset;
                }

                counter += 256;
                if (counter >= period) {
                    counter = 0;
                    enabled = !enabled;
                }

                if (enabled) {
                    mixBuffer[position] = 0;
                }
            }
        }

        if (this.echoDelay > 0 && this.echoFeedback > 0) {
            int delay = (int) ((double) this.echoDelay * ratio);
            // Runs forward in place, so each echo reads samples that already hold earlier echoes,
            // and the repeats fade geometrically; feedback 50 halves each repeat.
            for (int position = delay; position < sampleCount; ++position) {
                mixBuffer[position] += mixBuffer[position - delay] * this.echoFeedback / 100;
            }
        }

        if (this.filter.sectionCount[0] > 0 || this.filter.sectionCount[1] > 0) {
            this.filterEnv.reset();
            // The two counts are the feedforward and feedback orders. The output at pos comes from
            // inputs at pos..pos+forwardCount, which are not yet overwritten, and from outputs
            // before pos. Filtering in place therefore works only in this forward order.
            int envValue = this.filterEnv.nextValue(sampleCount + 1);
            int forwardCount = this.filter.computeCoefficients(0, (float) envValue / 65536.0F);
            int backwardCount = this.filter.computeCoefficients(1, (float) envValue / 65536.0F);
            // Sounds shorter than the combined orders are left unfiltered.
            if (sampleCount >= forwardCount + backwardCount) {
                int pos = 0;
                int limit = backwardCount;
                if (backwardCount > sampleCount - forwardCount) {
                    limit = sampleCount - forwardCount;
                }

                // Warm-up: feedback only over the samples already produced
                for (; pos < limit; ++pos) {
                    // The gain and coefficients are Q16 values, and the products are formed in
                    // long so they cannot overflow int.
                    int sample = (int) ((long) mixBuffer[pos + forwardCount] * (long) IirCoefficients.fixedGain >> 16);

                    for (int k = 0; k < forwardCount; ++k) {
                        sample += (int) ((long) mixBuffer[pos + forwardCount - 1 - k] * (long) IirCoefficients.fixedCoefficients[0][k] >> 16);
                    }

                    for (int k = 0; k < pos; ++k) {
                        sample -= (int) ((long) mixBuffer[pos - 1 - k] * (long) IirCoefficients.fixedCoefficients[1][k] >> 16);
                    }

                    mixBuffer[pos] = sample;
                    envValue = this.filterEnv.nextValue(sampleCount + 1);
                }

                // Coefficients are recomputed every 128 samples
                int blockEnd = 128;
                while (true) {
                    if (blockEnd > sampleCount - forwardCount) {
                        blockEnd = sampleCount - forwardCount;
                    }

                    for (; pos < blockEnd; ++pos) {
                        int sample = (int) ((long) mixBuffer[pos + forwardCount] * (long) IirCoefficients.fixedGain >> 16);

                        for (int k = 0; k < forwardCount; ++k) {
                            sample += (int) ((long) mixBuffer[pos + forwardCount - 1 - k] * (long) IirCoefficients.fixedCoefficients[0][k] >> 16);
                        }

                        for (int k = 0; k < backwardCount; ++k) {
                            sample -= (int) ((long) mixBuffer[pos - 1 - k] * (long) IirCoefficients.fixedCoefficients[1][k] >> 16);
                        }

                        mixBuffer[pos] = sample;
                        envValue = this.filterEnv.nextValue(sampleCount + 1);
                    }

                    if (pos >= sampleCount - forwardCount) {
                        // Tail: no more input samples ahead of the current position
                        for (; pos < sampleCount; ++pos) {
                            int sample = 0;

                            // k starts where pos+forwardCount-1-k drops to sampleCount-1, so
                            // inputs past the end count as zero; the gain term is left out for the
                            // same reason.
                            for (int k = pos + forwardCount - sampleCount; k < forwardCount; ++k) {
                                sample += (int) ((long) mixBuffer[pos + forwardCount - 1 - k] * (long) IirCoefficients.fixedCoefficients[0][k] >> 16);
                            }

                            for (int k = 0; k < backwardCount; ++k) {
                                sample -= (int) ((long) mixBuffer[pos - 1 - k] * (long) IirCoefficients.fixedCoefficients[1][k] >> 16);
                            }

                            mixBuffer[pos] = sample;
                            this.filterEnv.nextValue(sampleCount + 1);
                        }
                        break;
                    }

                    // The newest filter envelope value sets the coefficients for the next 128
                    // samples.
                    forwardCount = this.filter.computeCoefficients(0, (float) envValue / 65536.0F);
                    backwardCount = this.filter.computeCoefficients(1, (float) envValue / 65536.0F);
                    blockEnd += 128;
                }
            }
        }

        // The echo and the filter can push values past 16-bit range, so the final mix is clamped
        // to -32768..32767.
        for (int position = 0; position < sampleCount; ++position) {
            if (mixBuffer[position] < -32768) {
                mixBuffer[position] = -32768;
            }

            if (mixBuffer[position] > 32767) {
                mixBuffer[position] = 32767;
            }
        }

        return mixBuffer;
    }

    /**
     * The phase is taken modulo 32768. Waveform 1 gives a square wave, 2 the sine table scaled by
     * the amplitude in Q14, and 3 a saw rising from -amplitude toward +amplitude. Waveform 4 gives
     * ±amplitude noise that steps once every 2607 phase units, and any other value gives silence.
     */
    private static int applyWave(int phase, int amplitude, int waveform) {
        if (waveform == 1) {
            return (phase & 32767) < 16384 ? amplitude : -amplitude;
        } else if (waveform == 2) {
            return sineTable[phase & 32767] * amplitude >> 14;
        } else if (waveform == 3) {
            return (amplitude * (phase & 32767) >> 14) - amplitude;
        } else {
            return waveform == 4 ? amplitude * noiseTable[phase / 2607 & 32767] : 0;
        }
    }

    final void load(Packet packet) {
        this.pitchEnv = new Envelope2();
        this.pitchEnv.read(packet);
        this.volumeEnv = new Envelope2();
        this.volumeEnv.read(packet);
        int marker;
        // A zero marker byte means the pair is absent and is consumed. Otherwise the packet steps
        // back over the byte, because it begins the envelope's own data.
        if ((marker = packet.readUnsignedByte()) != 0) {
            packet.position--;
            this.vibratoEnv = new Envelope2();
            this.vibratoEnv.read(packet);
            this.vibratoLfo = new Envelope2();
            this.vibratoLfo.read(packet);
        }

        if ((marker = packet.readUnsignedByte()) != 0) {
            packet.position--;
            this.tremoloEnv = new Envelope2();
            this.tremoloEnv.read(packet);
            this.tremoloLfo = new Envelope2();
            this.tremoloLfo.read(packet);
        }

        if ((marker = packet.readUnsignedByte()) != 0) {
            packet.position--;
            this.pulseEnv = new Envelope2();
            this.pulseEnv.read(packet);
            this.pulseLfo = new Envelope2();
            this.pulseLfo.read(packet);
        }

        int value;
        // The voice list ends at a zero value. A sixth nonzero value throws before any write,
        // since the arrays hold five voices.
        for (int voice = 0; voice < 10 && (value = packet.readSmartNoOffset()) != 0; ++voice) {
            if (voice >= this.waveforms.length) {
                throw new IllegalArgumentException("Too many voices: " + (voice + 1));
            }
            this.waveforms[voice] = value;
            this.pitchOffsets[voice] = packet.readSmallSigned();
            this.delayTimes[voice] = packet.readSmartNoOffset();
        }

        this.echoDelay = packet.readSmartNoOffset();
        this.echoFeedback = packet.readSmartNoOffset();
        this.duration = packet.readUnsignedShort();
        this.loopStart = packet.readUnsignedShort();
        this.filter = new IirCoefficients();
        this.filterEnv = new Envelope2();
        IirCoefficients filter = this.filter;
        Envelope2 filterEnv = this.filterEnv;
        // The high nibble gives the forward section count and the low nibble the backward one;
        // 0x21 gives 2 and 1.
        int sections = packet.readUnsignedByte();
        filter.sectionCount[0] = sections >> 4;
        filter.sectionCount[1] = sections & 15;
        if (sections != 0) {
            filter.gainBounds[0] = packet.readUnsignedShort();
            filter.gainBounds[1] = packet.readUnsignedShort();
            int mask = packet.readUnsignedByte();

            for (int direction = 0; direction < 2; ++direction) {
                for (int section = 0; section < filter.sectionCount[direction]; ++section) {
                    filter.frequencyTable[direction][0][section] = packet.readUnsignedShort();
                    filter.amplitudeTable[direction][0][section] = packet.readUnsignedShort();
                }
            }

            for (int direction = 0; direction < 2; ++direction) {
                for (int section = 0; section < filter.sectionCount[direction]; ++section) {
                    // Bit direction*4+section says an end value is stored; otherwise the end
                    // equals the start. Bit 5, for example, is backward section 1.
                    if ((mask & 1 << (direction << 2) << section) != 0) {
                        filter.frequencyTable[direction][1][section] = packet.readUnsignedShort();
                        filter.amplitudeTable[direction][1][section] = packet.readUnsignedShort();
                    } else {
                        filter.frequencyTable[direction][1][section] = filter.frequencyTable[direction][0][section];
                        filter.amplitudeTable[direction][1][section] = filter.amplitudeTable[direction][0][section];
                    }
                }
            }

            // Points are read only when a section or the gain changes between start and end;
            // otherwise none are read.
            if (mask != 0 || filter.gainBounds[1] != filter.gainBounds[0]) {
                filterEnv.readPoints(packet);
            }
        } else {
            filter.gainBounds[1] = 0;
            filter.gainBounds[0] = 0;
        }
    }

    static {
        // The fixed seed makes the ±1 noise table the same on every run.
        Random random = new Random(0L);
        for (int index = 0; index < 32768; ++index) {
            noiseTable[index] = (random.nextInt() & 2) - 1;
        }

        sineTable = new int[32768];

        for (int index = 0; index < 32768; ++index) {
            sineTable[index] = (int) (Math.sin((double) index / 5215.1903D) * 16384.0D);
        }

        mixBuffer = new int[220500];
        phases = new int[5];
        delays = new int[5];
        gains = new int[5];
        increments = new int[5];
        bases = new int[5];
    }
}
