/*
 * Decodes one packed sound into signed 8-bit PCM with a Vorbis-style pipeline. read() parses the
 * shared setup once into static tables and builds the inverse-MDCT twiddle and bit-reverse tables,
 * then wraps a sound's data in an instance. decode() works through the packets in order. For each
 * packet it reads the mode, shapes the window, decodes floor and residue into workBuffer, runs the
 * inverse MDCT, and windows the result. It then overlaps the result with the previous block and
 * writes clamped bytes into pcmOut. The bit reader and work buffers are static, so only one decode
 * can run at a time, and read() must have succeeded first.
 */
package app.audio;

import app.cache.archive.ArchiveLoader;
import app.collections.node.Linkable;
import app.io.Packet;

/**
 * VorbisBlockDecoder - Main block-by-block Vorbis decoder.
 * 
 * Implements the Vorbis audio codec at the audio block level, reading
 * compressed packets and producing PCM output. Contains the shared
 * header tables (codebooks, floor, residue, mapping, mode) parsed
 * from the archive and performs the inverse MDCT.
 */
public final class VorbisBlockDecoder extends Linkable
{
    // ===== Per-sound decoding state =====

    private byte[][] packets;  // Raw Vorbis packets
    /**
     * Passed unchanged to the returned Sample.
     */
    private int rate;
    /**
     * Sizes pcmOut and caps how many samples are written overall.
     */
    private int pcmLength;
    private int loopStart;
    private int loopEnd;
    private boolean looping;
    /**
     * Windowed inverse-MDCT output of the previous block; it trades places with workBuffer after
     * every packet, so no block allocates a new array.
     */
    private float[] previousWindow;
    private int previousBlockSize;
    /**
     * Number of samples from the second half of previousWindow to add into the next block's
     * output; it equals rightEnd minus half the block size.
     */
    private int previousOverlap;
    private boolean previousSilent;
    /**
     * Null before decoding starts and again after it finishes, which makes the next decode call
     * start over from the first packet.
     */
    private byte[] pcmOut;
    private int outPos;
    /**
     * Index of the next packet to decode, kept so a call stopped by the budget resumes where it
     * left off.
     */
    private int packetIndex;
    
    // ===== Reference data (shared, parsed once) =====

    private static byte[] bitBuffer;
    private static int bytePos;              // Byte position within bitBuffer
    private static int bitPos;              // Bit position within current byte
    private static int shortBlockSize;
    private static int longBlockSize;
    static Codebook[] codebooks;
    private static Floor[] floors;
    private static Residue[] residues;
    private static Mapping[] mappings;
    private static boolean[] modeBlockFlags;
    private static int[] modeMappings;
    /**
     * Set only after the whole setup has been parsed, so a failed setup load is retried on the
     * next read call.
     */
    private static boolean initialized = false;
    /**
     * Sized to the long block so it can hold any block; it swaps with an instance's previousWindow
     * after each packet.
     */
    private static float[] workBuffer;
    private static float[] twiddleShortA;
    private static float[] twiddleShortB;
    private static float[] twiddleShortC;
    private static float[] twiddleLongA;
    private static float[] twiddleLongB;
    private static float[] twiddleLongC;
    private static int[] bitReverseShort;
    private static int[] bitReverseLong;

    /**
     * Reads the sample rate, PCM length, loop start and loop end as ints, then a packet count and
     * that many size-prefixed packets. A back-and-forth loop stores its end inverted; flipping all
     * bits recovers it, e.g. -5 becomes 4, and the looping flag records that this happened.
     */
    private VorbisBlockDecoder(byte[] data) {
        Packet in = new Packet(data);
        this.rate = in.readInt();
        this.pcmLength = in.readInt();
        this.loopStart = in.readInt();
        this.loopEnd = in.readInt();
        if (this.loopEnd < 0) {
            this.loopEnd ^= -1;
            this.looping = true;
        }

        int length = in.readInt();
        this.packets = new byte[length][];

        for (int i = 0; i < length; i++) {
            int size = 0;

            // Packet sizes are stored as a run of bytes, each 255 meaning "more follows"
            int chunk;
            // For example, bytes 255 then 10 give a size of 265, and a single 0 gives an empty
            // packet.
            do {
                chunk = in.readUnsignedByte();
                size += chunk;
            } while (chunk >= 255);

            byte[] packet = new byte[size];
            in.readBytes(packet, 0, size);
            this.packets[i] = packet;
        }
    }

