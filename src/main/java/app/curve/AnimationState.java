package app.curve;

import app.cache.Archives;
import app.cache.lru.LruCache;
import app.collections.node.CacheNode;
import app.io.Packet;
import app.network.anim.SkeletonData;

/**
 * A curve-driven ("replay") animation: spline curves that pose the bones of a skeleton's
 * CurveTrack, and curves that add to the face alpha of the skeleton's alpha transforms (type 5).
 * <p>
 * An id packs a frame-store group above bit 16 and a file below, like a sequence's frame ids.
 * The file holds: the skeleton id (unsigned short; the skeleton is file (id, 0) of the skeleton
 * store), the curve format version (unsigned byte, handed to SplineCurve.read), the curve count
 * (unsigned short), and per curve its target (unsigned byte: 0 a bone, 1 a skeleton transform),
 * the bone or transform index (unsigned short), the channel (unsigned byte: for a bone 0-2
 * translation, 3-5 rotation, 6-8 scale, as Node keeps them; for a transform 0, its alpha) and
 * the curve itself.
 */
public final class AnimationState extends CacheNode
{
    /**
     * Keyed by the animation id widened to a long.
     */
    private static final LruCache cache = new LruCache(64);
    /**
     * Pose stamps; every reset of any state takes the next one, so no two passes share a stamp.
     */
    private static int stamps = 0;

    public SkeletonData skeleton;
    /**
     * Curves of the skeleton's transforms by transform index, then channel; null when the file
     * has none.
     */
    public SplineCurve[][] curves;
    /**
     * Curves of the track's bones by bone index, then channel. While null, every bone is posed at
     * rest.
     */
    private SplineCurve[][] boneCurves;
    private boolean alphaAnimated;
    /**
     * 0 until the first reset; stamps from reset start at 1.
     */
    private int time;

    private AnimationState(SkeletonData skeleton, Packet packet)
    {
        this.skeleton = skeleton;
        // The version and count follow the skeleton id, which of() has already read from the same
        // packet.
        int version = packet.readUnsignedByte();
        int count = packet.readUnsignedShort();
        // Null for a skeleton without a curve track; every bone curve is then dropped.
        CurveTrack track = skeleton.getExtraData();
        for (int i = 0; i < count; i++)
        {
            int target = packet.readUnsignedByte();
            int index = packet.readUnsignedShort();
            int channel = packet.readUnsignedByte();
            SplineCurve curve = new SplineCurve();
            // Read before the checks, so a dropped curve still moves the packet on to the next
            // one.
            curve.read(packet, version);
            // Curves for a bone or transform the skeleton does not have are read past and dropped.
            if (target == 0 && track != null && index < track.entries.length && channel < Node.CHANNELS)
            {
                if (boneCurves == null)
                {
                    // Sized to the track, so every bone index that passed the check has a slot.
                    boneCurves = new SplineCurve[track.entries.length][];
                }
                if (boneCurves[index] == null)
                {
                    boneCurves[index] = new SplineCurve[Node.CHANNELS];
                }
                boneCurves[index][channel] = curve;
            }
            else if (target == 1 && index < skeleton.boneCount && channel == 0)
            {
                if (curves == null)
                {
                    // Sized to boneCount, which the transform index is checked against. Only
                    // channel 0 is accepted, so each entry has one slot.
                    curves = new SplineCurve[skeleton.boneCount][];
                }
                if (curves[index] == null)
                {
                    curves[index] = new SplineCurve[1];
                }
                curves[index][channel] = curve;
                // One curve on a type-5 transform is enough to mark the whole animation as
                // changing alpha.
                if (skeleton.boneTypes[index] == 5)
                {
                    alphaAnimated = true;
                }
            }
        }
    }

    /**
     * The animation with this id, or null while its file or skeleton is not in the stores yet;
     * a miss is not remembered, so the next call looks again.
     */
    public static AnimationState of(int id)
    {
        AnimationState state = (AnimationState) cache.get((long) id);
        if (state != null)
        {
            return state;
        }
        // The group is the top 16 bits and the file the low 16: id 0x00030002 is group 3, file 2.
        byte[] data = Archives.ANIMATIONS.getFileAt(id >>> 16, id & 0xFFFF);
        if (data == null)
        {
            return null;
        }
        Packet packet = new Packet(data);
        int skeletonId = packet.readUnsignedShort();
        // The skeleton is always file 0 of its group.
        byte[] skeletonData = Archives.SKELETONS.getFile(skeletonId, 0);
        if (skeletonData == null)
        {
            return null;
        }
        state = new AnimationState(new SkeletonData(skeletonId, skeletonData), packet);
        cache.put(state, (long) id);
        return state;
    }

    /**
     * Whether the animation changes face alpha, so a posed copy needs alpha of its own.
     */
    public final boolean isFlagged()
    {
        return alphaAnimated;
    }

    /**
     * Whether the animation has curves for the skeleton's transforms.
     */
    public final boolean hasCurves()
    {
        return curves != null;
    }

    /**
     * The stamp of the current pose, which Node.getTransform keys its matrices on.
     */
    public final int getTime()
    {
        return time;
    }

    /**
     * Starts a new pose: bones posed after this are built afresh under a new stamp.
     */
    public final void reset()
    {
        // Every call takes a new stamp, even on the same frame, so every bone rebuilds its
        // matrices.
        time = ++stamps;
    }

    /**
     * Poses one bone for the frame: each channel takes its curve's value, or the bone's rest value
     * when this animation has no curve for it.
     */
    public final void apply(int frame, Node bone, int index)
    {
        // A bone beyond the curves array, or one with no curves, takes its rest value on every
        // channel.
        SplineCurve[] channels = boneCurves != null && index < boneCurves.length ? boneCurves[index] : null;
        for (int channel = 0; channel < Node.CHANNELS; channel++)
        {
            SplineCurve curve = channels != null ? channels[channel] : null;
            // Rest values are written each time, so a channel without a curve never keeps a value
            // from an earlier animation.
            bone.pose[channel] = curve != null ? curve.valueAt(frame) : bone.rest[channel];
        }
    }
}
