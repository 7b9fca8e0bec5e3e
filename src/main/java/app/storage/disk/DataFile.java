package app.storage.disk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One file of the disk cache, opened for reading and writing at any position. SectorFile
 * synchronises on it, so one instance must be shared by every store that uses the same file.
 */
public final class DataFile {

   private final RandomAccessFile file;

   /**
    * Opens the file, creating it empty if it does not exist yet.
    */
   public DataFile(File path) throws IOException {
      // The "rw" mode creates a missing file and allows both reads and writes.
      this.file = new RandomAccessFile(path, "rw");
   }

   public final void seek(long position) throws IOException {
      // The position may lie past the end; the length only grows when something is written there.
      this.file.seek(position);
   }

   /**
    * Reads exactly length bytes; reaching the end of the file first throws EOFException.
    */
   public final void read(byte[] bytes, int offset, int length) throws IOException {
      // This blocks until all length bytes have been read.
      this.file.readFully(bytes, offset, length);
   }

   /**
    * Writes at the current position; writing past the end makes the file longer.
    */
   public final void write(byte[] bytes, int offset, int length) throws IOException {
      this.file.write(bytes, offset, length);
   }

   public final long length() throws IOException {
      return this.file.length();
   }
}
