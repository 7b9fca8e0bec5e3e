/*
 * Wraps a scene model that is rebuilt on every getModel call and can be posed by an animation
 * sequence timed against Client.cycle. The constructor picks the starting frame and cycle stamp.
 * It either copies them from a replaced AnimatedModel playing the same mode-0 sequence or
 * randomises them. getModel advances frameIndex by the cycles since that stamp, loops or ends the
 * sequence, and builds the model seated on the mean height of its footprint's corners. Playback
 * only advances when getModel is called.
 */
package app.scene2;

import app.Client;
import app.actor.Renderable;
import app.actor.scene.Model;
import app.network.anim.SequenceDefinition;
import app.npc.ModelHeader;

public final class AnimatedModel extends Renderable {

    private final int modelId;
    private final int variant;
    private final int orientation;
    private final int level;
    private final int offsetX;
    private final int offsetY;

    private SequenceDefinition animation;
    private int frameIndex;
    /**
     * Client.cycle up to which frameIndex has been advanced; after each step it is set to the
     * cycle minus any leftover, so partial progress through a frame carries over.
     */
    private int elapsed;

    public AnimatedModel(int modelId, int variant, int orientation, int level, int offsetX, int offsetY, int animationId, boolean randomStart, Renderable old) {
        this.modelId = modelId;
        this.variant = variant;
        this.orientation = orientation;
        this.level = level;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (animationId != -1) {
            if (Client.isLoggedIn() && modelId != 26671) {
                // Packs the elapsed cycles above the frame index and flags it with the sign bit
                this.frameIndex |= 0x80000000 | Client.cycle - elapsed << 16 | frameIndex;
            }
            animation = SequenceDefinition.getSequence(animationId);
            frameIndex = 0;
            // One cycle before now, so the first getModel call sees a delta of at least 1 even if
            // the cycle has not moved.
            elapsed = Client.cycle - 1;
            AnimatedModel previous;
            // Continuity applies only to mode-0 sequences: the replaced object's frame and stamp
            // are taken so the animation does not restart.
            if (animation.mode == 0 && old != null && old instanceof AnimatedModel && (previous = (AnimatedModel) old).animation == animation) {
                frameIndex = previous.frameIndex;
                elapsed = previous.elapsed;
            } else {
                if (randomStart && animation.delay != -1) {
                    if (!animation.hasReplayData()) {
                        frameIndex = (int) (Math.random() * animation.frameIds.length);
                        // Also backdates the stamp by a random part of the chosen frame's length,
                        // so the first step lands partway through that frame.
                        elapsed -= (int) (Math.random() * animation.frameGroups[frameIndex]);
                    } else {
                        frameIndex = (int) (Math.random() * animation.getFrameDuration());
                    }
                }
            }
        }
    }

    @Override
    public final Model getModel() {
        Model m = null;
        try {
            // A negative index carries packed data; keep only the low 16 bits
            if (frameIndex < 0) {
                frameIndex = (frameIndex ^ Integer.MIN_VALUE) & 0xFFFF;
            }
            if (animation != null) {
                int delta = Client.cycle - elapsed;
                // Caps catch-up at 100 cycles for sequences with a positive delay, which bounds
                // the frame walk below after a long pause.
                if (delta > 100 && animation.delay > 0) {
                    delta = 100;
                }
                if (!animation.hasReplayData()) {
                    // Consumes whole frames while delta exceeds the current frame's length: with
                    // lengths {5,5,5}, index 0 and delta 12 it stops at index 2 with delta 2. A
                    // delta equal to the length does not advance.
                    while (delta > animation.frameGroups[frameIndex]) {
                        delta -= animation.frameGroups[frameIndex];
                        ++frameIndex;
                        if (frameIndex >= animation.frameIds.length) {
                            // Past the last frame it steps back delay frames to loop: with 3
                            // frames and delay 2 the index becomes 1. A delay of -1 gives 4, which
                            // is out of range and ends the sequence.
                            frameIndex -= animation.delay;
                            if (frameIndex >= 0 && frameIndex < animation.frameIds.length) {
                                continue;
                            }
                            animation = null;
                            break;
                        }
                    }
                } else {
                    int duration = animation.getFrameDuration();
                    // Here frameIndex counts cycles rather than frames. Past the duration it
                    // rewinds to duration minus delay, e.g. 20 - 4 = 16, while a delay of -1 gives
                    // 21, which ends the sequence.
                    frameIndex += delta;
                    delta = 0;
                    if (frameIndex >= duration) {
                        frameIndex = duration - animation.delay;
                        if (frameIndex < 0 || frameIndex > duration) {
                            animation = null;
                        }
                    }
                }
                elapsed = Client.cycle - delta;
            }
            ModelHeader h = ModelHeader.load(modelId);
            if (h.alternateIds != null) {
                h = h.resolveAlternate();
            }
            if (h == null) {
                return null;
            }
            int width = h.sizeX;
            int depth = h.sizeY;
            if (orientation == 1 || orientation == 3) {
                width = h.sizeY;
                depth = h.sizeX;
            }
            // Corner tile indices of the footprint: width 3 with offsetX 10 gives west 11 and east
            // 12.
            int west = (width >> 1) + offsetX;
            int east = (width + 1 >> 1) + offsetX;
            int south = (depth >> 1) + offsetY;
            int north = (depth + 1 >> 1) + offsetY;
            int[][] heights = RenderState.tileHeights[level];
            // The four corner heights are summed before the shift, giving their mean.
            int height = heights[east][north] + heights[west][north]
                    + heights[east][south] + heights[west][south] >> 2;
            // Local-unit centre, 128 per tile plus half the width: offsetX 10 and width 3 give
            // 1280 + 192 = 1472.
            int centerX = (offsetX << 7) + (width << 6);
            int centerY = (offsetY << 7) + (depth << 6);
            m = h.toModel(variant, orientation, heights, centerX, height, centerY, animation, frameIndex);
        } finally {
            // Runs even when loading or building throws, so the field is not left in its packed
            // negative form.
            if (frameIndex < 0) {
                frameIndex = (frameIndex ^ Integer.MIN_VALUE) & 0xFFFF;
            }
        }
        return m;
    }

    /**
     * Current sequence, or null if none was given or getModel has ended playback.
     */
    public final SequenceDefinition getAnimation() {
        return animation;
    }

}
