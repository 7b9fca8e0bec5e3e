/*
 * Paces frames from wall-clock time, using a ring of the last ten call times. Each waitFrames
 * compares now with the time ten calls back to get a rate in 1/256 frame units, sleeps, then adds
 * the rate to a fractional accumulator until it reaches 256 and returns how many additions that
 * took. monotonicMillis folds any backward clock jump into a running offset.
 */
package app.async.pacing;

import app.async.Pacer;
import app.network.ConnectionManager;

public final class AdaptivePacer extends Pacer {

	private long[] history = new long[10];

	private int rate = 256;

	private int delay = 1;

	private long lastTime;

	private int accumulator = 0;

	private int index;

	private static long lastClock;

	private static long clockOffset;

	// Wall clock time that never runs backwards
	public static synchronized long monotonicMillis() {
		long now = System.currentTimeMillis();
		if (now < lastClock) {
			clockOffset += lastClock - now;
		}
		lastClock = now;
		return clockOffset + now;
	}

	public AdaptivePacer() {
		lastTime = monotonicMillis();
		for (int i = 0; i < 10; i++) {
			history[i] = lastTime;
		}
	}

	@Override
	public final void reset() {
		for (int i = 0; i < 10; i++) {
			history[i] = 0L;
		}
	}

	@Override
	public final int waitFrames(int msPerFrame, int minSleepMs) {
		int oldRate = rate;
		int oldDelay = delay;
		rate = 300;
		delay = 1;
		lastTime = monotonicMillis();
		if (history[index] == 0L) {
			rate = oldRate;
			delay = oldDelay;
		} else if (lastTime > history[index]) {
			// Rate is msPerFrame*2560 over the time ten calls took; e.g. 20 ms per frame and 400
			// ms elapsed gives 128.
			rate = (int) (msPerFrame * 2560 / (lastTime - history[index]));
		}
		if (rate < 25) {
			rate = 25;
		}
		if (rate > 256) {
			rate = 256;
			// Running fast: sleep the per-frame time left, e.g. 20 - 150/10 = 5 ms.
			delay = (int) (msPerFrame - (lastTime - history[index]) / 10L);
		}
		if (delay > msPerFrame) {
			delay = msPerFrame;
		}
		history[index] = lastTime;
		index = (index + 1) % 10;
		if (delay > 1) {
			// Shifting stored times by the sleep keeps that sleep out of later elapsed
			// measurements.
			for (int i = 0; i < 10; i++) {
				if (history[i] != 0L) {
					history[i] += delay;
				}
			}
		}
		if (delay < minSleepMs) {
			delay = minSleepMs;
		}
		ConnectionManager.sleepQuietly(delay);
		int frames = 0;
		// With rate 128 from 0: 128, then 256, so 2 frames and the accumulator masks back to 0;
		// rate 256 yields 1.
		while (accumulator < 256) {
			frames++;
			accumulator += rate;
		}
		accumulator &= 0xff;
		return frames;
	}
}