    /**
     * Decode and return PCM audio samples.
     * Decodes one packet at a time and returns null while the sample
     * budget in budget[0] is used up; decoding resumes on the next call.
     */
    final Sample decode(int[] budget) {
        // A spent budget stops decoding before any state changes.
        if (budget != null && budget[0] <= 0) {
            return null;
        }

        // On the first call the window is allocated and previousBlockSize set to 0, so the first
        // packet only primes the overlap and emits nothing.
        if (this.pcmOut == null) {
            this.previousBlockSize = 0;
            this.previousWindow = new float[longBlockSize];
            this.pcmOut = new byte[this.pcmLength];
            this.outPos = 0;
            this.packetIndex = 0;
        }

        while (this.packetIndex < this.packets.length) {
            if (budget != null && budget[0] <= 0) {
                return null;
            }

            initBits(this.packets[this.packetIndex], 0);
            // The first bit of every packet is read and discarded.
            readBit();
            // The mode field is as wide as Audio.bitLength gives for the highest mode index.
            int mode = readBits(Audio.bitLength(modeMappings.length - 1));
            boolean longBlock = modeBlockFlags[mode];
            int blockSize = longBlock ? longBlockSize : shortBlockSize;

            boolean previousWindowLong = false;
            boolean nextWindowLong = false;
            // Only long blocks carry the two flags giving the sizes of the neighbouring windows.
            if (longBlock) {
                previousWindowLong = readBit() != 0;
                nextWindowLong = readBit() != 0;
            }

            // Compute window parameters
            int halfBlock = blockSize >> 1;
            int leftStart;
            int leftEnd;
            int leftHalf;
            // A short neighbour narrows the slope around the quarter point. For a 2048 long block
            // and 256 short block: leftStart 448, leftEnd 576, leftHalf 128.
            if (longBlock && !previousWindowLong) {
                leftStart = (blockSize >> 2) - (shortBlockSize >> 2);
                leftEnd = (shortBlockSize >> 2) + (blockSize >> 2);
                leftHalf = shortBlockSize >> 1;
            } else {
                leftStart = 0;
                leftEnd = halfBlock;
                leftHalf = blockSize >> 1;
            }

            int rightStart;
            int rightEnd;
            int rightHalf;
            // Same narrowing at the three-quarter point; with 2048 and 256 this gives rightStart
            // 1472, rightEnd 1600, rightHalf 128.
            if (longBlock && !nextWindowLong) {
                rightStart = blockSize - (blockSize >> 2) - (shortBlockSize >> 2);
                rightEnd = (shortBlockSize >> 2) + (blockSize - (blockSize >> 2));
                rightHalf = shortBlockSize >> 1;
            } else {
                rightStart = halfBlock;
                rightEnd = blockSize;
                rightHalf = blockSize >> 1;
            }

            Mapping mapping = mappings[modeMappings[mode]];
            int submap = mapping.partitionClass;
            int floorIndex = mapping.subclasses[submap];
            // decode() reads this packet's floor; it is false when the floor is unused, and then
            // the block is silent.
            boolean silent = !floors[floorIndex].decode();

            // Decode residues
            for (int residueNumber = 0; residueNumber < mapping.partitions; residueNumber++) {
                Residue residue = residues[mapping.masterBooks[residueNumber]];
                float[] output = workBuffer;
                int outputLength = blockSize >> 1;

                // The spectral half of workBuffer is zeroed before each residue adds vectors into
                // it.
                for (int i = 0; i < outputLength; i++) {
                    output[i] = 0.0F;
                }

                if (!silent) {
                    int classDimensions = codebooks[residue.classbook].dimensions;
                    int span = residue.end - residue.begin;
                    // For example, a span of 256 with partitions of 32 gives 8 partitions.
                    int partitionCount = span / residue.partitionSize;
                    int[] classes = new int[partitionCount];

                    // Each of the eight passes may use a different book per class, looked up at
                    // cascades[pass + class·8].
                    for (int pass = 0; pass < 8; pass++) {
                        int partition = 0;

                        while (partition < partitionCount) {
                            // Partition classes are decoded only on pass 0 and reused by later
                            // passes.
                            if (pass == 0) {
                                int classValue = codebooks[residue.classbook].decodeEntry();

                                // Unpacks digits in base classifications, last partition first.
                                // For example, 27 with 4 classes and 3 dimensions gives classes 1,
                                // 2, 3.
                                for (int dim = classDimensions - 1; dim >= 0; dim--) {
                                    // Skips digits that would fall past the last partition when
                                    // the final class entry is only partly used.
                                    if (partition + dim < partitionCount) {
                                        classes[partition + dim] = classValue % residue.classifications;
                                    }

                                    classValue /= residue.classifications;
                                }
                            }

                            for (int dim = 0; dim < classDimensions; dim++) {
                                int partitionClass = classes[partition];
                                // A negative index means this class adds nothing on this pass.
                                int bookIndex = residue.cascades[pass + (partitionClass << 3)];
                                if (bookIndex >= 0) {
                                    int offset = partition * residue.partitionSize + residue.begin;
                                    Codebook codebook = codebooks[bookIndex];
                                    if (residue.type == 0) {
                                        // Interleaved vectors
                                        int step = residue.partitionSize / codebook.dimensions;

                                        for (int i = 0; i < step; i++) {
                                            float[] vector = codebook.nextVector();

                                            for (int j = 0; j < codebook.dimensions; j++) {
                                                output[offset + i + j * step] += vector[j];
                                            }
                                        }
                                    } else {
                                        // Consecutive vectors
                                        int i = 0;

                                        while (i < residue.partitionSize) {
                                            float[] vector = codebook.nextVector();

                                            for (int j = 0; j < codebook.dimensions; j++) {
                                                output[offset + i] += vector[j];
                                                i++;
                                            }
                                        }
                                    }
                                }

                                // Stops even in the middle of a class entry once every partition
                                // has been handled.
                                if (++partition >= partitionCount) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Apply floor
            if (!silent) {
                int floorSubmap = mapping.partitionClass;
                int appliedFloor = mapping.subclasses[floorSubmap];
                // The floor is given the first blockSize/2 values of the decoded spectrum.
                floors[appliedFloor].apply(workBuffer, blockSize >> 1);
            }

            // Inverse MDCT
            if (silent) {
                // A silent block skips the transform; its second half is cleared, and later
                // overlap steps ignore its data through the silent flags.
                for (int i = blockSize >> 1; i < blockSize; i++) {
                    workBuffer[i] = 0.0F;
                }
            } else {
                int n2 = blockSize >> 1;
                int n4 = blockSize >> 2;
                int n8 = blockSize >> 3;
                float[] buffer = workBuffer;

                for (int i = 0; i < n2; i++) {
                    // Halves the spectral values before the transform.
                    buffer[i] *= 0.5F;
                }

                for (int i = n2; i < blockSize; i++) {
                    // Fills the second half with a negated mirror of the first half.
                    buffer[i] = -buffer[blockSize - i - 1];
                }

                float[] twiddleA = longBlock ? twiddleLongA : twiddleShortA;
                float[] twiddleB = longBlock ? twiddleLongB : twiddleShortB;
                float[] twiddleC = longBlock ? twiddleLongC : twiddleShortC;
                int[] bitReverse = longBlock ? bitReverseLong : bitReverseShort;

                // First rotation with tableA pairs, writing the rotated pairs into the odd slots
                // at the end of the buffer.
                for (int i = 0; i < n4; i++) {
                    float x0 = buffer[i << 2] - buffer[blockSize - (i << 2) - 1];
                    float x1 = buffer[(i << 2) + 2] - buffer[blockSize - (i << 2) - 3];
                    float cos = twiddleA[i << 1];
                    float sin = twiddleA[(i << 1) + 1];
                    buffer[blockSize - (i << 2) - 1] = x0 * cos - x1 * sin;
                    buffer[blockSize - (i << 2) - 3] = x0 * sin + x1 * cos;
                }

                // Pairs the two halves: sums stay in the upper half, while rotated differences
                // replace the lower half.
                for (int i = 0; i < n8; i++) {
                    float upper3 = buffer[n2 + (i << 2) + 3];
                    float upper1 = buffer[n2 + (i << 2) + 1];
                    float lower3 = buffer[(i << 2) + 3];
                    float lower1 = buffer[(i << 2) + 1];
                    buffer[n2 + (i << 2) + 3] = upper3 + lower3;
                    buffer[n2 + (i << 2) + 1] = upper1 + lower1;
                    float cos = twiddleA[n2 - 4 - (i << 2)];
                    float sin = twiddleA[n2 - 3 - (i << 2)];
                    buffer[(i << 2) + 3] = (upper3 - lower3) * cos - (upper1 - lower1) * sin;
                    buffer[(i << 2) + 1] = (upper1 - lower1) * cos + (upper3 - lower3) * sin;
                }

                int log = Audio.bitLength(blockSize - 1);

                // Butterfly stages; each stage halves the stride, doubles the group count and
                // multiplies the twiddle step by two.
                for (int stage = 0; stage < log - 3; stage++) {
                    int stride = blockSize >> stage + 2;
                    int twiddleStep = 8 << stage;

                    for (int group = 0; group < 2 << stage; group++) {
                        int first = blockSize - (stride * group << 1);
                        int second = blockSize - stride * ((group << 1) + 1);

                        for (int k = 0; k < blockSize >> stage + 4; k++) {
                            int k4 = k << 2;
                            float a1 = buffer[first - 1 - k4];
                            float a3 = buffer[first - 3 - k4];
                            float b1 = buffer[second - 1 - k4];
                            float b3 = buffer[second - 3 - k4];
                            buffer[first - 1 - k4] = a1 + b1;
                            buffer[first - 3 - k4] = a3 + b3;
                            float cos = twiddleA[k * twiddleStep];
                            float sin = twiddleA[k * twiddleStep + 1];
                            buffer[second - 1 - k4] = (a1 - b1) * cos - (a3 - b3) * sin;
                            buffer[second - 3 - k4] = (a3 - b3) * cos + (a1 - b1) * sin;
                        }
                    }
                }

                // Applies the bit-reverse table to groups of eight floats. The check i < reversed
                // swaps each pair only once, and the first and last groups are not visited.
                for (int i = 1; i < n8 - 1; i++) {
                    int reversed = bitReverse[i];
                    if (i < reversed) {
                        int from = i << 3;
                        int to = reversed << 3;
                        float temp1 = buffer[from + 1];
                        buffer[from + 1] = buffer[to + 1];
                        buffer[to + 1] = temp1;
                        float temp3 = buffer[from + 3];
                        buffer[from + 3] = buffer[to + 3];
                        buffer[to + 3] = temp3;
                        float temp5 = buffer[from + 5];
                        buffer[from + 5] = buffer[to + 5];
                        buffer[to + 5] = temp5;
                        float temp7 = buffer[from + 7];
                        buffer[from + 7] = buffer[to + 7];
                        buffer[to + 7] = temp7;
                    }
                }

                // Compacts the odd-indexed values into the first half.
                for (int i = 0; i < n2; i++) {
                    buffer[i] = buffer[(i << 1) + 1];
                }

                // Spreads the compacted values into the last half in reverse order, in two
                // interleaved quarter runs.
                for (int i = 0; i < n8; i++) {
                    buffer[blockSize - 1 - (i << 1)] = buffer[i << 2];
                    buffer[blockSize - 2 - (i << 1)] = buffer[(i << 2) + 1];
                    buffer[blockSize - n4 - 1 - (i << 1)] = buffer[(i << 2) + 2];
                    buffer[blockSize - n4 - 2 - (i << 1)] = buffer[(i << 2) + 3];
                }

                // Combines mirrored pairs with tableC rotations, halving each result.
                for (int i = 0; i < n8; i++) {
                    float cos = twiddleC[i << 1];
                    float sin = twiddleC[(i << 1) + 1];
                    float x0 = buffer[n2 + (i << 1)];
                    float x1 = buffer[n2 + (i << 1) + 1];
                    float y0 = buffer[blockSize - 2 - (i << 1)];
                    float y1 = buffer[blockSize - 1 - (i << 1)];
                    float re = sin * (x0 - y0) + cos * (x1 + y1);
                    buffer[n2 + (i << 1)] = (x0 + y0 + re) * 0.5F;
                    buffer[blockSize - 2 - (i << 1)] = (x0 + y0 - re) * 0.5F;
                    float im = sin * (x1 + y1) - cos * (x0 - y0);
                    buffer[n2 + (i << 1) + 1] = (x1 - y1 + im) * 0.5F;
                    buffer[blockSize - 1 - (i << 1)] = (-x1 + y1 + im) * 0.5F;
                }

                // Final rotation by tableB writes the first half from both ends toward the middle.
                for (int i = 0; i < n4; i++) {
                    buffer[i] = buffer[n2 + (i << 1)] * twiddleB[i << 1] + buffer[n2 + (i << 1) + 1] * twiddleB[(i << 1) + 1];
                    buffer[n2 - 1 - i] = buffer[n2 + (i << 1)] * twiddleB[(i << 1) + 1] - buffer[n2 + (i << 1) + 1] * twiddleB[i << 1];
                }

                // These four copies unfold the half-length result into a full block using its sign
                // and mirror symmetry.
                for (int i = 0; i < n4; i++) {
                    buffer[i + (blockSize - n4)] = -buffer[i];
                }

                for (int i = 0; i < n4; i++) {
                    buffer[i] = buffer[n4 + i];
                }

                for (int i = 0; i < n4; i++) {
                    buffer[n4 + i] = -buffer[n4 - i - 1];
                }

                for (int i = 0; i < n4; i++) {
                    buffer[n2 + i] = buffer[blockSize - i - 1];
                }

                // Apply the rising and falling halves of the window
                for (int i = leftStart; i < leftEnd; i++) {
                    float slope = (float)Math.sin((i - leftStart + 0.5) / leftHalf * 0.5 * 3.141592653589793);
                    buffer[i] *= (float)Math.sin(1.5707963267948966 * slope * slope);
                }

                for (int i = rightStart; i < rightEnd; i++) {
                    // The added π/2 makes the inner sine fall, so this slope mirrors the rising
                    // one.
                    float slope = (float)Math.sin((i - rightStart + 0.5) / rightHalf * 0.5 * 3.141592653589793 + 1.5707963267948966);
                    buffer[i] *= (float)Math.sin(1.5707963267948966 * slope * slope);
                }
            }

            // Overlap with previous window
            float[] samples = null;
            if (this.previousBlockSize > 0) {
                // Emits a quarter of the two block sizes combined: two long blocks of 2048 give
                // 1024 samples, and a 256 block after a 2048 block gives 576.
                samples = new float[blockSize + this.previousBlockSize >> 2];
                // The tail of the earlier window is added only when that block was not silent.
                if (!this.previousSilent) {
                    for (int i = 0; i < this.previousOverlap; i++) {
                        // Reads the earlier block from its midpoint onward.
                        int source = i + (this.previousBlockSize >> 1);
                        samples[i] += this.previousWindow[source];
                    }
                }

                if (!silent) {
                    for (int i = leftStart; i < blockSize >> 1; i++) {
                        // Aligns this block's first half so it ends at the end of the output. For
                        // two 2048 blocks the index is just i.
                        samples[samples.length - (blockSize >> 1) + i] += workBuffer[i];
                    }
                }
            }

            // Store output and swap buffers
            float[] swap = this.previousWindow;
            // The finished block becomes the overlap source for the next packet, and the old
            // window array becomes the next work buffer.
            this.previousWindow = workBuffer;
            workBuffer = swap;
            this.previousBlockSize = blockSize;
            // For example, a 2048 block followed by a short one gives 1600 - 1024 = 576; otherwise
            // it is half the block size.
            this.previousOverlap = rightEnd - (blockSize >> 1);
            this.previousSilent = silent;
            if (samples != null) {
                int position = this.outPos;
                int count = samples.length;
                // Clips the final block so output never passes pcmLength.
                if (count > this.pcmLength - position) {
                    count = this.pcmLength - position;
                }

                for (int i = 0; i < count; i++) {
                    // Maps -1..1 onto 0..256 around 128; for example, 0.5 becomes 192 and is
                    // stored as 64.
                    int sample = (int)(128.0F + samples[i] * 128.0F);
                    // Clamp to 0..255 before converting to a signed byte
                    if ((sample & ~0xff) != 0) {
                        // Negative values become 0, and values above 255 become -1, which later
                        // wraps to 127 in the byte cast.
                        sample = ~sample >> 31;
                    }

                    this.pcmOut[position++] = (byte)(sample - 128);
                }

                if (budget != null) {
                    // Charges the budget with the number of samples actually written.
                    budget[0] -= position - this.outPos;
                }

                this.outPos = position;
            }

            this.packetIndex++;
        }

        // Releases the window and hands pcmOut to the Sample. Clearing it means a later call
        // decodes the sound again from the start.
        this.previousWindow = null;
        byte[] pcm = this.pcmOut;
        this.pcmOut = null;
        return new Sample(this.rate, pcm, this.loopStart, this.loopEnd, this.looping);
    }

    /**
     * Unpack a Vorbis float from 32-bit packed format.
     */
    static float unpackFloat(int packed) {
        // Splits the value into a 21-bit mantissa, a sign bit and a 10-bit exponent biased by 788;
        // mantissa 1 with exponent 788 gives 1.0.
        int mantissa = packed & 2097151;
        int sign = packed & -2147483648;
        int exponent = (packed & 2145386496) >> 21;
        if (sign != 0) {
            mantissa = -mantissa;
        }

        return (float)(mantissa * Math.pow(2.0, exponent - 788));
    }

    /**
     * Initialize the bit reader with a data buffer.
     */
    private static void initBits(byte[] data, int startPos) {
        // Restarts reading at byte 0, bit 0 of the new buffer.
        bitBuffer = data;
        bytePos = 0;
        bitPos = 0;
    }

    /**
     * Read a single bit from the stream.
     */
    static int readBit() {
        // Bits are taken least significant first; after bit 7 the reader moves to bit 0 of the
        // next byte.
        int bit = bitBuffer[bytePos] >> bitPos & 1;
        bitPos++;
        bytePos += bitPos >> 3;
        bitPos &= 7;
        return bit;
    }

    /**
     * Read N bits from the stream.
     */
    static int readBits(int numBits) {
        int result = 0;
        int shift = 0;

        // Takes whatever is left of the current byte each round. From bitPos 5, reading 6 bits
        // takes 3 from this byte, then 3 from the next shifted up by 3, leaving bitPos at 3.
        while (numBits >= 8 - bitPos) {
            int chunk = 8 - bitPos;
            result += (bitBuffer[bytePos] >> bitPos & (1 << chunk) - 1) << shift;
            bitPos = 0;
            bytePos++;
            shift += chunk;
            numBits -= chunk;
        }

        if (numBits > 0) {
            // The mask drops sign-extended bits from the byte shift.
            result += (bitBuffer[bytePos] >> bitPos & (1 << numBits) - 1) << shift;
            bitPos += numBits;
        }

        return result;
    }

    /**
     * Read the Vorbis setup header from the archive and parse all
     * codebook tables, floor, residue, mapping, and mode configurations.
     * Also builds the MDCT twiddle factor tables.
     * The setup is only parsed once (static initialization guard).
     */
    static VorbisBlockDecoder read(ArchiveLoader loader, int group, int file) {
        if (!initialized) {
            // The setup is always read from group 0, file 0, whatever sound is requested.
            byte[] setupData = loader.getFile(0, 0);
            if (setupData == null) {
                loader.isFileReadyAt(group, file);
                // Returns null so the caller can retry once the setup file is available.
                return null;
            }

            initBits(setupData, 0);

            // Block sizes are stored as powers of two
            shortBlockSize = 1 << readBits(4);
            longBlockSize = 1 << readBits(4);
            workBuffer = new float[longBlockSize];

            // Build the MDCT tables for the short (0) and long (1) block sizes
            for (int type = 0; type < 2; type++) {
                int size = type != 0 ? longBlockSize : shortBlockSize;
                int half = size >> 1;
                int quarter = size >> 2;
                int eighth = size >> 3;

                float[] tableA = new float[half];
                for (int i = 0; i < quarter; i++) {
                    // Holds cos and -sin of 4iπ/size, one pair per quarter-block index.
                    tableA[i << 1] = (float)Math.cos((i << 2) * 3.141592653589793 / size);
                    tableA[(i << 1) + 1] = -(float)Math.sin((i << 2) * 3.141592653589793 / size);
                }

                float[] tableB = new float[half];
                for (int i = 0; i < quarter; i++) {
                    // Holds cos and sin of (2i+1)π/(2·size), used for the final rotation.
                    tableB[i << 1] = (float)Math.cos(((i << 1) + 1) * 3.141592653589793 / (size << 1));
                    tableB[(i << 1) + 1] = (float)Math.sin(((i << 1) + 1) * 3.141592653589793 / (size << 1));
                }

                float[] tableC = new float[quarter];
                for (int i = 0; i < eighth; i++) {
                    // Holds cos and -sin of (4i+2)π/size for the combining step.
                    tableC[i << 1] = (float)Math.cos(((i << 2) + 2) * 3.141592653589793 / size);
                    tableC[(i << 1) + 1] = -(float)Math.sin(((i << 2) + 2) * 3.141592653589793 / size);
                }

                int[] reverse = new int[eighth];
                int bits = Audio.bitLength(eighth - 1);
                // Each block size gets its own reverse table, one entry per group of eight floats.
                for (int i = 0; i < eighth; i++) {
                    reverse[i] = Audio.reverseBits(i, bits);
                }

                if (type != 0) {
                    twiddleLongA = tableA;
                    twiddleLongB = tableB;
                    twiddleLongC = tableC;
                    bitReverseLong = reverse;
                } else {
                    twiddleShortA = tableA;
                    twiddleShortB = tableB;
                    twiddleShortC = tableC;
                    bitReverseShort = reverse;
                }
            }

            // Parse codebook configurations
            int count = readBits(8) + 1;
            codebooks = new Codebook[count];

            for (int i = 0; i < count; i++) {
                codebooks[i] = new Codebook();
            }

            // Time domain configs (skipped)
            count = readBits(6) + 1;

            // Each time-domain entry is a 16-bit field read and discarded.
            for (int i = 0; i < count; i++) {
                readBits(16);
            }

            // Parse floor configurations
            count = readBits(6) + 1;
            floors = new Floor[count];

            for (int i = 0; i < count; i++) {
                floors[i] = new Floor();
            }

            // Parse residue configurations
            count = readBits(6) + 1;
            residues = new Residue[count];

            for (int i = 0; i < count; i++) {
                residues[i] = new Residue();
            }

            // Parse mapping configurations
            count = readBits(6) + 1;
            mappings = new Mapping[count];

            for (int i = 0; i < count; i++) {
                mappings[i] = new Mapping();
            }

            // Parse mode configurations
            count = readBits(6) + 1;
            modeBlockFlags = new boolean[count];
            modeMappings = new int[count];

            for (int i = 0; i < count; i++) {
                // Each mode stores its block-size flag, two discarded 16-bit fields, then an 8-bit
                // mapping index.
                modeBlockFlags[i] = readBit() != 0;
                readBits(16);
                readBits(16);
                modeMappings[i] = readBits(8);
            }

            initialized = true;
        }

        byte[] packetData = loader.getFile(group, file);
        // A missing sound file also yields null, while the parsed setup stays cached.
        return packetData == null ? null : new VorbisBlockDecoder(packetData);
    }
}
