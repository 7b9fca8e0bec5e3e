/*
 * Queue entry for AsyncTaskRunner; volatile state and result let the submitting thread poll what
 * the worker writes.
 */
package app.async;

public final class TaskNode {

	TaskNode next;

	public volatile int state = 0;

	int kind;

	public int arg;

	Object payload;

	public volatile Object result;
}
