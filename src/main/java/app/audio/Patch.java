/*
 * Decodes one instrument's settings for all 128 keys from a byte array. Most per-key values are
 * run-length coded: zero-terminated run lengths, then one value per run plus one more value that
 * covers every remaining key. The sections are read in a fixed order. The positions of the offset
 * and cutoff values are noted and skipped so they can be read later. Keys share Envelope objects
 * from a pool by index, and volumes and cutoffs are finally reshaped by piecewise-linear curves
 * over the keys.
 */
package app.audio;

import app.collections.node.Linkable;
import app.io.Packet;

public final class Patch extends Linkable {
    int polyphony;
    Sample[] voices = new Sample[128];
    short[] pitches = new short[128];
    byte[] volumes = new byte[128];
    byte[] cutoffs = new byte[128];
    Envelope[] envelopes = new Envelope[128];
    byte[] offsets = new byte[128];
    int[] active = new int[128];

    Patch(byte[] data) {
        Packet packet = new Packet(data);

        // Run lengths for the offsets; their values follow the terminator
        int offsetRunCount;
        // Scans ahead to the zero terminator without consuming bytes, so the count is known before
        // the run lengths are read.
        for (offsetRunCount = 0; packet.data[offsetRunCount + packet.position] != 0; ++offsetRunCount) {
        }
        byte[] offsetRuns = new byte[offsetRunCount];
        for (int t = 0; t < offsetRunCount; ++t) {
            offsetRuns[t] = packet.readByte();
        }
        ++packet.position;
        // There is one more value than runs: the last value has no length and runs to key 127, so
        // runs 3,5 give three values.
        ++offsetRunCount;
        // The offset values are read later by index through offsetPos, so the stream skips past
        // them here.
        int offsetPos = packet.position;
        packet.position += offsetRunCount;

        // Run lengths for the cutoffs; their values follow the terminator
        int cutoffRunCount;
        for (cutoffRunCount = 0; packet.data[cutoffRunCount + packet.position] != 0; ++cutoffRunCount) {
        }
        byte[] cutoffRuns = new byte[cutoffRunCount];
        for (int t = 0; t < cutoffRunCount; ++t) {
            cutoffRuns[t] = packet.readByte();
        }
        ++packet.position;
        ++cutoffRunCount;
        int cutoffPos = packet.position;
        packet.position += cutoffRunCount;

        // Run lengths for the envelopes
        int envelopeRunCount;
        for (envelopeRunCount = 0; packet.data[envelopeRunCount + packet.position] != 0; ++envelopeRunCount) {
        }
        byte[] envelopeRuns = new byte[envelopeRunCount];
        for (int t = 0; t < envelopeRunCount; ++t) {
            envelopeRuns[t] = packet.readByte();
        }
        ++packet.position;
        ++envelopeRunCount;

        // Maps each run to a pool index. Index 0 is implied for the first run and 1 for the
        // second. After that, a 0 code starts a new pool entry and a nonzero code picks an
        // existing one. Codes at or below the current index are shifted down so the current index
        // is never named: with current 2, code 1 gives 0, code 2 gives 1 and code 3 gives 3.
        byte[] envelopeIndices = new byte[envelopeRunCount];
        int envelopeCount;
        if (envelopeRunCount > 1) {
            envelopeIndices[1] = 1;
            int current = 1;
            envelopeCount = 2;
            for (int t = 2; t < envelopeRunCount; ++t) {
                int value;
                if ((value = packet.readUnsignedByte()) == 0) {
                    current = envelopeCount++;
                } else {
                    if (value <= current) {
                        --value;
                    }
                    current = value;
                }
                envelopeIndices[t] = (byte) current;
            }
        } else {
            // With no runs there is a single envelope, and envelopeIndices[0] stays 0.
            envelopeCount = envelopeRunCount;
        }

        Envelope[] allEnvelopes = new Envelope[envelopeCount];
        for (int t = 0; t < allEnvelopes.length; ++t) {
            Envelope envelope = allEnvelopes[t] = new Envelope();
            int levelCount;
            // Only the point counts are read here; the levels and times fill the arrays after the
            // key tables.
            if ((levelCount = packet.readUnsignedByte()) > 0) {
                envelope.release = new byte[levelCount << 1];
            }
            int rateCount;
            if ((rateCount = packet.readUnsignedByte()) > 0) {
                // Two extra bytes for a fixed first point at level 64; the last pair's level is
                // never filled from data, so the attack envelope ends at 0.
                envelope.attack = new byte[(rateCount << 1) + 2];
                envelope.attack[1] = 64;
            }
        }

        int volumePointCount;
        // Point curves over keys for volume and cutoff, in the same (key, level) pair layout, or
        // null when their count is 0.
        byte[] volumePoints = (volumePointCount = packet.readUnsignedByte()) > 0 ? new byte[volumePointCount << 1] : null;
        int cutoffPointCount;
        byte[] cutoffPoints = (cutoffPointCount = packet.readUnsignedByte()) > 0 ? new byte[cutoffPointCount << 1] : null;

        // Run lengths shared by the active flags and the volumes
        int groupRunCount;
        for (groupRunCount = 0; packet.data[groupRunCount + packet.position] != 0; ++groupRunCount) {
        }
        byte[] groupRuns = new byte[groupRunCount];
        for (int t = 0; t < groupRunCount; ++t) {
            groupRuns[t] = packet.readByte();
        }
        ++packet.position;

        // Pitches are delta-coded across keys in two passes, low bytes then high bytes, each kept
        // as a running sum; low deltas 10,2 give 10,12.
        int low = 0;
        for (int key = 0; key < 128; ++key) {
            low += packet.readUnsignedByte();
            this.pitches[key] = (short) low;
        }
        int high = 0;
        for (int key = 0; key < 128; ++key) {
            high += packet.readUnsignedByte();
            this.pitches[key] = (short) (this.pitches[key] + (high << 8));
        }

        int groupRemaining = 0;
        int groupPos = 0;
        int groupValue = 0;
        for (int key = 0; key < 128; ++key) {
            if (groupRemaining == 0) {
                if (groupPos < groupRuns.length) {
                    groupRemaining = groupRuns[groupPos++];
                } else {
                    groupRemaining = -1;
                }
                // Each run reads one variable-length value, which is stored as the key's active
                // flag. 0 leaves the key out of the offset, cutoff and envelope tables.
                groupValue = packet.readVarInt();
            }
            // Bit 1 of groupValue-1 becomes bit 15 of the pitch: values 1 and 2 leave it clear, 3
            // sets it.
            this.pitches[key] = (short) (this.pitches[key] + ((groupValue - 1 & 2) << 14));
            this.active[key] = groupValue;
            --groupRemaining;
        }

        int offsetRemaining = 0;
        int offsetRunPos = 0;
        int offsetValue = 0;
        for (int key = 0; key < 128; ++key) {
            // Inactive keys consume neither runs nor values and keep 0.
            if (this.active[key] != 0) {
                if (offsetRemaining == 0) {
                    if (offsetRunPos < offsetRuns.length) {
                        offsetRemaining = offsetRuns[offsetRunPos++];
                    } else {
                        offsetRemaining = -1;
                    }
                    // Values are read by index from the block skipped earlier and are biased by
                    // one, so a stored 1 gives offset 0.
                    offsetValue = packet.data[offsetPos++] - 1;
                }
                this.offsets[key] = (byte) offsetValue;
                --offsetRemaining;
            }
        }

        int cutoffRemaining = 0;
        int cutoffRunPos = 0;
        int cutoffValue = 0;
        for (int key = 0; key < 128; ++key) {
            if (this.active[key] != 0) {
                if (cutoffRemaining == 0) {
                    if (cutoffRunPos < cutoffRuns.length) {
                        cutoffRemaining = cutoffRuns[cutoffRunPos++];
                    } else {
                        cutoffRemaining = -1;
                    }
                    // The addition binds before the shift: a stored 16 gives (16+16)<<2 = 128.
                    cutoffValue = packet.data[cutoffPos++] + 16 << 2;
                }
                this.cutoffs[key] = (byte) cutoffValue;
                --cutoffRemaining;
            }
        }

        int envelopeRemaining = 0;
        int envelopeRunPos = 0;
        Envelope envelope = null;
        for (int key = 0; key < 128; ++key) {
            if (this.active[key] != 0) {
                if (envelopeRemaining == 0) {
                    // Picks the pool entry before advancing the run position, so the index left
                    // after the last run serves the remaining active keys.
                    envelope = allEnvelopes[envelopeIndices[envelopeRunPos]];
                    if (envelopeRunPos < envelopeRuns.length) {
                        envelopeRemaining = envelopeRuns[envelopeRunPos++];
                    } else {
                        envelopeRemaining = -1;
                    }
                }
                this.envelopes[key] = envelope;
                --envelopeRemaining;
            }
        }

        int volumeRemaining = 0;
        int volumeRunPos = 0;
        int volumeValue = 0;
        for (int key = 0; key < 128; ++key) {
            // Volumes reuse the group runs but cover every key. A new byte is read only when a run
            // starts on a key whose group value is positive; otherwise the previous volume carries
            // on.
            if (volumeRemaining == 0) {
                if (volumeRunPos < groupRuns.length) {
                    volumeRemaining = groupRuns[volumeRunPos++];
                } else {
                    volumeRemaining = -1;
                }
                if (this.active[key] > 0) {
                    // Stored as the byte plus one, so a raw 63 gives 64.
                    volumeValue = packet.readUnsignedByte() + 1;
                }
            }
            this.volumes[key] = (byte) volumeValue;
            --volumeRemaining;
        }

        // The stored byte is biased by one, so the minimum is 1.
        this.polyphony = packet.readUnsignedByte() + 1;

        // All levels follow the key tables: each envelope's release levels then its attack levels,
        // then the volume and cutoff curve levels.
        for (int t = 0; t < envelopeCount; ++t) {
            Envelope current = allEnvelopes[t];
            if (current.release != null) {
                for (int p = 1; p < current.release.length; p += 2) {
                    current.release[p] = packet.readByte();
                }
            }
            if (current.attack != null) {
                for (int p = 3; p < current.attack.length - 2; p += 2) {
                    current.attack[p] = packet.readByte();
                }
            }
        }
        if (volumePoints != null) {
            for (int p = 1; p < volumePoints.length; p += 2) {
                volumePoints[p] = packet.readByte();
            }
        }
        if (cutoffPoints != null) {
            for (int p = 1; p < cutoffPoints.length; p += 2) {
                cutoffPoints[p] = packet.readByte();
            }
        }

        for (int t = 0; t < envelopeCount; ++t) {
            Envelope current = allEnvelopes[t];
            if (current.attack != null) {
                int position = 0;
                // Times accumulate with a gap of at least one, so they rise strictly while index 0
                // stays at time 0; deltas 0,4 give times 1,6.
                for (int p = 2; p < current.attack.length; p += 2) {
                    position = position + 1 + packet.readUnsignedByte();
                    current.attack[p] = (byte) position;
                }
            }
        }
        for (int t = 0; t < envelopeCount; ++t) {
            Envelope current = allEnvelopes[t];
            if (current.release != null) {
                int position = 0;
                for (int p = 2; p < current.release.length; p += 2) {
                    position = position + 1 + packet.readUnsignedByte();
                    current.release[p] = (byte) position;
                }
            }
        }

        if (volumePoints != null) {
            // The first key is stored as is; each later key adds one plus its delta.
            int position = packet.readUnsignedByte();
            volumePoints[0] = (byte) position;
            for (int p = 2; p < volumePoints.length; p += 2) {
                position = position + 1 + packet.readUnsignedByte();
                volumePoints[p] = (byte) position;
            }
            byte startKey = volumePoints[0];
            byte startLevel = volumePoints[1];
            for (int key = 0; key < startKey; ++key) {
                // Keys before the first point take its level, scaled in 64ths with rounding: level
                // 32 on volume 100 gives (3200+32)>>6 = 50.
                this.volumes[key] = (byte) (startLevel * this.volumes[key] + 32 >> 6);
            }
            // Interpolate the volume scale linearly between points
            for (int p = 2; p < volumePoints.length; p += 2) {
                byte endKey = volumePoints[p];
                byte endLevel = volumePoints[p + 1];
                // The accumulator starts at startLevel*span plus half a span. Each division is
                // floored, and the sign adjustment makes negative values floor too, so each key
                // gets the nearest level. With points (0,0) and (4,64), the accumulator starts at
                // 2 and rises by 64, giving levels 0,16,32,48 for keys 0..3.
                int accumulator = startLevel * (endKey - startKey) + (endKey - startKey) / 2;
                for (int key = startKey; key < endKey; ++key) {
                    int span = endKey - startKey;
                    int sign = accumulator >>> 31;
                    int level = (accumulator + sign) / span - sign;
                    this.volumes[key] = (byte) (level * this.volumes[key] + 32 >> 6);
                    accumulator += endLevel - startLevel;
                }
                startKey = endKey;
                startLevel = endLevel;
            }
            // Keys from the last point up to 127 keep its level.
            for (int key = startKey; key < 128; ++key) {
                this.volumes[key] = (byte) (startLevel * this.volumes[key] + 32 >> 6);
            }
        }

        if (cutoffPoints != null) {
            int position = packet.readUnsignedByte();
            cutoffPoints[0] = (byte) position;
            for (int p = 2; p < cutoffPoints.length; p += 2) {
                position = position + 1 + packet.readUnsignedByte();
                cutoffPoints[p] = (byte) position;
            }
            byte startKey = cutoffPoints[0];
            // Cutoff curve levels are doubled and added to the unsigned base cutoff, then clamped
            // to 0..128; level -5 on base 128 gives 118.
            int startOffset = cutoffPoints[1] << 1;
            for (int key = 0; key < startKey; ++key) {
                int cutoff;
                if ((cutoff = startOffset + (this.cutoffs[key] & 255)) < 0) {
                    cutoff = 0;
                }
                if (cutoff > 128) {
                    cutoff = 128;
                }
                this.cutoffs[key] = (byte) cutoff;
            }
            // Interpolate the cutoff offset linearly between points, clamped to 0..128
            for (int p = 2; p < cutoffPoints.length; p += 2) {
                byte endKey = cutoffPoints[p];
                int endOffset = cutoffPoints[p + 1] << 1;
                // Uses the same rounding interpolation as the volume curve.
                int accumulator = startOffset * (endKey - startKey) + (endKey - startKey) / 2;
                for (int key = startKey; key < endKey; ++key) {
                    int sign = accumulator >>> 31;
                    int offset = (accumulator + sign) / (endKey - startKey) - sign;
                    int cutoff;
                    if ((cutoff = offset + (this.cutoffs[key] & 255)) < 0) {
                        cutoff = 0;
                    }
                    if (cutoff > 128) {
                        cutoff = 128;
                    }
                    this.cutoffs[key] = (byte) cutoff;
                    accumulator += endOffset - startOffset;
                }
                startKey = endKey;
                startOffset = endOffset;
            }
            for (int key = startKey; key < 128; ++key) {
                int cutoff;
                if ((cutoff = startOffset + (this.cutoffs[key] & 255)) < 0) {
                    cutoff = 0;
                }
                if (cutoff > 128) {
                    cutoff = 128;
                }
                this.cutoffs[key] = (byte) cutoff;
            }
        }

        // The remaining fields are read for the whole pool, one pass per field, each pass going
        // over the envelopes in pool order.
        for (int t = 0; t < envelopeCount; ++t) {
            allEnvelopes[t].decay = packet.readUnsignedByte();
        }
        for (int t = 0; t < envelopeCount; ++t) {
            Envelope current = allEnvelopes[t];
            if (current.release != null) {
                current.releaseRate = packet.readUnsignedByte();
            }
            if (current.attack != null) {
                current.attackRate = packet.readUnsignedByte();
            }
            // The later fields appear only when an earlier one makes them present: the decay rate
            // only with a decay, the vibrato depth only with a rate, its delay only with a depth.
            if (current.decay > 0) {
                current.decayRate = packet.readUnsignedByte();
            }
        }
        for (int t = 0; t < envelopeCount; ++t) {
            allEnvelopes[t].vibratoRate = packet.readUnsignedByte();
        }
        for (int t = 0; t < envelopeCount; ++t) {
            Envelope current = allEnvelopes[t];
            if (current.vibratoRate > 0) {
                current.vibratoDepth = packet.readUnsignedByte();
            }
        }
        for (int t = 0; t < envelopeCount; ++t) {
            Envelope current = allEnvelopes[t];
            if (current.vibratoDepth > 0) {
                current.vibratoDelay = packet.readUnsignedByte();
            }
        }
    }
}
