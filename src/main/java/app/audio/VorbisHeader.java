package app.audio;

import app.collections.node.Linkable;

/**
 * VorbisHeader - Base class for parsed Vorbis header objects.
 */
public abstract class VorbisHeader extends Linkable
{

    public int size;

    /**
     * Subclasses fill size.
     */
    VorbisHeader() {
        
    }
}
