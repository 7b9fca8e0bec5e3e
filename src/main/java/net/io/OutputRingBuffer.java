/*
 * Queues outgoing bytes in a circular array that SocketConnection fills through the
 * package-private fields, while a daemon thread started in the constructor drains them to the
 * OutputStream. The thread flushes when the queue runs empty and then waits for a notification. It
 * exits once error is set, or once closed is set and every queued byte has been written, at which
 * point the stream is closed.
 */
package net.io;

import java.io.IOException;
import java.io.OutputStream;

public final class OutputRingBuffer implements Runnable {

	private OutputStream out;
	int capacity;
	byte[] buffer;
	int readPos = 0;
	int writePos = 0;
	IOException error;
	boolean closed;
	Thread writerThread;

	OutputRingBuffer(OutputStream out, int size) {
		this.out = out;
		this.capacity = size + 1;
		this.buffer = new byte[this.capacity];
		this.writerThread = new Thread(this);
		this.writerThread.setDaemon(true);
		this.writerThread.start();
	}

	/**
	 * Runs only once closed is set and the queue is empty; it closes the stream and sets error so
	 * later writes fail.
	 */
	private synchronized boolean tryCloseStream() {
		if(closed && readPos == writePos) {
			try {
				out.close();
				if(error == null) {
					error = new IOException("");
				}
			} catch(IOException e) {
				if(error == null) {
					error = new IOException(e);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public final void run() {
		do {
			while(true) {
				int count;

				synchronized(this) {
					while(true) {
						if(this.error != null) {
							return;
						}

						if(readPos <= this.writePos) {
							count = this.writePos - readPos;
						} else {
							count = this.capacity - readPos + this.writePos;
						}

						if(count > 0) {
							break;
						}

						try {
							// Flushing only when nothing is queued lets several queued writes
							// share one flush.
							out.flush();
						} catch(IOException e) {
							this.error = e;
							return;
						}

						if(tryCloseStream()) {
							return;
						}

						try {
							this.wait();
						} catch(InterruptedException e) {
						}
					}
				}

				try {
					// The write runs outside the lock so producers can keep queuing; a wrapped
					// span goes out in two writes, the end of the array first.
					if(count + readPos <= this.capacity) {
						out.write(this.buffer, readPos, count);
					} else {
						int bytesToWriteBeforeWrap = this.capacity - readPos;
						out.write(this.buffer, readPos, bytesToWriteBeforeWrap);
						out.write(this.buffer, 0, count - bytesToWriteBeforeWrap);
					}
				} catch(IOException e) {
					synchronized(this) {
						this.error = e;
					}

					return;
				}

				synchronized(this) {
					// readPos moves only after the write succeeds, so space is freed only for
					// bytes already sent.
					readPos = (count + readPos) % this.capacity;
					break;
				}
			}
		} while(!tryCloseStream());
	}

}
