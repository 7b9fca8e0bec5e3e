/*
 * Reads one residue header; the field initializers consume type, range, partition size and book
 * fields from the shared stream before the constructor reads each classification's cascade bits.
 */
package app.audio;

public final class Residue
{
	int type = VorbisBlockDecoder.readBits(16);
	int begin = VorbisBlockDecoder.readBits(24);
	int end = VorbisBlockDecoder.readBits(24);
	int partitionSize = VorbisBlockDecoder.readBits(24) + 1;
	int classifications = VorbisBlockDecoder.readBits(6) + 1;
	int classbook = VorbisBlockDecoder.readBits(8);
	int[] cascades;

	Residue() {
		int[] decoded = new int[classifications];

		for (int i = 0; i < classifications; ++i) {
			int high_bits = 0;
			int low_bits = VorbisBlockDecoder.readBits(3);
			boolean bitflag = (VorbisBlockDecoder.readBit() != 0);

			if (bitflag)
				high_bits = VorbisBlockDecoder.readBits(5);

			// Three low bits are always read; five high bits follow only when the flag is set.
			decoded[i] = high_bits << 3 | low_bits;
		}

		cascades = new int[classifications << 3];

		// Eight slots per classification: a book number where the cascade bit is set, else -1.
		for (int i = 0; i < classifications << 3; ++i)
			if ((decoded[i >> 3] & 1 << (i & 7)) != 0)
				cascades[i] = VorbisBlockDecoder.readBits(8);
			else
				cascades[i] = -1;
	}
}
