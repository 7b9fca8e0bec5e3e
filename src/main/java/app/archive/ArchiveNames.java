package app.archive;

import app.audio.LineOutputFactory;

public final class ArchiveNames extends LineOutputFactory {
	public static final String[] fileNames = new String[]{"sprites.idx", "sprites.dat", "obj.idx", ""};
}
