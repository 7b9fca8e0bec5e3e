package app.util.codec;

import app.io.Packet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the gzip data of a cache container.
 */
public final class StreamDecoder {

   /**
    * The only instance; the decoder holds no state, so one can serve every caller.
    */
   public static final StreamDecoder instance = new StreamDecoder();

   private StreamDecoder() {
   }

   /**
    * Decodes the gzip stream that starts at buf.position until out is full. Bytes after the
    * stream, such as a group's version trailer, are not read.
    *
    * @throws IllegalArgumentException if the data is not valid gzip or holds fewer bytes than out
    */
   public final void decompress(Packet buf, byte[] out) {
      // Reads from buf.position to the end of data; buf.position itself is not moved here.
      ByteArrayInputStream in = new ByteArrayInputStream(buf.data, buf.position, buf.data.length - buf.position);
      try (GZIPInputStream gzip = new GZIPInputStream(in)) {
         // readNBytes stops early only at the end of the stream, so a short count means too little
         // data; output beyond out.length is left unread.
         if (gzip.readNBytes(out, 0, out.length) != out.length) {
            throw new IllegalArgumentException("Invalid compressed data");
         }
      } catch (IOException e) {
         throw new IllegalArgumentException("Invalid compressed data", e);
      }
   }
}
