/*
 * Abstract byte stream that the JS5 client reads responses from and writes requests to; every
 * method except close may throw IOException.
 */
package app.cache.network;

import java.io.IOException;

public abstract class ByteStream {
  public abstract int available() throws IOException;

  public abstract int readByte() throws IOException;

  public abstract int read(byte[] data, int off, int len) throws IOException;

  public abstract void write(byte[] data, int off, int len) throws IOException;

  public abstract void close();
}
