package app.network.anim;

import app.io.Packet;

/**
 * A single animation frame: the transform indices it touches and the
 * x/y/z values for each of them.
 */
public final class AnimationFrames {

    // --- Constants ---

    /**
     * Maximum number of frame entries supported per frame.
     */
    private static final int MAX_FRAME_ENTRIES = 500;

    /**
     * Animation skeleton.
     */
    public SkeletonData skeleton;

    /**
     * Frame count.
     */
    public int frameCount;

    /**
     * Frame indices.
     */
    public int[] frameIndices;

    /**
     * Frame translate for x.
     */
    public int[] frameTranslateX;

    /**
     * Frame translate for y.
     */
    public int[] frameTranslateY;

    /**
     * Frame translate for z.
     */
    public int[] frameTranslateZ;

    /**
     * Set when a used transform has type 5.
     */
    boolean hasScaleFrames = false;

    /**
     * Creates a new AnimationFrames instance with frame data from the given bytes.
     */
    AnimationFrames(byte[] data, SkeletonData anim) {
        // --- Setup ---

        this.skeleton = anim;
        // Two cursors over one buffer: one reads per-transform flag bytes, the other the values
        // after them.
        Packet opcode = new Packet(data);
        Packet operand = new Packet(data);
        opcode.position = 2;
        int transformCount = opcode.readUnsignedByte();
        // Values begin just after the transformCount flag bytes, which start at offset 3.
        operand.position = transformCount + opcode.position;

        // --- Initialize ---

        // Create 4 new int arrays called indices, translateX, translateY and translateZ of size 500 each
        int[] indices = new int[MAX_FRAME_ENTRIES];
        int[] translateX = new int[MAX_FRAME_ENTRIES];
        int[] translateY = new int[MAX_FRAME_ENTRIES];
        int[] translateZ = new int[MAX_FRAME_ENTRIES];
        int lastParentIndex = -1;
        int count = 0;

        // --- Execute ---

        for (int i = 0; i < transformCount; i++) {
            int flags = opcode.readUnsignedByte();
            if (flags > 0) {
                // A non-origin transform is preceded by the nearest earlier origin, searched back
                // only to the last used transform, with zero values.
                if (skeleton.boneTypes[i] != 0) {
                    // Insert the nearest preceding origin transform with zero values.
                    for (int j = i - 1; j > lastParentIndex; j--) {
                        if (skeleton.boneTypes[j] != FrameType.ORIGIN.getCode()) {
                            continue;
                        }
                        indices[count] = j;
                        translateX[count] = 0;
                        translateY[count] = 0;
                        translateZ[count] = 0;
                        count++;
                        break;
                    }
                }
                indices[count] = i;
                // Missing axes default to 128 for scale transforms and 0 otherwise.
                final int defaultTranslate = skeleton.boneTypes[i] == FrameType.SCALE.getCode() ? 128
                        : 0;
                if ((flags & 0x1) != 0) {
                    translateX[count] = operand.readSmallSigned();
                } else {
                    translateX[count] = defaultTranslate;
                }
                if ((flags & 0x2) != 0) {
                    translateY[count] = operand.readSmallSigned();
                } else {
                    translateY[count] = defaultTranslate;
                }
                if ((flags & 0x4) != 0) {
                    translateZ[count] = operand.readSmallSigned();
                } else {
                    translateZ[count] = defaultTranslate;
                }
                lastParentIndex = i;
                count++;
                // Type 5 is tested by raw code, apart from the FrameType lookups above.
                if (skeleton.boneTypes[i] == 5) {
                    hasScaleFrames = true;
                }
            }
        }
        // Every value byte must be read exactly; leftover or overrun data rejects the frame.
        if (data.length != operand.position) {
            throw new RuntimeException("Animation Data does not match Indicies Buffer");
        }
        frameCount = count;
        frameIndices = indices;
        frameTranslateX = translateX;
        frameTranslateY = translateY;
        frameTranslateZ = translateZ;
    }
}
