/*
 * Runs socket opens, thread starts and URL stream opens on one daemon worker thread, queued as
 * TaskNode items in a FIFO linked list guarded by the runner's own monitor. Callers enqueue
 * through openSocket or submitTask and get the node back at once, then poll its state (0 pending,
 * 1 done, 2 failed) and result. The worker waits on the monitor while the queue is empty, takes
 * nodes from head in order, and exits once stop sets the flag.
 */
package app.async;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public final class AsyncTaskRunner implements Runnable {

	private boolean stopped = false;

	private Thread worker;

	private TaskNode head = null;

	private TaskNode tail = null;

	public AsyncTaskRunner() {
		// jvmVendor stays "Unknown" only if the first property read throws; the worker starts
		// last, after the queue fields are set.
		jvmVendor = "Unknown";
		try {
			jvmVendor = System.getProperty("java.vendor");
			System.getProperty("java.version");
		} catch (Exception _ex) {
			// property access may be denied; keep what was read so far
		}
		worker = new Thread(this);
		worker.setPriority(10);
		worker.setDaemon(true);
		worker.start();
	}

	public final void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		try {
			worker.join();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	private TaskNode enqueue(int kind, int arg, Object payload) {
		TaskNode node = new TaskNode();
		node.kind = kind;
		node.arg = arg;
		node.payload = payload;
		synchronized (this) {
			if (tail != null) {
				tail.next = node;
				tail = node;
			} else {
				head = node;
				tail = node;
			}
			// Only the worker thread waits on this monitor in the code shown, so notify is enough
			// to wake it.
			this.notify();
		}
		return node;
	}

	public final TaskNode openSocket(String host, int port) {
		return enqueue(1, port, host);
	}

	public final TaskNode submitTask(Runnable runnable, int priority) {
		return enqueue(2, priority, runnable);
	}

	public static String jvmVendor;

	@Override
	public final void run() {
		while (true) {
			TaskNode node;
			synchronized (this) {
				do {
					// The flag is checked before the queue, so after stop any pending nodes are
					// never run and their state stays 0.
					if (stopped) {
						return;
					}
					if (head != null) {
						node = head;
						head = head.next;
						// Clearing tail when the last node leaves lets enqueue restart the list at
						// head.
						if (head == null) {
							tail = null;
						}
						break;
					}
					try {
						this.wait();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				} while (true);
			}
			// The task runs outside the lock, so a slow DNS lookup or connect does not block
			// enqueue.
			try {
				int kind = node.kind;
				if (kind == 1) {
					node.result = new Socket(InetAddress.getByName((String) node.payload), node.arg);
				} else if (kind == 2) {
					Thread thread = new Thread((Runnable) node.payload);
					thread.setDaemon(true);
					thread.start();
					thread.setPriority(node.arg);
					node.result = thread;
				} else if (kind == 4) {
					node.result = new DataInputStream(((URL) node.payload).openStream());
				}
				node.state = 1;
			} catch (ThreadDeath threaddeath) {
				threaddeath.printStackTrace();
			} catch (Throwable throwable) {
				node.state = 2;
				throwable.printStackTrace();
			}
		}
	}
}
