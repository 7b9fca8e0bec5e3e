package app.network.anim;

import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import data.index.ConfigType;
import app.io.Packet;
import app.curve.AnimationState;
import app.cache.Browser;
import app.actor.scene.Model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Animation sequence definition that defines a complete animation with multiple
 * frames, timing data, and playback properties, decoded from the sequence configs.
 */
public final class SequenceDefinition extends CacheNode {

    // --- Constants & Identity ---

    /**
     * The sequence id.
     */
    public int id;

    /**
     * The global sequence definition cache containing all loaded sequences.
     */
    public static LruCache sequenceCache = new LruCache(64);
    /**
     * Cache of loaded animations for reuse.
     */
    public static LruCache frameCache = new LruCache(100);
    /**
     * A further cache cleared together with the others.
     */
    public static LruCache groupCache = new LruCache(100);

    /**
     * Does nothing; clearAllCaches is the method that empties the caches.
     */
    public static void clearCaches() {
        // Intentionally empty.
    }
    /**
     * Array of frame IDs - each element combines frame group (high) and frame index (low)
     * as (frameGroup << 16) | frameIndex.
     */
    public int[] frameIds;
    /**
     * Values read before the frame ids in opcode 1.
     */
    public int[] frameGroups;
    /**
     * Default -1.
     */
    public int delay = -1;
    private int[] bones;
    private boolean[] flagSet;

    // --- Flags & State ---

    public boolean hasLoop;
    /**
     * Playback priority, default 5.
     */
    public int priority = 5;
    public boolean hasCustomLoop = false;
    public int bodyCount = -1;

    // --- Sound ---

    public int sourceId = -1;
    /**
     * Default 99; set by opcode 8.
     */
    public int maxTicks = 99;
    public int leftHand = -1;
    public int rightHand = -1;
    public int mode = 2;

    // --- Frame Replay ---

    /**
     * Secondary frame ids, packed like frameIds.
     */
    private int[] secondaryFrameIds;
    /**
     * Entries read by opcode 13.
     */
    private Browser[] frames;

    /**
     * Id of the animation state used instead of frame ids when non-negative.
     */
    private int replayMode = -1;
    /**
     * Start offset (opcode 16, first value).
     */
    private int startOffset = 0;
    /**
     * End offset (opcode 16, second value).
     */
    private int endOffset = 0;

    // --- Frame Maps ---

    /**
     * Entries keyed by id, read by opcode 15.
     */
    public Map<Integer, Browser> frameMap;

    // --- Decoding ---
    private static boolean useCompactFormat = true;

    private static boolean debugFlag = false;

    /**
     * Loads a SequenceDefinition from cache by ID, with caching.
     */
    public static SequenceDefinition getSequence(int id) {
        // --- Setup ---

        SequenceDefinition animationSequence = (SequenceDefinition) sequenceCache.get((long) id);
        // A missing config still produces and caches a defaulted definition, with id left at 0.
        if (animationSequence == null) {
            byte[] data = Archives.CONFIGS.getFileByRef(ConfigType.SEQUENCE, id);
            animationSequence = new SequenceDefinition();
            if (data != null) {
                animationSequence.decode(new Packet(data));
                animationSequence.id = id;
            }

            // --- Execute ---

            animationSequence.finalizeDefaults();
            sequenceCache.put(animationSequence, id);
        }
        return animationSequence;
    }

    /**
     * Decodes all animation sequence definition opcodes until terminator.
     */
    private void decode(Packet packet) {
        for (int opcode = packet.readUnsignedByte(); opcode != 0; opcode = packet
                .readUnsignedByte()) {

            // --- Execute ---

            decodeOpcode(packet, opcode);
        }
    }

