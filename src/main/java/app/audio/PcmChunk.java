package app.audio;

import app.collections.node.Linkable;

/**
 * PcmChunk - Container for decoded PCM audio data.
 * 
 * Holds a byte array of samples in a linkable node.
 * Simple data carrier with public field access.
 */
public final class PcmChunk extends Linkable
{

    /**
     * The raw PCM sample data.
     */
    public byte[] data;

    /**
     * The array is kept as given, not copied.
     */
    public PcmChunk(byte[] data) {
        this.data = data;
    }

    
}
