package app.network.anim;

import app.collections.node.Linkable;
import app.io.Packet;
import app.curve.CurveTrack;

/**
 * Skeletal animation data containing transform types and the group
 * mappings of each transform.
 */
public final class SkeletonData extends Linkable {

    // --- Bone Data ---

    /**
     * The number of transforms in this skeleton (read as one unsigned byte).
     */
    public int boneCount;
    /**
     * Array of transform types, one per transform.
     * Array length equals boneCount.
     */
    public int[] boneTypes;

    // --- Identity & Mapping ---

    /**
     * The id this skeleton was loaded with, as referenced by frame data.
     */
    int groupId;
    /**
     * Group mappings - each transform has an array of group IDs it affects.
     * Format: boneGroups[boneIndex][groupIndex] = groupId
     */
    public int[][] boneGroups;
    /**
     * Optional trailing data; null if absent.
     */
    private CurveTrack extraData;

    /**
     * Creates a skeleton from raw byte data.
     *
     * @param groupId the skeleton's id
     * @param data the serialized skeleton data
     */
    public SkeletonData(int groupId, byte[] data) {
        // --- Setup ---

        this.groupId = groupId;
        Packet packet = new Packet(data);

        // --- Internal Logic ---

        int boneCount = packet.readUnsignedByte();
        this.boneCount = boneCount;
        // All three passes below depend on this count; the groups of a transform are read only
        // after every type and size.
        boneTypes = new int[boneCount];// Array length equals boneCount

        // Initialize storage for group mappings
        this.boneGroups = new int[boneCount][];

        // First pass: read types for all transforms
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            boneTypes[boneIndex] = packet.readUnsignedByte();
        }

        // Second pass: read array sizes for each transform's groups
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            int groupCount = packet.readUnsignedByte();
            this.boneGroups[boneIndex] = new int[groupCount];
        }

        // Third pass: read the actual group IDs for each transform
        for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
            int[] groupArray = this.boneGroups[boneIndex];
            for (int groupIndex = 0; groupIndex < groupArray.length; groupIndex++) {
                groupArray[groupIndex] = packet.readUnsignedByte();
            }
        }

        // --- Parse Extra Data ---

        // Optional: read extra data if present
        // Only parsed if there is remaining data and the count is positive
        if (packet.position < packet.data.length) {
            int extraDataCount = packet.readUnsignedShort();
            if (extraDataCount > 0) {
                this.extraData = new CurveTrack(packet, extraDataCount);
            }
        }
    }

    /**
     * Returns the optional trailing data.
     *
     * @return the CurveTrack instance, or null if no additional data exists
     */
    public final CurveTrack getExtraData() {
        return this.extraData;
    }
}
