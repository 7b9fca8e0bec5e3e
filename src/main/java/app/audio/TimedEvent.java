/*
 * Event ordered by time in EventMixer; tick gives the next delay, and a negative result drops it.
 */
package app.audio;

import app.collections.node.Linkable;

/* 定时事件基类 */
public abstract class TimedEvent extends Linkable {
    int time;

    abstract int tick();
}
