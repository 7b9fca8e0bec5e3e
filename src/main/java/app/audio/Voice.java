package app.audio;

import app.collections.node.Linkable;

/**
 * One sounding note of the MIDI synthesizer: the patch key it plays, its envelope and glide state,
 * and the SampleVoice that renders it. Voices live in the synthesizer's VoiceRenderer list.
 * Envelope times advance by 128 per update scaled by the key, and update every remaining frames.
 */
public final class Voice extends Linkable {
    /**
     * The MIDI channel the voice plays on.
     */
    int channel;
    Patch patch;
    Sample sample;
    Envelope envelope;
    SampleVoice oscillator;
    /** The patch's exclusive group for this key, -1 for none. */
    int exclusiveGroup;
    /**
     * The MIDI key number, 0..127 as the MIDI standard defines it.
     */
    int note;
    /** Loudness from velocity and the patch's key volume. */
    int amplitude;
    /** The key's pan, 0..128. */
    int pan;
    /** Pitch in 1/256 semitones relative to the sample's root key. */
    int basePitch;
    /** Time along the exponential decay. */
    int decayTime;
    /** Time along the attack envelope, and the index of its current (time, level) pair. */
    int attackTime;
    int attackIndex;
    /** -1 while the key is held; from the note-off on, the time along the release envelope. */
    int releaseTime;
    /**
     * Index of the current (time, level) pair of the release envelope, as attackIndex is for the
     * attack.
     */
    int releaseIndex;
    /** Pitch still to glide, in 1/256 semitones, scaled by glideFactor/4096 as it counts down. */
    int glideOffset;
    int glideFactor;
    /** Updates since the note started, and the vibrato's 9-bit phase. */
    int vibratoTime;
    /**
     * Wraps at 512, the range its 9 bits hold.
     */
    int vibratoPhase;
    /** The 20-bit retrigger phase used while the channel repeats its notes. */
    int fraction;
    /** Frames left until the next update, which also is how long volume ramps take. */
    int remaining;

    Voice() {
    }

    /**
     * Drops the sample and its player; the voice then sounds no more and is removed once it is
     * released.
     */
    void clear() {
        // Only the references are dropped. The voice stays linked, and its envelope, pitch and
        // timing fields keep their values.
        patch = null;
        sample = null;
        envelope = null;
        oscillator = null;
    }
}
