/*
 * Produces a stream of 32-bit pseudo-random ints from a four-int seed. The constructor puts the
 * seed in results and calls initState, which scrambles it into the 256-word memory and fills
 * results with a first batch. nextValue hands out results from index 255 down to 0 and calls
 * regenerate for a fresh batch whenever they run out.
 */
package app.random;

// ISAAC pseudo-random number generator
public final class IsaacCipher {

	public IsaacCipher(int[] seed){
		results = new int[256];
		// Only seed[0..3] are used and the other 252 words start at zero; a seed shorter than 4
		// makes arraycopy throw.
		System.arraycopy(seed, 0, results, 0, 4);
		initState();
	}

	public final int nextValue() {
		// initState leaves index at 256, so the first call returns results[255]; the call after
		// results[0] finds 0, refills and returns results[255].
		if (index-- == 0) {
			regenerate();
			index = 255;
		}
		return results[index];
	}

	private void regenerate() {
		sumA += ++counter;
		for (int i = 0; i < 256; i++) {
			int old = memory[i];
			if((i & 3) == 0)      mixer ^= mixer << 13;
			else if((i & 3) == 1) mixer ^= mixer >>> 6;
			else if((i & 3) == 2) mixer ^= mixer << 2;
			else if((i & 3) == 3) mixer ^= mixer >>> 16;
			// Addition binds tighter than &, so this reads the word 128 places around the ring.
			mixer += memory[i + 128 & 255];
			int next;
			// (old & 1020) >> 2 keeps bits 2 to 9 of old, an index from 0 to 255; the next line
			// does the same with bits 10 to 17 of next.
			memory[i] = next = memory[(old & 1020) >> 2] + mixer + sumA;
			results[i] = sumA = memory[(next >> 8 & 1020) >> 2] + old;
		}
	}

	private void initState() {
		// Golden ratio
		int a2 = -1640531527;
		int a3 = -1640531527;
		int a4 = -1640531527;
		int a5 = -1640531527;
		int a6 = -1640531527;
		int a7 = -1640531527;
		int a8 = -1640531527;
		int a9 = -1640531527;
		for (int i = 0; i < 4; i++) {
			a8 ^= a7 << 11;
			a5 += a8;
			a7 += a6;
			a7 ^= a6 >>> 2;
			a4 += a7;
			a6 += a5;
			a6 ^= a5 << 8;
			a3 += a6;
			a5 += a4;
			a5 ^= a4 >>> 16;
			a2 += a5;
			a4 += a3;
			a4 ^= a3 << 10;
			a9 += a4;
			a3 += a2;
			a3 ^= a2 >>> 4;
			a8 += a3;
			a2 += a9;
			a2 ^= a9 << 8;
			a7 += a2;
			a9 += a8;
			a9 ^= a8 >>> 9;
			a6 += a9;
			a8 += a7;
		}

		for (int i = 0; i < 256; i += 8) {
			a8 += results[i];
			a7 += results[i + 1];
			a6 += results[i + 2];
			a5 += results[i + 3];
			a4 += results[i + 4];
			a3 += results[i + 5];
			a2 += results[i + 6];
			a9 += results[i + 7];
			a8 ^= a7 << 11;
			a5 += a8;
			a7 += a6;
			a7 ^= a6 >>> 2;
			a4 += a7;
			a6 += a5;
			a6 ^= a5 << 8;
			a3 += a6;
			a5 += a4;
			a5 ^= a4 >>> 16;
			a2 += a5;
			a4 += a3;
			a4 ^= a3 << 10;
			a9 += a4;
			a3 += a2;
			a3 ^= a2 >>> 4;
			a8 += a3;
			a2 += a9;
			a2 ^= a9 << 8;
			a7 += a2;
			a9 += a8;
			a9 ^= a8 >>> 9;
			a6 += a9;
			a8 += a7;
			memory[i] = a8;
			memory[i + 1] = a7;
			memory[i + 2] = a6;
			memory[i + 3] = a5;
			memory[i + 4] = a4;
			memory[i + 5] = a3;
			memory[i + 6] = a2;
			memory[i + 7] = a9;
		}

		// A second pass mixes memory into itself, so earlier words also take in later ones.
		for (int i = 0; i < 256; i += 8) {
			a8 += memory[i];
			a7 += memory[i + 1];
			a6 += memory[i + 2];
			a5 += memory[i + 3];
			a4 += memory[i + 4];
			a3 += memory[i + 5];
			a2 += memory[i + 6];
			a9 += memory[i + 7];
			a8 ^= a7 << 11;
			a5 += a8;
			a7 += a6;
			a7 ^= a6 >>> 2;
			a4 += a7;
			a6 += a5;
			a6 ^= a5 << 8;
			a3 += a6;
			a5 += a4;
			a5 ^= a4 >>> 16;
			a2 += a5;
			a4 += a3;
			a4 ^= a3 << 10;
			a9 += a4;
			a3 += a2;
			a3 ^= a2 >>> 4;
			a8 += a3;
			a2 += a9;
			a2 ^= a9 << 8;
			a7 += a2;
			a9 += a8;
			a9 ^= a8 >>> 9;
			a6 += a9;
			a8 += a7;
			memory[i] = a8;
			memory[i + 1] = a7;
			memory[i + 2] = a6;
			memory[i + 3] = a5;
			memory[i + 4] = a4;
			memory[i + 5] = a3;
			memory[i + 6] = a2;
			memory[i + 7] = a9;
		}

		regenerate();
		index = 256;
	}

	private int index;
	private final int[] results;
	/**
	 * Field initializers run before the constructor body, so memory exists when initState writes
	 * it.
	 */
	private final int[] memory = new int[256];
	private int mixer;
	private int sumA;
	private int counter;

}
