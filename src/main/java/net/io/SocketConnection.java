/*
 * Adapts a Socket to ByteStream by sending reads through an InputRingBuffer and writes through an
 * OutputRingBuffer, each served by its own daemon thread. Writes never block: they copy into the
 * output queue, or throw when it lacks room. close drains the output, closes the socket and then
 * stops both threads, in that order.
 */
package net.io;

import app.cache.network.ByteStream;
import app.cache.network.Js5Client;

import java.io.IOException;
import java.net.Socket;

public final class SocketConnection extends ByteStream {

   private Socket socket;

	private InputRingBuffer inputBuffer;

	private OutputRingBuffer outputBuffer;

   public SocketConnection(Socket socket, int readSize, int writeSize) throws IOException {
		this.socket = socket;
		// A read that waits 30 seconds with no data throws in the reader thread, which keeps the
		// exception, so later reads fail once the buffered bytes run out.
		this.socket.setSoTimeout(30000);
		this.socket.setTcpNoDelay(true);
		this.socket.setReceiveBufferSize(65536);
		this.socket.setSendBufferSize(65536);
		this.inputBuffer = new InputRingBuffer(this.socket.getInputStream(), 40000);
		this.outputBuffer = new OutputRingBuffer(socket.getOutputStream(), 5000);
	}

	@Override
	public final int available() throws IOException {
		return inputBuffer.available();
	}

	@Override
	public final int readByte() throws IOException {
		return inputBuffer.read();
	}

	@Override
	public final int read(byte[] bytes, int offset, int length) throws IOException {
		return inputBuffer.read(bytes, offset, length);
	}

	@Override
	public final void write(byte[] bytes, int offset, int length)
			throws IOException {
		OutputRingBuffer buffer = outputBuffer;
		int start = offset;
		if (length >= 0 && start >= 0 && length + start <= bytes.length) {
			synchronized (buffer) {
				if (buffer.error != null) {
					throw new IOException(buffer.error.toString());
				}
				int space;
				if (buffer.readPos <= buffer.writePos) {
					// Free space keeps one slot empty; with capacity 5001, readPos 10 and writePos
					// 4000 it is 5001 - 4000 + 10 - 1 = 1010 bytes.
					space = buffer.capacity - buffer.writePos + buffer.readPos - 1;
				} else {
					space = buffer.readPos - buffer.writePos - 1;
				}
				if (Js5Client.trace) {
					Js5Client.trace = false;
					throw new IOException("DEBUG IO THROWN");
				}
				// The payload is rejected whole rather than partly queued, so no partial message
				// is ever sent.
				if (space < length) {
					throw new IOException("Write payload fail: " + start + "/" + length + ", space: " + space
							+ ", position: " + buffer.readPos + ", limit: " + buffer.writePos + ", capacity: "
							+ buffer.capacity);
				}
				if (length + buffer.writePos <= buffer.capacity) {
					System.arraycopy(bytes, start, buffer.buffer, buffer.writePos, length);
				} else {
					int bytesToWriteBeforeWrap = buffer.capacity - buffer.writePos;
					System.arraycopy(bytes, start, buffer.buffer, buffer.writePos, bytesToWriteBeforeWrap);
					System.arraycopy(bytes, bytesToWriteBeforeWrap + start, buffer.buffer, 0,
							length - bytesToWriteBeforeWrap);
				}
				buffer.writePos = (length + buffer.writePos) % buffer.capacity;
				// Wakes the writer thread, which may be waiting on an empty queue.
				buffer.notifyAll();
			}
			return;
		}
		throw new IOException();
	}

	@Override
	public final void close() {
		synchronized (outputBuffer) {
			outputBuffer.closed = true;
			outputBuffer.notifyAll();
		}
		try {
			// Joining first lets the writer send every queued byte and close the output stream
			// before the socket itself is closed.
			outputBuffer.writerThread.join();
		} catch (InterruptedException e) {
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		synchronized (inputBuffer) {
			if (inputBuffer.error == null) {
				// Setting error makes the reader thread's loop return and makes reads throw once
				// the buffer is empty.
				inputBuffer.error = new IOException("");
			}
			inputBuffer.notifyAll();
		}
		try {
			inputBuffer.readerThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected final void finalize() {
		close();
	}
}
