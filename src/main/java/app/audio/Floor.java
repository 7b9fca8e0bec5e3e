package app.audio;

/**
 * A Vorbis floor of type 1: the coarse spectral envelope of a block, given as points joined by
 * straight lines on a log scale. The constructor reads the floor's setup from the shared bit
 * reader; decode() reads one packet's point values and apply() multiplies the residue by the curve.
 */
public final class Floor
{
	/**
	 * The curve's 0..255 values as linear gains, evenly spaced in dB from about -139.5 dB up to
	 * 0 dB: each step multiplies by about 1.065.
	 */
	private static final float[] INVERSE_DB = new float[256];
	/** Range of the point values for multipliers 1 to 4. */
	private static final int[] RANGES = {256, 128, 86, 64};

	private int[] partitionClasses;
	private int[] classDimensions;
	private int[] classSubclasses;
	private int[] classMasterBooks;
	/** Per class, the book for each subclass; -1 means that subclass's values are 0. */
	private int[][] subclassBooks;
	private int multiplier;
	/** X of each point: the two ends first, then the partitions' points in the order read. */
	private int[] xList;
	/** For each point from 2 on, the neighbours among the earlier points that it lies between. */
	private int[] lowNeighbours;
	private int[] highNeighbours;
	/** Point indices by rising X, for drawing the curve. */
	private int[] sortedPoints;
	/** This packet's values: as read, then as predicted and corrected. */
	private int[] yList;
	private int[] finalY;
	/** Whether a point is used as a corner of the curve. */
	private boolean[] used;
	private int[] curve;

	static {
		for (int i = 0; i < 256; i++) {
			// Index 255 gives exactly 1.0, and index 0 gives 1.0649863E-7.
			INVERSE_DB[i] = (float) Math.pow(1.0649863E-7, (255 - i) / 255.0);
		}
	}

	Floor() {
		// This reads the 16-bit floor type; any type but 1 throws. All reads come from the shared
		// static bit reader, so the floor setup must be next in it.
		int type = VorbisBlockDecoder.readBits(16);
		if (type != 1) {
			throw new RuntimeException("Unsupported floor type " + type);
		}

		int partitions = VorbisBlockDecoder.readBits(5);
		partitionClasses = new int[partitions];
		// With no partitions, maxClass stays -1, the class arrays are empty and the floor has only
		// its two end points.
		int maxClass = -1;
		for (int i = 0; i < partitions; i++) {
			partitionClasses[i] = VorbisBlockDecoder.readBits(4);
			maxClass = Math.max(maxClass, partitionClasses[i]);
		}

		classDimensions = new int[maxClass + 1];
		classSubclasses = new int[maxClass + 1];
		classMasterBooks = new int[maxClass + 1];
		subclassBooks = new int[maxClass + 1][];
		for (int i = 0; i <= maxClass; i++) {
			classDimensions[i] = VorbisBlockDecoder.readBits(3) + 1;
			classSubclasses[i] = VorbisBlockDecoder.readBits(2);
			if (classSubclasses[i] != 0) {
				classMasterBooks[i] = VorbisBlockDecoder.readBits(8);
			}
			subclassBooks[i] = new int[1 << classSubclasses[i]];
			for (int j = 0; j < subclassBooks[i].length; j++) {
				// A stored 0 becomes -1, meaning the values of that subclass are 0.
				subclassBooks[i][j] = VorbisBlockDecoder.readBits(8) - 1;
			}
		}

		multiplier = VorbisBlockDecoder.readBits(2) + 1;
		int rangeBits = VorbisBlockDecoder.readBits(4);
		int values = 2;
		for (int i = 0; i < partitions; i++) {
			values += classDimensions[partitionClasses[i]];
		}
		xList = new int[values];
		// xList[0] stays 0. The upper end is 2^rangeBits, for example 256 when rangeBits is 8.
		xList[1] = 1 << rangeBits;
		int count = 2;
		for (int i = 0; i < partitions; i++) {
			for (int j = 0; j < classDimensions[partitionClasses[i]]; j++) {
				xList[count++] = VorbisBlockDecoder.readBits(rangeBits);
			}
		}

		lowNeighbours = new int[values];
		highNeighbours = new int[values];
		for (int i = 2; i < values; i++) {
			int low = 0;
			int high = 1;
			for (int j = 0; j < i; j++) {
				// Only earlier points are searched, and points 0 and 1 (X 0 and the top X) start
				// as the bounds, so every later point has two neighbours.
				if (xList[j] < xList[i] && xList[j] > xList[low]) {
					low = j;
				}
				if (xList[j] > xList[i] && xList[j] < xList[high]) {
					high = j;
				}
			}
			lowNeighbours[i] = low;
			highNeighbours[i] = high;
		}

		sortedPoints = new int[values];
		for (int i = 0; i < values; i++) {
			sortedPoints[i] = i;
		}
		// Insertion sort by X; a floor has at most a few dozen points.
		for (int i = 1; i < values; i++) {
			int point = sortedPoints[i];
			int j = i - 1;
			// The comparison is strict, so points with equal X keep their read order and point 0
			// stays first.
			for (; j >= 0 && xList[sortedPoints[j]] > xList[point]; j--) {
				sortedPoints[j + 1] = sortedPoints[j];
			}
			sortedPoints[j + 1] = point;
		}

		yList = new int[values];
		finalY = new int[values];
		used = new boolean[values];
	}

