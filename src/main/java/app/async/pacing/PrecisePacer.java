/*
 * Paces frames with System.nanoTime. When the client limits its frame rate at 25 fps or more, it
 * sleeps the client's sleep budget minus lateness and returns the whole periods elapsed since
 * lastNanos, at most 10. Otherwise it sleeps until lastNanos, at least minSleepMs, and advances
 * lastNanos one period per returned frame.
 */
package app.async.pacing;

import app.Client;
import app.async.Pacer;
import app.network.ConnectionManager;

public final class PrecisePacer extends Pacer {

	private long lastNanos;

	private long nextDeadline;

	public PrecisePacer() {
		lastNanos = System.nanoTime();
	}

	@Override
	public final void reset() {
		lastNanos = System.nanoTime();
	}

	@Override
	public final int waitFrames(int msPerFrame, int minSleepMs) {
		if (Client.isLimitedFrameRate() && Client.instance.targetFps >= 25) {
			long now = System.nanoTime();
			// Clock went backwards: resynchronise and run a single frame
			if (now < lastNanos || now < nextDeadline) {
				nextDeadline = now;
				lastNanos = now;
				return 1;
			}
			if (Client.instance.sleepBudgetNanos > 0L) {
				long late = now - nextDeadline;
				long budget = Client.instance.sleepBudgetNanos - late;
				long ms = budget / 1000000L;
				if (ms > 0L) {
					try {
						Thread.sleep(ms);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					now = System.nanoTime();
				}
			}
			nextDeadline = now;
			long periodNanos = msPerFrame * 1000000L;
			// E.g. 16 ms period, 40 ms since lastNanos: 2 frames, lastNanos advances 32 ms and
			// keeps the 8 ms remainder; the cap of 10 applies after advancing, so capped frames
			// are not carried.
			int frames = (int) ((now - lastNanos) / periodNanos);
			lastNanos += frames * periodNanos;
			if (frames > 10) {
				frames = 10;
			}
			return frames;
		}
		long minSleepNanos = minSleepMs * 1000000L;
		long waitNanos = lastNanos - System.nanoTime();
		if (waitNanos < minSleepNanos) {
			waitNanos = minSleepNanos;
		}
		ConnectionManager.sleepQuietly(waitNanos / 1000000L);
		long now = System.nanoTime();
		int frames = 0;
		// At least one frame, then more while lastNanos is still behind now, up to 10; lastNanos
		// is then pulled up to now so a long stall is not replayed.
		while (frames < 10 && (frames <= 0 || lastNanos < now)) {
			frames++;
			lastNanos += msPerFrame * 1000000L;
		}
		if (lastNanos < now) {
			lastNanos = now;
		}
		return frames;
	}
}
