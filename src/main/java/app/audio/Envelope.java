package app.audio;

/**
 * Per-key envelope data decoded by Patch; null point arrays mean that part is absent. The point
 * arrays hold (time, level) byte pairs, levels in 64ths.
 */
public final class Envelope {
    /** Runs from the note's start at level 64; the voice ends on reaching its last pair, at 0. */
    byte[] attack;
    /** Runs from the note-off; the voice ends at its last pair. */
    byte[] release;
    /** Exponential decay speed from the note's start, 0 for none. */
    int decay;
    /** How strongly each envelope's speed follows the key, 0 for not at all. */
    int attackRate;
    int decayRate;
    int releaseRate;
    /** Vibrato speed (phase step per update), depth, and the updates it takes to fade in. */
    int vibratoRate;
    int vibratoDepth;
    int vibratoDelay;

    Envelope() {
    }
}