    /**
     * Dispatches a single animation sequence opcode to the appropriate handler.
     */
    private void decodeOpcode(Packet packet, int opcode) {
        if (opcode == 1) {
            int frameCount = packet.readUnsignedShort();
            // Opcode 1 lays out all frameGroups, then the low halves of the ids, then the high
            // halves added with a shift of 16.
            frameGroups = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameGroups[i] = packet.readUnsignedShort();
            }
            frameIds = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameIds[i] = packet.readUnsignedShort();
            }
            for (int i = 0; i < frameCount; i++) {
                frameIds[i] += packet.readUnsignedShort() << 16;
            }
        } else if (opcode == 2) {
            delay = packet.readUnsignedShort();
        } else if (opcode == 3) {
            int length = packet.readUnsignedByte();
            bones = new int[length + 1];
            for (int i = 0; i < length; i++) {
                bones[i] = packet.readUnsignedByte();
            }
            // A large sentinel ends the bone list, so readers can stop without a length check.
            bones[length] = 9999999;
        } else if (opcode == 4) {
            hasLoop = true;
        } else if (opcode == 5) {
            priority = packet.readUnsignedByte();
        } else if (opcode == 6) {
            bodyCount = packet.readUnsignedShort();
        } else if (opcode == 7) {
            sourceId = packet.readUnsignedShort();
        } else if (opcode == 8) {
            maxTicks = packet.readUnsignedByte();
            hasCustomLoop = true;
        } else if (opcode == 9) {
            leftHand = packet.readUnsignedByte();
        } else if (opcode == 10) {
            rightHand = packet.readUnsignedByte();
        } else if (opcode == 11) {
            mode = packet.readUnsignedByte();
        } else if (opcode == 12) {
            int frameCount = packet.readUnsignedByte();
            secondaryFrameIds = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                secondaryFrameIds[i] = packet.readUnsignedShort();
            }
            for (int i = 0; i < frameCount; i++) {
                // High halves come after all low halves, as in opcode 1.
                secondaryFrameIds[i] += packet.readUnsignedShort() << 16;
            }
        } else if (opcode == 13) {
            int frameSetCount = packet.readUnsignedByte();
            frames = new Browser[frameSetCount];
            for (int i = 0; i < frameSetCount; i++) {
                frames[i] = readBrowser(packet);
            }
        } else if (opcode == 14) {
            replayMode = packet.readInt();
        } else if (opcode == 15) {
            int frameCount = packet.readUnsignedShort();
            frameMap = new HashMap<>();
            for (int i = 0; i < frameCount; i++) {
                int frameId = packet.readUnsignedShort();
                Browser frameAnimator = readBrowser(packet);
                frameMap.put(frameId, frameAnimator);
            }
        } else if (opcode == 16) {
            startOffset = packet.readUnsignedShort();
            endOffset = packet.readUnsignedShort();
        } else if (opcode == 17) {
            // Condition bytes are 0 to 255, so a 256-entry array covers every value.
            flagSet = new boolean[256];
            Arrays.fill(flagSet, false);
            int conditionCount = packet.readUnsignedByte();
            for (int i = 0; i < conditionCount; i++) {
                flagSet[packet.readUnsignedByte()] = true;
            }
        }
    }

    /**
     * Fill in default values for left/right hand when not specified by opcodes:
     * 2 if bone masks or a flag set are present, else 0.
     */
    private void finalizeDefaults() {
        if (leftHand == -1) {
            if (bones == null && flagSet == null) {
                leftHand = 0;
            } else {
                leftHand = 2;
            }
        }

        if (rightHand == -1) {
            if (bones == null && flagSet == null) {
                rightHand = 0;
            } else {
                rightHand = 2;
            }
        }
    }

    /**
     * Clears all animation caches (sequences, frame animations, and groups).
     */
    public static void clearAllCaches() {
        sequenceCache.clear();
        frameCache.clear();
        groupCache.clear();
    }

    /**
     * Calculates the difference between the end and start offsets.
     * 
     * @return end offset minus start offset
     */
    public final int getFrameDuration() {
        return endOffset - startOffset;
    }

    /**
     * Check if replay data is available.
     */
    public final boolean hasReplayData() {
        // A non-negative replayMode makes every model method use AnimationState instead of
        // frameIds.
        if (replayMode >= 0) {
            return true;
        }
        return false;
    }

    /**
     * @return Animator object or null if none exists
     */
    private AnimationState getReplayFrame() {
        if (this.hasReplayData()) {
            AnimationState frameAnimator = AnimationState.of(this.replayMode);
            return frameAnimator;
        } else {
            return null;
        }
    }

    /**
     * Returns the model for a specific frame in this sequence.
     */
    public final Model getFrameModel(Model model, int frame) {
        // --- Replay Check ---

        if (this.hasReplayData()) {
            return getSingleFrameModel(model, frame);
        }

        // --- Setup ---

        int frameId = frameIds[frame];
        int groupId = frameId >> 16;
        int fileId = frameId & 0xFFFF;
        AnimationLoader animation = AnimationLoader.getAnimation(groupId);
        if (animation == null) {
            // When the frame group is not yet loaded the model is copied unanimated.
            return model.copyModelSecondary(true);
        } else {
            AnimationLoader secondaryAnimation = null;
            int secondaryFrameId = 0;
            int secondaryFileId = 0;
            if (secondaryFrameIds != null && frame < secondaryFrameIds.length) {
                // --- Setup ---

                secondaryFrameId = secondaryFrameIds[frame];
                int secondaryGroupId = secondaryFrameId >> 16;
                secondaryFileId = secondaryFrameId & 0xFFFF;
                secondaryAnimation = AnimationLoader.getAnimation(secondaryGroupId);
            }
            Model animated;
            // 0xffff means no secondary frame; the check is on the low half, not the full packed
            // value.
            if (secondaryAnimation != null && secondaryFileId != 0xffff) {
                // The copy is flagged only if neither frame uses a scale transform.
                boolean flag = !animation.isFrameFlagged(fileId)
                        & !secondaryAnimation.isFrameFlagged(secondaryFileId);
                animated = model.copyModelSecondary(flag);
                animated.animateFrame(animation, fileId);
                animated.animateFrame(secondaryAnimation, secondaryFileId);

            } else {
                boolean flag = !animation.isFrameFlagged(fileId);
                animated = model.copyModelSecondary(flag);
                animated.animateFrame(animation, fileId);
            }
            return animated;
        }
    }

    /**
     * Returns a copy of the model animated to a single frame from this sequence.
     */
    public final Model getSingleFrameModel(Model model, int frame) {
        // --- Replay Mode ---

        if (this.hasReplayData()) {
            AnimationState frameAnimator = this.getReplayFrame();
            if (frameAnimator == null) {
                return model.copyModel(true);
            } else {
                boolean flag = !frameAnimator.isFlagged();
                Model model2 = model.copyModel(flag);
                model2.animateCurves(frameAnimator, frame);
                return model2;
            }
        }

        // --- Setup ---

        int groupId = frameIds[frame];
        int frameGroupId = groupId >> 16;
        int fileId = groupId & 0xffff;

        AnimationLoader animation = AnimationLoader.getAnimation(frameGroupId);
        if (animation == null) {
            return model.copyModel(true);
        }

        boolean flag = !animation.isFrameFlagged(fileId);

        Model animated = model.copyModel(flag);
        animated.animateFrame(animation, fileId);
        return animated;
    }

    /**
     * Returns a copy of the model with this sequence's frame blended with a frame
     * of another sequence.
     */
    public final Model blendFrames(Model to, int toFrameIndex, SequenceDefinition fromType, int fromFrameIndex) {
        // --- Setup ---

        Model model = to.copyModel(false);
        boolean reapplyOriginal = false;
        int originalToFrameIndex = toFrameIndex;

        // --- Setup ---

        SkeletonData animationSkeleton = null;
        AnimationLoader loadedFrame = null;

        // --- Resolve Frame Data ---

        // Determine start position and animator
        if (this.hasReplayData()) {
            AnimationState frameAnimator = this.getReplayFrame();

            if (frameAnimator == null) {
                return model;
            } else if (fromType.hasReplayData() && flagSet == null) {
                // Both sides have replay data and no flag set: apply only this frame
                model.animateCurves(frameAnimator, toFrameIndex);
                return model;
            } else {
                animationSkeleton = frameAnimator.skeleton;
                model.animate(animationSkeleton, frameAnimator, toFrameIndex, flagSet, false,
                        !fromType.hasReplayData());
            }
        } else {
            int frameId = frameIds[toFrameIndex];
            int group = frameId >> 16;
            toFrameIndex = frameId & 0xffff;
            loadedFrame = AnimationLoader.getAnimation(group);
            if (loadedFrame == null) {
                return fromType.getSingleFrameModel(to, fromFrameIndex);
            }

            // Check if we can use simple animation
            if (!fromType.hasReplayData() && (bones == null || fromFrameIndex == -1)) {
                model.animateFrame(loadedFrame, toFrameIndex);
                return model;
            }

            if (bones == null || fromFrameIndex == -1) {
                model.animateFrame(loadedFrame, toFrameIndex);
                return model;
            }

            // When the other side replays, this frame is deferred until after it.
            reapplyOriginal = fromType.hasReplayData();
            if (!reapplyOriginal) {
                model.animateGroups(loadedFrame, toFrameIndex, bones, false);
            }
        }

        // Apply the from frame animation
        if (fromType.hasReplayData()) {
            AnimationState frameAnimator = fromType.getReplayFrame();
            if (frameAnimator == null) {
                return model;
            }
            if (animationSkeleton == null) {
                animationSkeleton = frameAnimator.skeleton;
            }
            model.animate(animationSkeleton, frameAnimator, fromFrameIndex, flagSet, true, true);
        } else {
            int frameId = fromType.frameIds[fromFrameIndex];
            int groupId = frameId >> 16;
            fromFrameIndex = frameId & 0xffff;
            AnimationLoader framesLoaded = AnimationLoader.getAnimation(groupId);
            if (framesLoaded == null) {
                // If the other frames are missing, this side alone is shown, using the original
                // frame index since toFrameIndex may have been replaced by the file id here.
                return getSingleFrameModel(to, originalToFrameIndex);
            }
            model.animateGroups(framesLoaded, fromFrameIndex, bones, true);
        }

        // Apply this frame afterwards when it was deferred
        if (reapplyOriginal && loadedFrame != null) {
            model.animateGroups(loadedFrame, toFrameIndex, bones, false);
        }

        // --- Finalize ---

        model.invalidateBounds();

        return model;
    }

    /**
     * Returns a copy of the model animated to a single frame using the secondary copy.
     */
    public final Model getSecondaryFrameModel(Model model, int frame) {
        // --- Replay Check ---

        if (this.hasReplayData()) {
            AnimationState frameAnimator = this.getReplayFrame();
            if (frameAnimator == null) {
                return model.copyModelSecondary(true);
            }
            boolean flag = !frameAnimator.isFlagged();
            model = model.copyModelSecondary(flag);
            model.animateCurves(frameAnimator, frame);
            return model;
        }

        // --- Setup ---

        int frameId = frameIds[frame];
        int groupId = frameId >> 16;
        int fileId = frameId & 0xffff;
        AnimationLoader animation = AnimationLoader.getAnimation(groupId);
        if (animation == null) {
            return model.copyModelSecondary(true);
        }
        boolean flag = !animation.isFrameFlagged(fileId);
        model = model.copyModelSecondary(flag);
        model.animateFrame(animation, fileId);
        return model;
    }

    /**
     * Returns a copy of the model animated to a single frame, rotated by the given direction.
     */
    public final Model getRotatedFrameModel(Model model, int frame, int direction) {
        // --- Replay Check ---

        if (this.hasReplayData()) {
            AnimationState frameAnimator = AnimationState.of(this.replayMode);
            if (frameAnimator == null) {
                return model.copyModel(true);
            }
            boolean flag = !frameAnimator.isFlagged();
            Model m = model.copyModel(flag);
            // Only the low two bits matter; each rotation is undone after animating so the model
            // keeps its orientation.
            int rotation = direction & 0x3;
            if (rotation == 1) {
                m.rotateYNeg90();
            } else if (rotation == 2) {
                m.flipXZInPlace();
            } else if (rotation == 3) {
                m.flipXZ();
            }
            m.animateCurves(frameAnimator, frame);
            if (rotation == 1) {
                m.flipXZ();
            } else if (rotation == 2) {
                m.flipXZInPlace();
            } else if (rotation == 3) {
                m.rotateYNeg90();
            }
            return m;
        }

        // --- Setup ---

        int frameId = frameIds[frame];
        int groupId = frameId >> 16;
        int fileId = frameId & 0xffff;
        AnimationLoader animation = AnimationLoader.getAnimation(groupId);
        if (animation == null) {
            return model.copyModel(true);
        }
        direction &= 0x3;

        // --- Execute ---

        Model m = model.copyModel(!animation.isFrameFlagged(fileId));
        // Rotate into place, animate, then rotate back.
        if (direction == 1) {
            m.rotateYNeg90();
        } else if (direction == 2) {
            m.flipXZInPlace();
        } else if (direction == 3) {
            m.flipXZ();
        }
        m.animateFrame(animation, fileId);
        if (direction == 1) {
            m.flipXZ();
        } else if (direction == 2) {
            m.flipXZInPlace();
        } else if (direction == 3) {
            m.rotateYNeg90();
        }
        return m;
    }

    /**
     * Reads one Browser entry; returns null when its values are out of range.
     */
    private static Browser readBrowser(Packet packet) {
        int frameId;
        int frameDelay;
        int spawnTick;
        int clientTick;
        if (!useCompactFormat) {
            int packed = packet.readMediumAlt();
            spawnTick = packed & 0xF;
            // Compact-off layout in 24 bits: id above bit 8, delay in bits 4-6, spawn tick in bits
            // 0-3.
            frameId = packed >> 8;
            frameDelay = packed >> 4 & 0x7;
            clientTick = 0;
        } else {
            frameId = packet.readUnsignedShort();
            frameDelay = packet.readUnsignedByte();
            spawnTick = packet.readUnsignedByte();
            clientTick = packet.readUnsignedByte();
        }
        // A zero id or delay yields a null entry that stays in the array or map.
        if (frameId <= 0 || frameDelay <= 0 || spawnTick < 0 || clientTick < 0) {
            return null;
        }
        return new Browser(frameId, frameDelay, spawnTick, clientTick);
    }

    /**
     * Returns the entries read by opcode 13.
     */
    public final Browser[] getFrameSets() {
        return frames;
    }
}
