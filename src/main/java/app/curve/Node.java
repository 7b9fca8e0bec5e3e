package app.curve;

import app.cache.math.Matrix;
import app.io.Packet;

/**
 * One bone of a skeleton's CurveTrack. It holds a rest pose and the pose an AnimationState last
 * gave it, each as nine channels: translation x, y, z, rotation about x, y, z (radians) and scale
 * x, y, z. getTransform gives the matrix that takes a vertex from where it sits in the unposed
 * model to where the posed bone carries it.
 * <p>
 * Read from the packet: the parent's index (one unsigned byte; an index outside the track, such
 * as 255, marks a root), then the first channelCount rest channels as raw IEEE floats (4 bytes
 * each; the channels not sent rest at 0 for translation and rotation and 1 for scale), then,
 * when bindMatrix is set, the bone's inverse bind matrix as 16 floats column by column. Without
 * it the inverse bind matrix is worked out from the rest pose.
 */
public final class Node
{
    /**
     * Translation, rotation and scale, three axes each. AnimationState checks bone channels
     * against this.
     */
    static final int CHANNELS = 9;

    /**
     * The constructor sets only the index. parent stays null, which makes the bone a root, until
     * it is assigned.
     */
    int parentIndex;
    Node parent;
    final float[] rest = new float[CHANNELS];
    final float[] pose = new float[CHANNELS];
    private Matrix inverseBind;
    private Matrix restWorld;
    private final Matrix world = new Matrix();
    private final Matrix skin = new Matrix();
    /**
     * Starts at a value no early stamp takes, so the first call builds the matrix.
     */
    private int worldTime = Integer.MIN_VALUE;
    private int skinTime = Integer.MIN_VALUE;

    public Node(int channelCount, Packet packet, boolean bindMatrix)
    {
        parentIndex = packet.readUnsignedByte();
        // Scale defaults to 1, so a header with fewer than nine channels does not shrink the bone
        // to nothing.
        rest[6] = rest[7] = rest[8] = 1.0f;
        int count = Math.min(channelCount, CHANNELS);
        for (int channel = 0; channel < count; channel++)
        {
            rest[channel] = Float.intBitsToFloat(packet.readInt());
        }
        // A longer header than nine channels still keeps the stream aligned.
        for (int channel = count; channel < channelCount; channel++)
        {
            packet.readInt();
        }
        if (bindMatrix)
        {
            inverseBind = new Matrix();
            for (int i = 0; i < 16; i++)
            {
                inverseBind.data[i] = Float.intBitsToFloat(packet.readInt());
            }
        }
        // The pose starts at rest, so when the inverse bind matrix comes from the rest pose, an
        // unposed bone's skin matrix is the identity.
        System.arraycopy(rest, 0, pose, 0, CHANNELS);
    }

    /**
     * The skinning matrix of the current pose. time is the pose's stamp from
     * AnimationState.getTime(): matrices are built once per stamp and reused for every vertex the
     * bone moves.
     */
    public final Matrix getTransform(int time)
    {
        if (skinTime != time)
        {
            // This gives skin = world * inverseBind: a vertex is taken back into bone space first,
            // then carried out along the posed bone.
            skin.set(getInverseBind());
            skin.multiply(getWorld(time));
            skinTime = time;
        }
        return skin;
    }

    /**
     * The posed bone's transform into model space: its own pose, then each parent's in turn.
     */
    private Matrix getWorld(int time)
    {
        if (worldTime != time)
        {
            // Stamped before the parents are asked, so a parent chain that loops back ends here.
            worldTime = time;
            world.setTransform(pose[0], pose[1], pose[2], pose[3], pose[4], pose[5], pose[6], pose[7], pose[8]);
            if (parent != null)
            {
                // world = parentWorld * local, so the bone's own pose applies first and then the
                // parent's.
                world.multiply(parent.getWorld(time));
            }
        }
        return world;
    }

    private Matrix getRestWorld()
    {
        if (restWorld == null)
        {
            Matrix matrix = new Matrix();
            // Stored before the parent is asked, so a loop in the parent chain stops here instead
            // of recursing without end.
            restWorld = matrix;
            matrix.setTransform(rest[0], rest[1], rest[2], rest[3], rest[4], rest[5], rest[6], rest[7], rest[8]);
            if (parent != null)
            {
                matrix.multiply(parent.getRestWorld());
            }
        }
        return restWorld;
    }

    private Matrix getInverseBind()
    {
        if (inverseBind == null)
        {
            // Built on first use and then kept.
            inverseBind = new Matrix();
            inverseBind.setInverse(getRestWorld());
        }
        return inverseBind;
    }
}
