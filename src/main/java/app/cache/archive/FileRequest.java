package app.cache.archive;

import app.collections.node.Linkable;

/**
 * A linkable file request.
 */
public final class FileRequest extends Linkable {

	/**
	 * The kind of the file request, used to represent the associated
	 * {@link SectorFile} method.
	 */
	public int kind;

	/**
	 * The group data.
	 */
	public byte[] data;

	/**
	 * The group data store to be used.
	 */
	public SectorFile store;

	/**
	 * The loader that this group should be given to.
	 */
	public ArchiveLoader loader;

}
