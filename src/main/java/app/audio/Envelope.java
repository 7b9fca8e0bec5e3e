package app.audio;

/**
 * Per-key envelope data decoded by Patch; null point arrays mean that part is absent.
 */
public final class Envelope {
    byte[] levelPoints;
    byte[] ratePoints;
    int pointCount;
    int attack;
    int decay;
    int sustain;
    int release;
    int delay;
    int hold;

    Envelope() {
    }
}