	/**
	 * Reads this packet's point values. Returns false when the packet leaves the floor unused,
	 * which makes the whole block silent.
	 */
	boolean decode() {
		if (VorbisBlockDecoder.readBit() == 0) {
			return false;
		}

		// For multiplier 1 the range is 256, so each end value is read at the width that holds
		// 255.
		int valueBits = Audio.bitLength(RANGES[multiplier - 1] - 1);
		yList[0] = VorbisBlockDecoder.readBits(valueBits);
		yList[1] = VorbisBlockDecoder.readBits(valueBits);
		int offset = 2;
		for (int i = 0; i < partitionClasses.length; i++) {
			int partitionClass = partitionClasses[i];
			int bits = classSubclasses[partitionClass];
			int mask = (1 << bits) - 1;
			// One master-book entry packs the subclass of every value of the partition, bits at a
			// time from the lowest.
			int subclasses = 0;
			if (bits > 0) {
				Codebook master = VorbisBlockDecoder.codebooks[classMasterBooks[partitionClass]];
				subclasses = master.decodeEntry();
			}
			for (int j = 0; j < classDimensions[partitionClass]; j++) {
				int book = subclassBooks[partitionClass][subclasses & mask];
				subclasses >>>= bits;
				// A subclass with no book yields 0, which apply treats as "not a corner".
				yList[offset++] = book >= 0 ? VorbisBlockDecoder.codebooks[book].decodeEntry() : 0;
			}
		}
		return true;
	}

	/**
	 * Multiplies the first n values of v by the curve of the values last decoded.
	 */
	void apply(float[] v, int n) {
		int range = RANGES[multiplier - 1];
		finalY[0] = yList[0];
		finalY[1] = yList[1];
		used[0] = true;
		used[1] = true;
		// Each further point is predicted from the line between its neighbours; the value read
		// is a correction folded into the room left above and below the prediction, and 0 means
		// the point is not a corner of the curve.
		for (int i = 2; i < xList.length; i++) {
			int low = lowNeighbours[i];
			int high = highNeighbours[i];
			int predicted = pointOnLine(xList[low], finalY[low], xList[high], finalY[high],
					xList[i]);
			int value = yList[i];
			int highRoom = range - predicted;
			int lowRoom = predicted;
			// Example with range 256 and predicted 200: highRoom is 56 and room is 112. A value of
			// 5 gives 197 and 6 gives 203. A value of 120 (at least room) gives 200 - 120 + 56 - 1
			// = 135.
			int room = Math.min(highRoom, lowRoom) << 1;
			if (value != 0) {
				// A corner point also makes both of its neighbours corners, even if they were read
				// as 0.
				used[low] = true;
				used[high] = true;
				used[i] = true;
				if (value >= room) {
					finalY[i] = highRoom > lowRoom ? value - lowRoom + predicted
							: predicted - value + highRoom - 1;
				} else if ((value & 1) != 0) {
					finalY[i] = predicted - (value + 1 >> 1);
				} else {
					finalY[i] = predicted + (value >> 1);
				}
			} else {
				used[i] = false;
				finalY[i] = predicted;
			}
		}

		// The buffer is reused and only grows, so entries past the last n are stale.
		if (curve == null || curve.length < n) {
			curve = new int[n];
		}
		int lowX = 0;
		int lowY = finalY[sortedPoints[0]] * multiplier;
		int highX = 0;
		int highY = lowY;
		// Only points marked as used are joined. With multiplier 2, a finalY of 100 becomes curve
		// level 200.
		for (int i = 1; i < sortedPoints.length; i++) {
			int point = sortedPoints[i];
			if (used[point]) {
				highX = xList[point];
				highY = finalY[point] * multiplier;
				drawLine(lowX, lowY, highX, highY, n);
				lowX = highX;
				lowY = highY;
			}
		}
		// When the top X is below n, the last level is carried on to n.
		if (highX < n) {
			drawLine(highX, highY, n, highY, n);
		}

		for (int i = 0; i < n; i++) {
			int level = curve[i];
			// Levels are clamped to 0..255 before indexing INVERSE_DB.
			v[i] *= INVERSE_DB[level < 0 ? 0 : level > 255 ? 255 : level];
		}
	}

	/** The Y at x of the line from (x0, y0) to (x1, y1), rounded toward y0. */
	private static int pointOnLine(int x0, int y0, int x1, int y1, int x) {
		// From apply, x1 is always greater than x0, because a point's neighbours lie on either
		// side of it.
		int dy = y1 - y0;
		// The magnitude is truncated, so the result rounds toward y0. Example: from (0, 10) to (4,
		// 0) at x = 1 the offset is 10 * 1 / 4 = 2, giving 8.
		int offset = Math.abs(dy) * (x - x0) / (x1 - x0);
		return dy < 0 ? y0 - offset : y0 + offset;
	}

	/**
	 * Fills curve from x0 up to, not including, x1 (and not past n) with the integer line from
	 * (x0, y0) to (x1, y1), stepping the error term as Bresenham's method does.
	 */
	private void drawLine(int x0, int y0, int x1, int y1, int n) {
		int dy = y1 - y0;
		int dx = x1 - x0;
		// Empty or reversed spans write nothing.
		if (dx <= 0) {
			return;
		}
		int base = dy / dx;
		int step = dy < 0 ? base - 1 : base + 1;
		// Example from (0, 0) to (4, 2): base 0, step 1, error 2, which fills curve with 0, 0, 1,
		// 1.
		int error = Math.abs(dy) - Math.abs(base) * dx;
		int y = y0;
		int sum = 0;
		if (x0 < n) {
			curve[x0] = y;
		}
		for (int x = x0 + 1; x < x1 && x < n; x++) {
			sum += error;
			if (sum >= dx) {
				sum -= dx;
				y += step;
			} else {
				y += base;
			}
			curve[x] = y;
		}
	}
}
