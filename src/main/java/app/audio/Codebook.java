/*
 * Reads one codebook from the bit stream that VorbisBlockDecoder's static readers consume, so the
 * constructor's reads must stay in this order. Code lengths are read first and turned into a
 * binary tree in a flat int array, then an optional float vector table follows; decodeEntry walks
 * the tree one bit at a time and nextVector maps the entry to its vector.
 */
package app.audio;

public final class Codebook
{
	int dimensions;
	private int entryCount;
	private int[] codeLengths;
	private int[] quantValues;
	private float[][] valueTable;
	private int[] codeTree;

	Codebook() {
		VorbisBlockDecoder.readBits(24);
		dimensions = VorbisBlockDecoder.readBits(16);
		entryCount = VorbisBlockDecoder.readBits(24);
		codeLengths = new int[entryCount];

		boolean sparse = (VorbisBlockDecoder.readBit() != 0);

		int i;
		// Lengths come in ascending runs: a start length, then each run's count in just enough
		// bits for the entries left. With 5 entries, start 2 and counts 2 and 3, the lengths are
		// 2,2,3,3,3.
		if (sparse) {
			i = 0;
			int last = (VorbisBlockDecoder.readBits(5) + 1);

			while (i < entryCount) {
				int number = VorbisBlockDecoder
						.readBits(Audio.bitLength(entryCount - i));

				for (int j = 0; j < number; ++j)
					codeLengths[i++] = last;

				++last;
			}
		} else {
			// With this flag set, a leading 0 bit gives an entry length 0, and such entries get no
			// code.
			boolean ordered = (VorbisBlockDecoder.readBit() != 0);

			for (i = 0; i < entryCount; ++i)
				if (ordered && VorbisBlockDecoder.readBit() == 0)
					codeLengths[i] = 0;
				else
					codeLengths[i] = VorbisBlockDecoder.readBits(5) + 1;
		}
		buildCodeTree();
		i = VorbisBlockDecoder.readBits(4);

		// A value of 0 reads no vectors; 1 shares valueCount values among all entries; any other
		// value gives each entry its own dimensions values.
		if (i > 0) {
			float min = VorbisBlockDecoder.unpackFloat(VorbisBlockDecoder.readBits(32));
			float delta = VorbisBlockDecoder.unpackFloat(VorbisBlockDecoder.readBits(32));
			final int quantBits = VorbisBlockDecoder.readBits(4) + 1;
			final boolean first = VorbisBlockDecoder.readBit() != 0;
			int valueCount;

			if (i == 1) {
				valueCount = integerRoot(entryCount, dimensions);
			} else {
				valueCount = entryCount * dimensions;
			}

			quantValues = new int[valueCount];

			int j;
			for (j = 0; j < valueCount; ++j)
				quantValues[j] = VorbisBlockDecoder.readBits(quantBits);

			valueTable = new float[entryCount][dimensions];

			if (i == 1) {
				for (j = 0; j < entryCount; ++j) {
					float last = 0.0F;
					int number = 1;

					for (int offset = 0; offset < dimensions; ++offset) {
						// Each component takes one base-valueCount digit of j: with valueCount 5,
						// entry 13 gets 3 then 2.
						int quantIndex = j / number % valueCount;
						float value = quantValues[quantIndex] * delta
								+ min + last;
						valueTable[j][offset] = value;

						// With the flag set, each component adds the one before it, giving a
						// running sum.
						if (first)
							last = value;

						number *= valueCount;
					}
				}
			} else {
				for (j = 0; j < entryCount; ++j) {
					float value = 0.0F;
					int n = j * dimensions;

					for (int j2 = 0; j2 < dimensions; ++j2) {
						float value2 = quantValues[n] * delta + min
								+ value;
						valueTable[j][j2] = value2;

						if (first)
							value = value2;

						++n;
					}
				}
			}

		}
	}

	/**
	 * Gives each used entry, in entry order, a code left-aligned in 32 bits; levelCodes[n] holds
	 * the next free code of length n and moves on after each use.
	 */
	private void buildCodeTree() {
		int[] codes = new int[entryCount];
		int[] levelCodes = new int[33];
		int i;
		int code;
		int code2;

		for (i = 0; i < entryCount; ++i) {
			int length = codeLengths[i];

			if (length != 0) {
				int mask = 1 << 32 - length;
				code = levelCodes[length];
				codes[i] = code;
				int bits;

				if ((code & mask) == 0) {
					bits = code | mask;

					for (code2 = length - 1; code2 > 0; --code2) {
						int levelCode = levelCodes[code2];

						if (levelCode != code)
							break;

						mask = 1 << 32 - code2;

						if ((levelCode & mask) != 0) {
							levelCodes[code2] = levelCodes[code2 - 1];

							break;
						}

						levelCodes[code2] = levelCode | mask;
					}
				} else {
					bits = levelCodes[length - 1];
				}

				levelCodes[length] = bits;

				for (code2 = length + 1; code2 <= 32; ++code2)
					if (levelCodes[code2] == code)
						levelCodes[code2] = bits;
			}
		}

		codeTree = new int[8];
		int id = 0;

		for (i = 0; i < entryCount; ++i)
			if (codeLengths[i] != 0) {
				code = codes[i];
				int node = 0;

				// A 0 bit steps to node + 1; a 1 bit follows codeTree[node], which takes the next
				// free slot id on first use. The array doubles when a step runs past its end.
				for (code2 = 0; code2 < codeLengths[i]; ++code2) {
					if ((code & Integer.MIN_VALUE >>> code2) != 0) {
						if (codeTree[node] == 0) {
							codeTree[node] = id;
						}

						node = codeTree[node];
					} else
						++node;

					if (node >= codeTree.length) {
						int[] copy = new int[codeTree.length << 1];

						for (int k = 0; k < codeTree.length; ++k)
							copy[k] = codeTree[k];

						codeTree = copy;
					}
				}

				// Leaves hold the complement of the entry index
				codeTree[node] = ~i;

				if (node >= id)
					id = node + 1;
			}

	}

	final int decodeEntry() {
		int node;

		for (node = 0; codeTree[node] >= 0; node = VorbisBlockDecoder.readBit() != 0 ? codeTree[node] : node + 1)
			;

		return ~codeTree[node];
	}

	final float[] nextVector() {
		int pos = decodeEntry();
		return valueTable[pos];
	}

	// Largest value whose divisor-th power does not exceed number
	private static int integerRoot(int number, int divisor) {
		// Starts one above the float root and steps down, computing each power by squaring, so
		// float error cannot leave the result too large.
		int test = (int) Math.pow(number, 1.0D / divisor) + 1;

		while (true) {
			int base = test;
			int exponent = divisor;
			int result = 1;
			for (; exponent > 1; exponent >>= 1) {
				if ((exponent & 1) != 0)
					result *= base;

				base *= base;
			}

			int power = exponent == 1 ? result * base : result;

			if (power <= number)
				break;
			--test;
		}

		return test;
	}
}
