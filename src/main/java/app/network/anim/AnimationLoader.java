/*
 * Loads the frame files of one animation group, pairs each frame with the skeleton named by its
 * first two bytes, and keeps loaded groups in SequenceDefinition.frameCache. getAnimation returns
 * a cached group or calls validate, which first checks that every frame file and its skeleton file
 * are present and only then runs the constructor to decode them. A missing file or any exception
 * while decoding gives null, and null is never cached, so a later call tries again. Within one
 * group, each skeleton is loaded once and shared by every frame that names it.
 */
package app.network.anim;

import app.cache.Archives;
import app.collections.node.CacheNode;
import app.collections.node.LinkList;

/**
 * A loaded frame group: frames is an array of AnimationFrames, one per file
 * in the group.
 */
public final class AnimationLoader extends CacheNode {

    public AnimationFrames[] frames;

    /**
     * Creates a new AnimationLoader instance.
     */
    private AnimationLoader(int frameGroupId, boolean isBase) {

        // --- Setup ---

        LinkList skeletons = new LinkList();
        // The array is sized by the file count but indexed by file id below, so every file id must
        // be less than that count.
        frames = new AnimationFrames[Archives.ANIMATIONS.getFileCount(frameGroupId)];
        int[] frameGroupFileIds = Archives.ANIMATIONS.getFileIds(frameGroupId);
        int i = 0;
        while (i < frameGroupFileIds.length) {
            byte[] frameGroup = Archives.ANIMATIONS.getFile(frameGroupId, frameGroupFileIds[i]);
            SkeletonData anim = null;
            // The first two bytes are an unsigned big-endian skeleton id; for example, bytes 0x01
            // and 0x2C give (1 << 8) | 44 = 300.
            int rawFrameId = (frameGroup[0] & 0xff) << 8 | frameGroup[1] & 0xff;

            // --- Execute ---

            // Reuse a skeleton already loaded for this group.
            SkeletonData animation = (SkeletonData) skeletons.startForward();
            // This is a linear scan over the skeletons already loaded for this group only; the
            // list is not shared across groups.
            while (true) {
                if (animation == null) {
                    break;
                }
                if (rawFrameId == animation.groupId) {
                    anim = animation;
                    break;
                }
                animation = (SkeletonData) skeletons.nextForward();
            }
            if (anim == null) {

                // --- Execute ---

                byte[] animData;
                // validate always passes false, so the group-per-skeleton layout is the path in
                // use and matches the file validate checked.
                if (isBase) {
                    animData = Archives.SKELETONS.getFile(0, rawFrameId);
                } else {
                    animData = Archives.SKELETONS.getFile(rawFrameId, 0);
                }
                anim = new SkeletonData(rawFrameId, animData);
                skeletons.addLast(anim);
            }
            frames[frameGroupFileIds[i]] = new AnimationFrames(frameGroup, anim);
            i++;
        }
    }

    /**
     * Loads an animation group, returning the cached instance if present.
     */
    public static AnimationLoader getAnimation(int frameGroupId) {

        // --- Setup ---

        AnimationLoader cached = (AnimationLoader) SequenceDefinition.frameCache.get((long) frameGroupId);
        if (cached != null) {
            return cached;
        }
        AnimationLoader result = validate(frameGroupId, false);
        if (result != null) {
            // The group is stored under its own id, so the next lookup for that id returns this
            // instance.
            SequenceDefinition.frameCache.put(result, frameGroupId);
        }
        return result;
    }

    /**
     * Validates all animation frame groups exist, returns null if any are missing.
     */
    private static AnimationLoader validate(int frameGroupId, boolean isBase) {
        boolean valid = true;
        int[] frameGroupFileIds = Archives.ANIMATIONS.getFileIds(frameGroupId);
        int i = 0;
        for (; i < frameGroupFileIds.length; i++) {
            byte[] frameGroup = Archives.ANIMATIONS.getFileAt(frameGroupId, frameGroupFileIds[i]);
            if (frameGroup == null) {
                valid = false;
            } else {
                int rawFrameId = (frameGroup[0] & 0xff) << 8 | frameGroup[1] & 0xff;
                byte[] animData = Archives.SKELETONS.getFile(rawFrameId, 0);
                if (animData == null) {
                    valid = false;
                }
            }
        }
        if (!valid) {
            return null;
        }
        try {
            return new AnimationLoader(frameGroupId, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns whether the given frame uses a transform of type 5.
     */
    public final boolean isFrameFlagged(int frameGroupId) {
        // The argument is a file id within this group and is used directly as an index into
        // frames.
        return frames[frameGroupId].hasScaleFrames;
    }
}
