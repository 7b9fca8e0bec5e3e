/*
 * Declares a pacing contract: waitFrames sleeps and returns a frame count to run, and reset
 * restarts timing.
 */
package app.async;

public abstract class Pacer {

	public abstract int waitFrames(int msPerFrame, int minSleepMs);

	public abstract void reset();
}
