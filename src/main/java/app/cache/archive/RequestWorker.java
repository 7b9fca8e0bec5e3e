package app.cache.archive;

import app.collections.node.LinkList;

/**
 * A background thread that serves FileRequest reads and writes against SectorFile stores. An
 * idleTicks value of 0 means no worker thread is running.
 */
public final class RequestWorker implements Runnable {

	/**
	 * Requests ready to be processed.
	 */
	public static final LinkList pendingQueue = new LinkList();

	/**
	 * Completed requests ready to be supplied to the loaders.
	 */
	private static LinkList completedQueue = new LinkList();

	private static Object lock = new Object();

	private static int idleTicks = 0;
	private static boolean shutdownRequested = false;

	@Override
	public final void run() {
		try {
			while (true) {
				FileRequest request;
				// The pendingQueue monitor guards both queues.
				synchronized (RequestWorker.pendingQueue) {
					request = (FileRequest) RequestWorker.pendingQueue.startForward();
				}

				if (request != null) {
					if (process(request)) {
						break;
					}
				} else {
					long sleepTime = 100L;
					try {
						Thread.sleep(sleepTime - 1);
						Thread.sleep(1);
					} catch (InterruptedException ex) {
					}

					synchronized (RequestWorker.lock) {
						// Each idle pass sleeps about 100 ms and counts down. Starting from 600,
						// the worker exits after about 599 empty passes, roughly a minute, or
						// sooner after shutdown. It exits only when the pending queue is empty.
						if (RequestWorker.shutdownRequested || RequestWorker.idleTicks <= 1) {
							if (RequestWorker.pendingQueue.isEmpty()) {
								RequestWorker.idleTicks = 0;
								RequestWorker.lock.notifyAll();
								break;
							}
						}

						if (RequestWorker.idleTicks > 1) {
							RequestWorker.idleTicks--;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts processing the specified request.
	 *
	 * @param request
	 *            The request.
	 * @return {@code true} if the worker has stopped and its thread must end, so that a worker
	 *         started after it is the only one serving the queue.
	 */
	private static boolean process(FileRequest request) {
		if (request.kind == 0) {
			// Writes hand nothing back to loaders, so the request is just unlinked. Reads go to
			// the completed queue with data that may be null.
			request.store.writeGroup((int) request.key, request.data, request.data.length);

			synchronized (RequestWorker.pendingQueue) {
				request.unlink();
			}
		} else if (request.kind == 1) {
			request.data = request.store.readGroup((int) request.key);

			synchronized (RequestWorker.pendingQueue) {
				RequestWorker.completedQueue.addLast(request);
			}
		}

		synchronized (RequestWorker.lock) {
			if (RequestWorker.shutdownRequested || RequestWorker.idleTicks <= 1) {
				if (RequestWorker.pendingQueue.isEmpty()) {
					RequestWorker.idleTicks = 0;
					RequestWorker.lock.notifyAll();
					return true;
				}
			}

			// Any processed request restores the full idle budget.
			RequestWorker.idleTicks = 600;
		}
		return false;
	}

	/**
	 * Starts the worker.
	 */
	public static void start() {
		synchronized (RequestWorker.lock) {
			if (RequestWorker.idleTicks == 0) {
				Thread requestWorker = new Thread(new RequestWorker());
				// A daemon thread does not keep the JVM running.
				requestWorker.setDaemon(true);
				requestWorker.start();
				requestWorker.setPriority(5);
			}

			RequestWorker.idleTicks = 600;
			RequestWorker.shutdownRequested = false;
		}
	}

	/**
	 * Shuts the database worker down.
	 */
	public static void shutdown() {
		synchronized (RequestWorker.lock) {
			if (RequestWorker.idleTicks != 0) {
				// Blocks until the worker drains the queue and notifies. With no worker running,
				// it returns at once.
				RequestWorker.idleTicks = 1;
				RequestWorker.shutdownRequested = true;

				try {
					RequestWorker.lock.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Empties the completed queue and passes the packaged requests back to
	 * their respective {@code ArchiveLoader}.
	 */
	public static void flushCompleted() {
		while (true) {
			FileRequest request;
			synchronized (RequestWorker.pendingQueue) {
				request = (FileRequest) RequestWorker.completedQueue.pollFirst();
			}

			if (request == null) {
				break;
			}

			// Loader callbacks run on the caller's thread, outside the queue lock.
			request.loader.onGroupData(request.store, (int) request.key, request.data, false);
		}
	}

}
