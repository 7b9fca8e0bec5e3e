package app.cache.network;

// a source of bytes that can be read back as an array
public abstract class ByteSource {
  /**
   * Returns the held bytes as an array; DirectBuffer copies them into a new one.
   */
  public abstract byte[] toBytes();
}
