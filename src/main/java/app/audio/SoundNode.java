/*
 * Base for nodes in the mix tree. Subclasses supply children, cost, mix and skip, and SoundMixer
 * uses nextNode and bucket for its volume lists.
 */
package app.audio;

import app.collections.node.Linkable;

/* 音频节点基类 */
public abstract class SoundNode extends Linkable {
    public volatile boolean enabled;
    SoundNode nextNode;
    int bucket;
    public VorbisHeader envelope;

    protected SoundNode() {
        enabled = true;
    }

    public abstract SoundNode next();

    public abstract SoundNode first();

    protected abstract int cost();

    protected abstract void mix(int[] data, int offset, int length);

    protected abstract void skip(int length);

    int getVolume() {
        return 255;
    }

    /**
     * Disabled nodes still advance through skip, keeping their position in step.
     */
    final void render(int[] data, int offset, int length) {
        if (this.enabled) {
            this.mix(data, offset, length);
        } else {
            this.skip(length);
        }
    }
}
