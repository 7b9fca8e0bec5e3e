/*
 * Buffers bytes from an InputStream in a circular array that a daemon thread, started in the
 * constructor, keeps filling. The read methods never block: they take whatever is buffered and
 * return -1 or 0 when it is empty. Only the reader thread moves writePos and only consumers move
 * readPos, each under the object's lock, and notifyAll wakes the other side. When the stream fails
 * or ends, the exception is kept in error and is rethrown to callers only after the buffered bytes
 * are drained.
 */
package net.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class InputRingBuffer implements Runnable {

	private InputStream in;
	private int capacity;
	private byte[] buffer;
	private int readPos = 0;
	private int writePos = 0;
	IOException error;
	Thread readerThread;

	InputRingBuffer(InputStream in, int size) {
		this.in = in;
		// One slot always stays empty, so readPos == writePos means empty rather than full; a size
		// of 40000 gives 40001 slots.
		this.capacity = size + 1;
		this.buffer = new byte[this.capacity];
		this.readerThread = new Thread(this);
		this.readerThread.setDaemon(true);
		this.readerThread.start();
	}

	final int available() throws IOException {
		synchronized(this) {
			int count;
			if(this.readPos <= this.writePos) {
				count = this.writePos - this.readPos;
			} else {
				// Here the data wraps around: with capacity 10, readPos 7 and writePos 2 this
				// gives 10 - 7 + 2 = 5 bytes.
				count = this.capacity - this.readPos + this.writePos;
			}

			if(count <= 0 && this.error != null) {
				throw new IOException(this.error.toString());
			} else {
				this.notifyAll();
				return count;
			}
		}
	}

	final int read() throws IOException {
		synchronized(this) {
			if(this.readPos == this.writePos) {
				if(this.error != null) {
					throw new IOException(this.error.toString());
				} else {
					return -1;
				}
			} else {
				int value = this.buffer[this.readPos] & 255;
				this.readPos = (this.readPos + 1) % this.capacity;
				this.notifyAll();
				return value;
			}
		}
	}

	final int read(byte[] bytes, int offset, int length) throws IOException {
		if(length >= 0 && offset >= 0 && length + offset <= bytes.length) {
			synchronized(this) {
				int remaining;
				if(this.readPos <= this.writePos) {
					remaining = this.writePos - this.readPos;
				} else {
					remaining = this.capacity - this.readPos + this.writePos;
				}

				if(length > remaining) {
					// The request is cut to what is buffered, so a return of 0 with no error just
					// means nothing has arrived yet.
					length = remaining;
				}

				if(length == 0 && this.error != null) {
					throw new IOException(this.error.toString());
				} else {
					if(length + this.readPos <= this.capacity) {
						System.arraycopy(this.buffer, this.readPos, bytes, offset, length);
					} else {
						int bytesBeforeWrap = this.capacity - this.readPos;
						System.arraycopy(this.buffer, this.readPos, bytes, offset, bytesBeforeWrap);
						// The rest of the run starts at index 0 and lands right after the first
						// part in the destination.
						System.arraycopy(this.buffer, 0, bytes, bytesBeforeWrap + offset, length - bytesBeforeWrap);
					}

					this.readPos = (length + this.readPos) % this.capacity;
					this.notifyAll();
					return length;
				}
			}
		} else {
			throw new IOException();
		}
	}

	@Override
	public final void run() {
		while(true) {
			int count;
			synchronized(this) {
				while(true) {
					if(this.error != null) {
						return;
					}

					if(this.readPos == 0) {
						// With readPos at 0 the last slot must stay empty, since filling it would
						// wrap writePos to 0 and make a full buffer look empty; with capacity 10
						// and writePos 3 this allows 6 bytes.
						count = this.capacity - this.writePos - 1;
					} else if(this.readPos <= this.writePos) {
						count = this.capacity - this.writePos;
					} else {
						count = this.readPos - this.writePos - 1;
					}

					if(count > 0) {
						break;
					}

					try {
						this.wait();
					} catch(InterruptedException ignore) {
					}
				}
			}

			try {
				int read;
				// The blocking read runs outside the lock so consumers can keep reading meanwhile,
				// and it fills only the contiguous free span computed above.
				if((read = this.in.read(this.buffer, this.writePos, count)) == -1) {
					throw new EOFException();
				}

				synchronized(this) {
					this.writePos = (read + this.writePos) % this.capacity;
					continue;
				}
			} catch(IOException e) {
				synchronized(this) {
					this.error = e;
				}

				return;
			}
		}
	}

}
