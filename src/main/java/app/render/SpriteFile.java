package app.render;

import app.io.Packet;

/**
 * Decodes a sprite file of the sprites archive: one or more frames sharing one palette.
 *
 * <p>The file ends with its header, read from the back:
 * <pre>
 *   ... frame data ... | palette | maxWidth u16, maxHeight u16, paletteSize - 1 u8,
 *   n x offsetX u16, n x offsetY u16, n x width u16, n x height u16 | n u16
 * </pre>
 * where the palette is paletteSize - 1 colours of three bytes (red, green, blue) for indices 1
 * onwards; index 0 is transparent. The frame data starts the file, frame after frame: width *
 * height palette indices, row by row.
 */
public final class SpriteFile {

	/** The full frame size: the largest width and height any frame is trimmed from. */
	public int fullWidth;
	public int fullHeight;
	/** Per frame: where its rectangle sits in the full frame, and its size. */
	public int[] offsetsX;
	public int[] offsetsY;
	public int[] widths;
	public int[] heights;
	/** The shared palette, 0 at index 0; a colour stored as 0 is kept as 1, opaque black. */
	public int[] palette;
	/** Per frame: its palette indices, row by row. */
	public byte[][] indices;

	public SpriteFile(byte[] file) {
		Packet buffer = new Packet(file);
		// The frame count is the file's last two bytes.
		buffer.position = file.length - 2;
		int count = buffer.readUnsignedShort();
		offsetsX = new int[count];
		offsetsY = new int[count];
		widths = new int[count];
		heights = new int[count];
		indices = new byte[count][];

		// The header after the palette is 5 bytes, then 8 bytes a frame, then the 2-byte count.
		// With one frame it starts 15 bytes from the end.
		buffer.position = file.length - 7 - count * 8;
		fullWidth = buffer.readUnsignedShort();
		fullHeight = buffer.readUnsignedShort();
		int paletteSize = buffer.readUnsignedByte() + 1;
		for (int frame = 0; frame < count; frame++) {
			offsetsX[frame] = buffer.readUnsignedShort();
		}
		for (int frame = 0; frame < count; frame++) {
			offsetsY[frame] = buffer.readUnsignedShort();
		}
		for (int frame = 0; frame < count; frame++) {
			widths[frame] = buffer.readUnsignedShort();
		}
		for (int frame = 0; frame < count; frame++) {
			heights[frame] = buffer.readUnsignedShort();
		}

		// The palette sits just before the header, 3 bytes for each colour from index 1.
		buffer.position = file.length - 7 - count * 8 - (paletteSize - 1) * 3;
		palette = new int[paletteSize];
		for (int index = 1; index < paletteSize; index++) {
			int rgb = buffer.readUnsignedByte() << 16 | buffer.readUnsignedByte() << 8 | buffer.readUnsignedByte();
			// A stored 0 becomes 1, so black stays opaque.
			palette[index] = rgb == 0 ? 1 : rgb;
		}

		// Frame data starts the file, each frame straight after the one before.
		buffer.position = 0;
		for (int frame = 0; frame < count; frame++) {
			indices[frame] = new byte[widths[frame] * heights[frame]];
			buffer.readBytes(indices[frame], 0, indices[frame].length);
		}
	}
}
