/*
 * Holds bytes in an off-heap ByteBuffer: setBytes copies them in, and toBytes copies the full
 * capacity back into a new array.
 */
package app.cache.network;

import java.nio.ByteBuffer;

public final class DirectBuffer extends ByteSource {
  private ByteBuffer buffer;

  @Override
  public final byte[] toBytes() {
    byte[] data = new byte[buffer.capacity()];
    buffer.position(0);
    buffer.get(data);
    return data;
  }

  public final void setBytes(byte[] data) {
    buffer = ByteBuffer.allocateDirect(data.length);
    buffer.position(0);
    buffer.put(data);
  }
}
