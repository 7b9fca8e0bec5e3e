/*
 * Reads a set number of nodes from a packet, all sharing one channel count read first, then links
 * each node to its parent by stored index. Rendering resets an AnimationState and passes it each
 * node in array order with its index and the frame, optionally only nodes whose flag matches a
 * value.
 */
package app.curve;

import app.io.Packet;

public final class CurveTrack
{
    Node[] entries;
    private int channelCount;

    public CurveTrack(Packet packet, int nodeCount)
    {
        // The nodeCount argument sets how many nodes are read; the byte read first is how many
        // channels each node holds.
        entries = new Node[nodeCount];
        channelCount = packet.readUnsignedByte();
        for (int i = 0; i < entries.length; i++)
        {
            Node entry = new Node(channelCount, packet, false);
            entries[i] = entry;
        }

        // Parent indices can refer to nodes read later, so linking runs only once the array is
        // full; a negative or too-large index leaves parent unset.
        linkParents();
    }

    private void linkParents()
    {
        for (int i = 0; i < entries.length; i++)
        {
            Node entry = entries[i];
            if (entry.parentIndex >= 0 && entry.parentIndex < entries.length)
            {
                entry.parent = entries[entry.parentIndex];
            }
        }
    }

    public final Node get(int entry)
    {
        return (entry >= entries.length) ? null
                : (entries[entry]);
    }

    public final void render(AnimationState state, int frame)
    {
        renderFiltered(state, frame, null, false);
    }

    public final void renderFiltered(AnimationState state, int frame, boolean[] flags, boolean value)
    {
        state.reset();

        int entryIndex = 0;
        for (Node entry : entries)
        {
            // A non-null flags array is indexed in step with entries, so it must be at least as
            // long as entries.
            if ((flags == null) || (flags[entryIndex] == value))
                state.apply(frame, entry, entryIndex);
            entryIndex++;
        }
    }
}
