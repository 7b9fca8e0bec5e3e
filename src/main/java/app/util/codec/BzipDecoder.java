package app.util.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Unpacks the bzip2 data of a cache container. The container keeps the compressed stream without
 * its 4-byte "BZh" header, so the header is put back in front before decoding.
 */
public final class BzipDecoder {

   /**
    * The stripped header. Block size 9 lets blocks of any size be decoded; it only sets how much
    * room the decoder keeps for a block.
    */
   private static final byte[] HEADER = {'B', 'Z', 'h', '9'};

   private BzipDecoder() {
   }

   /**
    * Decodes srcLen bytes of src, starting at srcOff, into the first outLen bytes of out.
    *
    * @return outLen
    * @throws IllegalArgumentException if the data is not valid bzip2 or holds fewer than outLen bytes
    */
   public static int decompress(byte[] out, int outLen, byte[] src, int srcLen, int srcOff) {
      if (srcOff < 0 || srcLen < 0 || srcOff + srcLen > src.length) {
         throw new IllegalArgumentException("Invalid compressed data");
      }
      // The header is read first, then the container's bytes, as one stream.
      InputStream in = new SequenceInputStream(new ByteArrayInputStream(HEADER), new ByteArrayInputStream(src, srcOff, srcLen));
      // try-with-resources closes the decoder on every path.
      try (BZip2CompressorInputStream bzip = new BZip2CompressorInputStream(in)) {
         // readNBytes keeps reading until outLen bytes or the end of the stream. Output past
         // outLen is never read.
         int read = bzip.readNBytes(out, 0, outLen);
         // Fewer bytes means the stream ended before the expected size.
         if (read != outLen) {
            throw new IllegalArgumentException("Invalid compressed data");
         }
         return read;
      } catch (IOException e) {
         // I/O failures are wrapped, so callers only see IllegalArgumentException.
         throw new IllegalArgumentException("Invalid compressed data", e);
      }
   }
}
