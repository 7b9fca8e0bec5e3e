/*
 * Holds a fixed list of file names, addressed by array index.
 */
package app.archive;

public final class ArchiveNames {
	public static final String[] fileNames = new String[]{"sprites.idx", "sprites.dat", "obj.idx", ""};
}
