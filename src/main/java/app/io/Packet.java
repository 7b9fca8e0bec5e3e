/*
 * Wraps a byte array with a cursor, position, which every read and write moves forward by the
 * bytes it uses. Integers come in big-endian, little-endian and mixed byte orders, and in forms
 * that add, subtract or negate 128 on one byte. Varints, several variable-width "smart" forms, and
 * strings ended by a newline, ended by zero or led by a length are built on top of those. Bit
 * reads use a separate bitPosition, so startBitAccess and endBitAccess must bracket each run of
 * readBits. decipher and encodeRsa rewrite the buffer in place, and buffers of three fixed sizes
 * can come from static pools.
 */
package app.io;

import app.adapter.DataAdapter;
import app.cache.lru.NodeTable;
import app.collections.node.IntNode;
import app.collections.node.Linkable;
import app.collections.node.StringNode;
import app.random.IsaacCipher;

import java.math.BigInteger;

public final class Packet extends DataAdapter {
	/**
	 * Entry n has its low n bits set, for n from 0 to 32; readBits indexes it by the number of
	 * bits it takes from a byte.
	 */
	private static final int[] BIT_MASKS = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, 2147483647, -1};
	/**
	 * Characters for bytes 128 to 159, indexed by the byte value minus 128; a '\0' slot has no
	 * character, and decodeCp1252 writes '?' for it.
	 */
	public static final char[] CP1252_CHARS = new char[]{
			'\u20AC', '\0', '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021', '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', '\0', '\u017D', '\0',
			'\0', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014', '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\0', '\u017E', '\u0178'};
	/**
	 * Stacks of reusable arrays of 100, 5000 and 30000 bytes; each count is the number of filled
	 * slots, and allocateBuffer pops from the top.
	 */
	private static int largePoolCount = 0;
	private static byte[][] smallPool = new byte[1000][];
	private static int smallPoolCount = 0;
	private static byte[][] mediumPool = new byte[250][];
	private static int mediumPoolCount = 0;
	/**
	 * The array never grows, so a read or write past its end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte[] data;
	public int position;
	/**
	 * A cursor counted in bits rather than bytes, used only between startBitAccess and
	 * endBitAccess.
	 */
	public int bitPosition;
	private static byte[][] largePool = new byte[50][];
	/**
	 * RSA public key for encodeRsa, which raises its input to EXPONENT modulo MODULUS.
	 */
	private static BigInteger MODULUS = new BigInteger(
			"137044156557036761325493508953658913653968594263540842368603820442961249383433699668275194096405031694624174092133347551038347414291004210486346710205315506257146384396152189651032183159840037187677906461973590893884141448887295300798432277023754700932951446189496512019917565154079277593448346299724954477949");
	private static BigInteger EXPONENT = new BigInteger("65537");
	/**
	 * Only create sets this, and writeByteAdd reads it, so calling writeByteAdd on a packet built
	 * by a constructor throws NullPointerException.
	 */
	private IsaacCipher cipher;

	/**
	 * A negative first byte means its high bit is set; the value then takes four bytes with the
	 * top bit cleared. Otherwise it is two unsigned bytes, 0 to 32767.
	 */
	public final int readSmart() {
		return this.data[this.position] < 0 ? this.readInt() & Integer.MAX_VALUE : this.readUnsignedShort();
	}

	// XTEA decryption of the 8-byte blocks that follow the 5-byte header
	public final void decipher(int[] keys, int offset, int length) {
		// The caller's position is saved and restored afterwards, so deciphering leaves the cursor
		// where it was.
		int position = this.position;
		this.position = 5;
		// Only whole 8-byte blocks are processed, and any bytes after the last full block stay as
		// they are; for length 29, count is 3 and bytes 5 to 28 are deciphered.
		int count = (length - 5) / 8;
		for (int i = 0; i < count; ++i) {
			int v0 = this.readInt();
			int v1 = this.readInt();
			// sum starts at 32 times delta, wrapped to 32 bits, and each of the 32 rounds takes
			// one delta off, so it ends at zero; v1 is undone before v0, and v0 uses the sum
			// already reduced.
			int sum = -957401312;
			int delta = -1640531527;
			for (int j = 32; j-- > 0; v0 -= v1 + (v1 << 4 ^ v1 >>> 5) ^ keys[sum & 3] + sum) {
				v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
				sum -= delta;
			}

			// Steps back over the two ints just read, so the deciphered words overwrite them in
			// place.
			this.position -= 8;
			this.writeInt(v0);
			this.writeInt(v1);
		}

		this.position = position;
	}

	/**
	 * Groups of 7 bits, most significant first; a byte with its high bit set means more bytes
	 * follow. Bytes 0x81 0x00 give (1 << 7) | 0 = 128.
	 */
	public final int readVarInt() {
		byte current = this.data[this.position++];

		int value;
		for (value = 0; current < 0; current = this.data[this.position++]) {
			value = (value | current & 127) << 7;
		}

		return value | current;
	}

	public final String readJString() {
		// The first byte must be 0; any other value, or a length that runs past the array, throws
		// IllegalStateException.
		if (this.data[this.position++] != 0) {
			throw new IllegalStateException("");
		}
		// The varint counts UTF-8 bytes, not chars, so chars is sized for the worst case and count
		// records how many slots are filled.
		int length = readVarInt();
		if (length + position > data.length) {
			throw new IllegalStateException("");
		}
		byte[] buf = data;
		int offset = position;
		char[] chars = new char[length];
		int count = 0;
		int p = offset;
		int end = length + offset;
		while (p < end) {
			int b = buf[p++] & 0xFF;
			int ch;
			if (b < 128) {
				// A zero byte becomes U+FFFD rather than a NUL char.
				ch = (b != 0) ? b : 0xFFFD;
			} else if (b >= 192) {
				if (b < 224) {
					// Two-byte form: 0xC3 0xA9 gives (3 << 6) | 41 = 233. Results under 128 are
					// overlong and become U+FFFD.
					if (p < end && (buf[p] & 0xC0) == 128) {
						b = ((b & 0x1F) << 6) | (buf[p++] & 0x3F);
						ch = (b < 128) ? 0xFFFD : b;
					} else {
						// When the continuation byte is missing or has the wrong high bits, only
						// the lead byte is consumed, and the next byte is decoded on its own.
						ch = 0xFFFD;
					}
				} else if (b < 240) {
					if (p + 1 < end && (buf[p] & 0xC0) == 128 && (buf[p + 1] & 0xC0) == 128) {
						b = ((b & 0xF) << 12) | ((buf[p++] & 0x3F) << 6) | (buf[p++] & 0x3F);
						// Results under 2048 are overlong. Surrogate values pass through, so a
						// pair that writeJString wrote as two three-byte forms comes back as the
						// same two chars.
						ch = (b < 2048) ? 0xFFFD : b;
					} else {
						ch = 0xFFFD;
					}
				} else if (b < 248) {
					// A four-byte form is consumed whole but always yields one U+FFFD.
					if (p + 2 < end && (buf[p] & 0xC0) == 128 && (buf[p + 1] & 0xC0) == 128 && (buf[p + 2] & 0xC0) == 128) {
						b = ((b & 7) << 18) | ((buf[p++] & 0x3F) << 12) | ((buf[p++] & 0x3F) << 6) | (buf[p++] & 0x3F);
						if (b < 65536 || b > 1114111) {
							ch = 0xFFFD;
						} else {
							// A supplementary code point does not fit in a single char
							ch = 0xFFFD;
						}
					} else {
						ch = 0xFFFD;
					}
				} else {
					// Lead bytes 248 to 255 start no valid sequence.
					ch = 0xFFFD;
				}
			} else {
				// Bytes 128 to 191 are continuation bytes and cannot start a sequence.
				ch = 0xFFFD;
			}
			chars[count++] = (char) ch;
		}
		String result = new String(chars, 0, count);
		// The cursor moves by the byte length; p ends at the same place, because each branch
		// checks its bytes against end.
		position += length;
		return result;
	}

	/**
	 * Writes 7-bit groups most significant first and sets bit 7 on every byte but the last; each
	 * nested test asks whether any bits remain above the next group. For 300 it writes 0x82, then
	 * 0x2C. A negative value always takes five bytes.
	 */
	public final void writeVarInt(int value) {
		if ((value & -128) != 0) {
			if ((value & -16384) != 0) {
				if ((value & -2097152) != 0) {
					if ((value & -268435456) != 0) {
						this.writeByte(value >>> 28 | 128);
					}

					this.writeByte(value >>> 21 | 128);
				}

				this.writeByte(value >>> 14 | 128);
			}

			this.writeByte(value >>> 7 | 128);
		}

		this.writeByte(value & 127);
	}

	public final void writeJString(CharSequence s) {
		// The first pass counts bytes with the same 1-, 2- or 3-byte rule as the second, so the
		// length prefix matches what is written. Each char is encoded on its own, so a surrogate
		// pair becomes two three-byte forms.
		int length = s.length();
		int encodedLength = 0;
		for (int i = 0; i < length; ++i) {
			char ch = s.charAt(i);
			if (ch <= 127) {
				encodedLength += 1;
			} else if (ch <= 2047) {
				encodedLength += 2;
			} else {
				encodedLength += 3;
			}
		}
		// readJString requires this zero as the first byte.
		this.data[this.position++] = 0;
		this.writeVarInt(encodedLength);
		int offset = this.position;
		byte[] buf = this.data;
		int p = this.position;
		CharSequence src = s;
		byte[] dst = buf;
		int start = p;
		int srcLength = src.length();
		int index = start;
		for (int i = 0; i < srcLength; ++i) {
			char ch = src.charAt(i);
			if (ch <= 127) {
				dst[index++] = (byte) ch;
			} else if (ch <= 2047) {
				// For 'é' (233): 192 | 3 = 0xC3, then 128 | 41 = 0xA9.
				dst[index++] = (byte) (192 | ch >> 6);
				dst[index++] = (byte) (128 | ch & 63);
			} else {
				dst[index++] = (byte) (224 | ch >> 12);
				dst[index++] = (byte) (128 | ch >> 6 & 63);
				dst[index++] = (byte) (128 | ch & 63);
			}
		}
		// offset and start both hold the position just after the length prefix, so the cursor ends
		// just past the encoded text.
		position = offset + (index - start);
	}

	/**
	 * Uses the given array as the buffer, with the cursor at 0 and no cipher.
	 */
	public Packet(byte[] bytes) {
		this.data = bytes;
		this.position = 0;
	}

	/**
	 * Takes a pooled array when size is 100, 5000 or 30000 and that pool has one; a pooled array
	 * keeps whatever bytes it last held.
	 */
	public Packet(int size) {
		this.data = allocateBuffer(size);
		this.position = 0;
	}

	/**
	 * Three bytes, most significant first; bits above bit 23 are dropped.
	 */
	public final void writeMedium(int value) {
		this.data[this.position++] = (byte) (value >> 16);
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	/**
	 * Synchronized because the pools and their counts are static and shared by all Packet
	 * instances. A popped slot is set to null, so the pool no longer holds the array it handed
	 * out.
	 */
	private static synchronized byte[] allocateBuffer(int size) {
		byte[] buffer;
		if (size == 100 && Packet.smallPoolCount > 0) {
			buffer = Packet.smallPool[--Packet.smallPoolCount];
			Packet.smallPool[Packet.smallPoolCount] = null;
			return buffer;
		}
		if (size == 5000 && mediumPoolCount > 0) {
			buffer = Packet.mediumPool[--Packet.mediumPoolCount];
			Packet.mediumPool[Packet.mediumPoolCount] = null;
			return buffer;
		}
		if (size == 30000 && largePoolCount > 0) {
			buffer = Packet.largePool[--Packet.largePoolCount];
			Packet.largePool[Packet.largePoolCount] = null;
			return buffer;
		}
		return new byte[size];
	}

	/**
	 * The first byte is the type plus the next value of serverCipher, cut to 8 bits.
	 */
	public static Packet create(int type, IsaacCipher serverCipher) {
		Packet packet = new Packet(new byte[5000]);
		packet.data = new byte[5000];
		packet.cipher = serverCipher;
		packet.writeByteAdd(type);
		return packet;
	}

	/**
	 * Each call uses up one cipher value.
	 */
	public final void writeByteAdd(int value) {
		this.data[this.position++] = (byte) (value + this.cipher.nextValue());
	}

	public final void writeByte(int value) {
		this.data[this.position++] = (byte) value;
	}

	public final void writeShort(int value) {
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	public final void writeInt(int value) {
		this.data[this.position++] = (byte) (value >> 24);
		this.data[this.position++] = (byte) (value >> 16);
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	/**
	 * Eight bytes, most significant first. A write that runs off the array prints the value and
	 * the exception, then throws a new RuntimeException that does not carry the first one as its
	 * cause.
	 */
	public final void writeLong(long value) {
		try {
			this.data[this.position++] = (byte) ((int) (value >> 56));
			this.data[this.position++] = (byte) ((int) (value >> 48));
			this.data[this.position++] = (byte) ((int) (value >> 40));
			this.data[this.position++] = (byte) ((int) (value >> 32));
			this.data[this.position++] = (byte) ((int) (value >> 24));
			this.data[this.position++] = (byte) ((int) (value >> 16));
			this.data[this.position++] = (byte) ((int) (value >> 8));
			this.data[this.position++] = (byte) ((int) value);
		} catch (RuntimeException e) {
			System.out.println("" + value + ", " + e.toString());
			throw new RuntimeException();
		}
	}

	/**
	 * Copies s.length() bytes of s.getBytes(), which uses the platform default charset, then
	 * writes a byte 10 terminator, which readCString stops at.
	 */
	public final void writeCString(String s) {
		System.arraycopy(s.getBytes(), 0, this.data, this.position, s.length());
		this.position += s.length();
		this.data[this.position++] = 10;
	}

	/**
	 * The second argument is the byte count and the third is the index in bytes to start from;
	 * encodeRsa passes (encoded.length, 0) to copy the whole array.
	 */
	public final void writeBytes(byte[] bytes, int start, int offset) {
		int end = start + offset;
		for (int i = offset; i < end; ++i) {
			this.data[this.position++] = bytes[i];
		}
	}

	/**
	 * Writes value into the byte value + 1 places back from the cursor. After a placeholder byte
	 * and 12 data bytes, patchByte(12) fills the placeholder with the block's length.
	 */
	public final void patchByte(int value) {
		this.data[this.position - value - 1] = (byte) value;
	}

	public final int readUnsignedByte() {
		return this.data[this.position++] & 255;
	}

	public final byte readByte() {
		return this.data[this.position++];
	}

	public final int readUnsignedShort() {
		this.position += 2;
		return ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
	}

	public final int readShort() {
		this.position += 2;
		int value = ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
		// Sign extension: 0xFFFE gives 65534 - 65536 = -2.
		if (value > 32767) {
			value -= 65536;
		}

		return value;
	}

	public final int readShortA() {
		this.position += 2;
		// The low byte was stored with 128 added, as writeShortA does, so 128 is taken off before
		// masking.
		int value = ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] - 128 & 255);
		if (value > 32767) {
			value -= 65536;
		}

		return value;
	}

	public final int readMedium() {
		this.position += 3;
		return ((this.data[this.position - 3] & 255) << 16) + ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
	}

	public final int readInt() {
		this.position += 4;
		return ((this.data[this.position - 4] & 255) << 24) + ((this.data[this.position - 3] & 255) << 16) + ((this.data[this.position - 2] & 255) << 8)
				+ (this.data[this.position - 1] & 255);
	}

	public final int readMediumAlt() {
		// Java evaluates operands left to right, so the three reads take the bytes most
		// significant first, the same order readMedium uses.
		return (this.readUnsignedByte() << 16) + (this.readUnsignedByte() << 8) + this.readUnsignedByte();
	}

	public final long readLong() {
		// Each half is masked to its unsigned value, so a negative low int does not sign-extend
		// into the high 32 bits.
		long highInt = 4294967295L & this.readInt();
		long lowInt = 4294967295L & this.readInt();
		return lowInt + (highInt << 32);
	}

	public final String readCString() {
		int start = this.position;
		// Scans for byte 10 with no bound, so data without one runs off the array and throws. The
		// terminator is consumed but left out of the result, and new String decodes with the
		// platform default charset.
		while (this.data[this.position++] != 10) {
		}
		return new String(this.data, start, this.position - start - 1);
	}

	/**
	 * Fills dest[start] through dest[start + length - 1] from the cursor onward.
	 */
	public final void readBytes(byte[] dest, int start, int length) {
		int end = length + start;
		for (int i = start; i < end; ++i) {
			dest[i] = this.data[this.position++];
		}
	}

	public final void startBitAccess() {
		// Turns the byte cursor into a bit cursor; readBits needs this first.
		this.bitPosition = this.position << 3;
	}

	public final int readBits(int count) {
		// bitOffset is how many bits of the current byte are still unread. Bits come out most
		// significant first: with bitPosition 3 and count 7, the low 5 bits of byte 0 are shifted
		// left by 2, then the top 2 bits of byte 1 are added.
		int bytePos = this.bitPosition >> 3;
		int bitOffset = 8 - (this.bitPosition & 7);
		int result = 0;
		this.bitPosition += count;

		// While more bits are wanted than the current byte has left, take all of them and move to
		// the next byte, where all 8 bits are available.
		for (; count > bitOffset; bitOffset = 8) {
			result += (this.data[bytePos++] & BIT_MASKS[bitOffset]) << count - bitOffset;
			count -= bitOffset;
		}

		if (count == bitOffset) {
			result += this.data[bytePos] & BIT_MASKS[bitOffset];
		} else {
			// The byte is sign-extended before the shift, but the mask keeps only count bits, so
			// the extended bits never reach the result.
			result += this.data[bytePos] >> bitOffset - count & BIT_MASKS[count];
		}

		return result;
	}

	public final void endBitAccess() {
		// Rounds up to a whole byte: bitPosition 19 gives position 3 and skips the 5 unused bits
		// of byte 2.
		this.position = (this.bitPosition + 7) / 8;
	}

	public final int readBigSmart() {
		// One byte gives 0 to 127; otherwise two bytes minus 32768 give 0 to 32767. Bytes 0x80
		// 0x80 give 32896 - 32768 = 128.
		return (this.data[this.position] & 255) < 128 ? this.readUnsignedByte() : this.readUnsignedShort() - 32768;
	}

	public final void writeNegByte(int value) {
		// Stores the negation, which readNegByte and readNegByteSigned undo.
		this.data[this.position++] = (byte) (-value);
	}

	public final void writeByteSub(int value) {
		// Stores 128 - value, which readSubByte undoes.
		this.data[this.position++] = (byte) (128 - value);
	}

	public final int readByteSub() {
		// Undoes a byte stored with 128 added, such as the low byte from writeShortA; the result
		// is 0 to 255.
		return this.data[this.position++] - 128 & 0xFF;
	}

	public final int readNegByte() {
		return -this.data[this.position++] & 0xFF;
	}

	public final int readSubByte() {
		// 128 - (128 - v) gives v back: for v = 200 the stored byte is -72, and 128 + 72 = 200.
		return 128 - this.data[this.position++] & 0xFF;
	}

	public final byte readNegByteSigned() {
		return (byte) (-this.data[this.position++]);
	}

	public final void writeShortLE(int value) {
		this.data[this.position++] = (byte) value;
		this.data[this.position++] = (byte) (value >> 8);
	}

	public final void writeShortA(int value) {
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) (value + 128);
	}

	public final void writeShortLEA(int value) {
		this.data[this.position++] = (byte) (value + 128);
		this.data[this.position++] = (byte) (value >> 8);
	}

	/**
	 * Low byte first, unsigned.
	 */
	public final int readShortLE() {
		this.position += 2;
		return ((this.data[this.position - 1] & 0xFF) << 8) + (this.data[this.position - 2] & 0xFF);
	}

	/**
	 * High byte first, with 128 taken off the low byte; this is the layout readShortA reads, but
	 * unsigned.
	 */
	public final int readShortLEA() {
		this.position += 2;
		return ((this.data[this.position - 2] & 0xFF) << 8) + (this.data[this.position - 1] - 128 & 0xFF);
	}

	/**
	 * Low byte first, with 128 taken off it; this undoes writeShortLEA.
	 */
	public final int readShortLEB() {
		this.position += 2;
		return ((this.data[this.position - 1] & 0xFF) << 8) + (this.data[this.position - 2] - 128 & 0xFF);
	}

	/**
	 * Low byte first, then sign-extended the same way as readShort.
	 */
	public final int readSignedShortLE() {
		this.position += 2;
		int value = ((this.data[this.position - 1] & 0xFF) << 8) + (this.data[this.position - 2] & 0xFF);
		if (value > 32767) {
			value -= 65536;
		}

		return value;
	}

	/**
	 * Undoes writeShortLEA, then sign-extends.
	 */
	public final int readSignedShortLEA() {
		this.position += 2;
		int value = ((this.data[this.position - 1] & 0xFF) << 8) + (this.data[this.position - 2] - 128 & 0xFF);
		if (value > 32767) {
			value -= 65536;
		}

		return value;
	}

	/**
	 * In the stream the bytes hold bits 8-15, 0-7, 24-31 and 16-23, in that order: bytes 01 02 03
	 * 04 give 0x03040102.
	 */
	public final int readIntLE() {
		this.position += 4;
		return ((this.data[this.position - 2] & 0xFF) << 24) + ((this.data[this.position - 1] & 0xFF) << 16) + ((this.data[this.position - 4] & 0xFF) << 8)
				+ (this.data[this.position - 3] & 0xFF);
	}

	/**
	 * In the stream the bytes hold bits 16-23, 24-31, 0-7 and 8-15, in that order: bytes 01 02 03
	 * 04 give 0x02010403.
	 */
	public final int readIntME() {
		this.position += 4;
		return ((this.data[this.position - 3] & 0xFF) << 24) + ((this.data[this.position - 4] & 0xFF) << 16) + ((this.data[this.position - 1] & 0xFF) << 8)
				+ (this.data[this.position - 2] & 0xFF);
	}

	private void copyOut(int length, int start, byte[] dest) {
		int end = length + start;
		for (int i = start; i < end; ++i) {
			dest[i] = this.data[this.position++];
		}
	}

	// Replaces the written bytes with their RSA encryption, prefixed by its length
	public final void encodeRsa() {
		// The bytes from index 0 up to position are the plaintext; BigInteger(byte[]) reads them
		// as a signed number, most significant byte first.
		int length = this.position;
		this.position = 0;
		byte[] raw = new byte[length];
		this.copyOut(length, 0, raw);
		BigInteger input = new BigInteger(raw);
		BigInteger result = input.modPow(EXPONENT, MODULUS);
		// toByteArray gives the shortest two's-complement form, so its length varies; one length
		// byte is written before it, and the cursor ends just after the encoded bytes.
		byte[] encoded = result.toByteArray();
		this.position = 0;
		this.writeByte(encoded.length);
		this.writeBytes(encoded, encoded.length, 0);
	}

	public final int readSmallSigned() {
		// One byte minus 64 gives -64 to 63; two bytes minus 49152 give -16384 to 16383. Bytes
		// 0xC0 0x05 give 49157 - 49152 = 5.
		return (this.data[this.position] & 255) < 128 ? this.readUnsignedByte() - 64 : this.readUnsignedShort() - 49152;
	}

	public final int readSmartNoOffset() {
		// Same encoding as readBigSmart; readLargeSmart relies on its top value of 32767.
		return (this.data[this.position] & 255) < 128 ? this.readUnsignedByte() : this.readUnsignedShort() - 32768;
	}

	public final String readCStringDecoded() {
		// Reads up to a zero byte, which is consumed but left out; an empty string skips decoding.
		int start = this.position;
		while (this.data[this.position++] != 0) {
		}
		int length = this.position - start - 1;
		if (length == 0) {
			return "";
		}
		return decodeCp1252(this.data, start, length);
	}

	public static String decodeCp1252(byte[] bytes, int offset, int length) {
		// Zero bytes are dropped, so the result can be shorter than length. Bytes outside 128 to
		// 159 become the char with the same number, while byte 128 becomes U+20AC from slot 0.
		char[] chars = new char[length];
		int decodedLength = 0;
		for (int i = 0; i < length; ++i) {
			int value = bytes[i + offset] & 255;
			if (value != 0) {
				if (value >= 128 && value < 160) {
					char replacement = CP1252_CHARS[value - 128];
					if (replacement == 0) {
						replacement = '?';
					}
					value = replacement;
				}
				chars[decodedLength++] = (char) value;
			}
		}
		return new String(chars, 0, decodedLength);
	}

	public static NodeTable readNodeTable(Packet stream, NodeTable previousTable) {
		// Layout: a count byte, then for each entry a type byte (1 means string), a three-byte id,
		// and either a zero-terminated string or a four-byte int.
		int count = stream.readUnsignedByte();
		NodeTable table = previousTable;
		if (previousTable == null) {
			// Round the capacity up to the next power of two
			int capacity = count - 1;
			capacity |= capacity >>> 1;
			capacity |= capacity >>> 2;
			capacity |= capacity >>> 4;
			capacity |= capacity >>> 8;
			capacity |= capacity >>> 16;
			table = new NodeTable(capacity + 1);
		}
		// When previousTable is given, the entries are added to it and that same table is
		// returned.
		for (int i = 0; i < count; ++i) {
			boolean isString = stream.readUnsignedByte() == 1;
			int id = stream.readMediumB();
			Linkable entry;
			if (isString) {
				entry = new StringNode(stream.readCStringDecoded());
			} else {
				entry = new IntNode(stream.readInt());
			}
			table.put(entry, id);
		}
		return table;
	}

	public final int readMediumB() {
		this.position += 3;
		// Most significant byte first, like readMedium; the terms are only added in a different
		// order.
		return ((this.data[this.position - 3] & 255) << 16) + (this.data[this.position - 1] & 255)
				+ ((this.data[this.position - 2] & 255) << 8);
	}

	public final int readNullableSmart() {
		// High bit set: a four-byte value with that bit cleared. Otherwise two bytes, where 32767
		// stands for -1.
		if (this.data[this.position] < 0) {
			return this.readInt() & Integer.MAX_VALUE;
		}
		int value = this.readUnsignedShort();
		return value == 32767 ? -1 : value;
	}

	public final int readSmartMinusOne() {
		// readBigSmart shifted down by one: byte 0 gives -1, one-byte values reach 126, and
		// two-byte values cover -1 to 32766.
		return (this.data[this.position] & 255) < 128 ? this.readUnsignedByte() - 1 : this.readUnsignedShort() - 32769;
	}

	public final int readLargeSmart() {
		// Each 32767 means the value goes on into the next smart: 32767 followed by 5 gives 32772.
		int value = 0;
		int size;
		for (size = this.readSmartNoOffset(); size == 32767; size = this.readSmartNoOffset()) {
			value += 32767;
		}
		value += size;
		return value;
	}

	public final int readNullableBigSmart() {
		// Same rules as readNullableSmart.
		if (this.data[this.position] < 0) {
			return this.readInt() & Integer.MAX_VALUE;
		}
		int value = this.readUnsignedShort();
		return value == 32767 ? -1 : value;
	}
}
