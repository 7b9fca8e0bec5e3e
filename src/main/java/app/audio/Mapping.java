/*
 * Reads one mapping header from the shared bit stream: a partition count (flag bit, then 4 bits
 * plus 1, else 1) and an 8-bit subclass and master book per partition, dropping the other fields
 * it reads.
 */
package app.audio;

public final class Mapping
{
	int partitions;
	int partitionClass;
	int[] subclasses;
	int[] masterBooks;

	Mapping() {
		VorbisBlockDecoder.readBits(16);
		boolean flag = VorbisBlockDecoder.readBit() != 0;

		if (flag)
			partitions = VorbisBlockDecoder.readBits(4) + 1;
		else
			partitions = 1;

		flag = VorbisBlockDecoder.readBit() != 0;

		if (flag) {
			VorbisBlockDecoder.readBits(8);
		}

		VorbisBlockDecoder.readBits(2);

		// partitionClass stays 0 when there is only one partition.
		if (partitions > 1)
			partitionClass = VorbisBlockDecoder.readBits(4);

		subclasses = new int[partitions];
		masterBooks = new int[partitions];

		for (int i = 0; i < partitions; ++i) {
			VorbisBlockDecoder.readBits(8);
			subclasses[i] = VorbisBlockDecoder.readBits(8);
			masterBooks[i] = VorbisBlockDecoder.readBits(8);
		}

	}
}
