package app.util.codec;

/**
 * Checks on raw cache bytes before they are unpacked.
 */
public final class ByteArrayUtil {

   private ByteArrayUtil() {
   }

   /**
    * Checks that bytes off to off + len hold one whole container: a compression byte, a 4-byte
    * length, a 4-byte unpacked size unless the compression byte is 0, then that many bytes. The
    * bytes are left as they are, so the container can be unpacked with or without this check.
    *
    * @throws IllegalArgumentException if the container is cut short or its length is negative
    */
   public static void process(byte[] d, int off, int len) {
      // At least 5 bytes are needed to read the compression byte and the length.
      if (off < 0 || len < 5 || off + len > d.length) {
         throw new IllegalArgumentException("Invalid container");
      }
      // This reads the length stored big-endian in bytes 1 to 4.
      int length = (d[off + 1] & 0xff) << 24 | (d[off + 2] & 0xff) << 16 | (d[off + 3] & 0xff) << 8 | d[off + 4] & 0xff;
      int header = d[off] == 0 ? 5 : 9;
      // The sum is done in long so a length near Integer.MAX_VALUE plus the header cannot wrap
      // negative. With a 9-byte header and length 100, len must be at least 109.
      if (length < 0 || (long) header + length > len) {
         throw new IllegalArgumentException("Invalid container");
      }
   }
}
