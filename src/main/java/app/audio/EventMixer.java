/*
 * Mixes a list of child SoundNodes while firing TimedEvents at exact sample positions. mix and
 * skip split each request at the next event time and run the children over each piece. They then
 * tick the head event and either drop it or re-insert it in time order. elapsed counts samples
 * since event times were last rebased, and nextEventTime is the head event's time on that same
 * base, or -1 when the list is empty.
 */
package app.audio;

import app.collections.node.Linkable;
import app.collections.node.LinkList;

/* 事件混音器 — 管理混音子节点与定时事件 */
public final class EventMixer extends SoundNode {
    private LinkList sources;   // 混音子节点列表
    private LinkList events;    // 定时事件列表
    private int elapsed;            // 自上次事件后经过的时长
    private int nextEventTime;      // 下一个事件的触发时间

    public EventMixer() {
        sources = new LinkList();
        events = new LinkList();
        elapsed = 0;
        nextEventTime = -1;
    }

    public final synchronized void add(SoundNode node) {
        sources.addLast(node);
    }

    public final synchronized void remove(SoundNode node) {
        node.unlink();
    }

    /**
     * Shifts every event time and nextEventTime back by elapsed, so the head event, which is due
     * now, lands at 0 and elapsed restarts from 0.
     */
    private void rebaseEvents() {
        if (elapsed > 0) {
            for (
                TimedEvent event = (TimedEvent) events.startForward();
                event != null;
                event = (TimedEvent) events.nextForward()
            ) {
                event.time -= elapsed;
            }
            nextEventTime -= elapsed;
            elapsed = 0;
        }
    }

    /**
     * Walks forward from position to the first event with a larger time and links event before it,
     * or at the tail when the sentinel is reached. Events with equal times therefore keep
     * insertion order. The list stays sorted, so nextEventTime becomes the head's time.
     */
    private void insertEvent(Linkable position, TimedEvent event) {
        for (; events.sentinel != position; position = position.next) {
            if (((TimedEvent) position).time > event.time) {
                break;
            }
        }
        if (null != event.prev) {
            event.unlink();
        }
        event.prev = position.prev;
        event.next = position;
        event.prev.next = event;
        event.next.prev = event;
        nextEventTime = ((TimedEvent) events.sentinel.next).time;
    }

    private void unlinkEvent(TimedEvent event) {
        event.unlink();
        Linkable first;
        if ((first = events.sentinel.next) == events.sentinel) {
            nextEventTime = -1;
        } else {
            nextEventTime = ((TimedEvent) first).time;
        }
    }

    @Override
    public final SoundNode first() {
        return (SoundNode) sources.startForward();
    }

    @Override
    public final SoundNode next() {
        return (SoundNode) sources.nextForward();
    }

    /**
     * Adds nothing to the work total counted by SoundMixer's prioritising pass.
     */
    @Override
    protected final int cost() {
        return 0;
    }

    @Override
    public final synchronized void mix(int[] data, int offset, int length) {
        while (true) {
            if (nextEventTime < 0) {
                mixAll(data, offset, length);
                return;
            }
            // Example: nextEventTime 100, elapsed 40, length 256. Since 296 is not below 100, 60
            // samples are mixed first and elapsed reaches 100. The events are then rebased and the
            // head event ticks, leaving 196 samples for the next round.
            if (length + elapsed < nextEventTime) {
                elapsed += length;
                mixAll(data, offset, length);
                return;
            }
            int chunk = nextEventTime - elapsed;
            mixAll(data, offset, chunk);
            offset += chunk;
            length -= chunk;
            elapsed += chunk;
            rebaseEvents();
            TimedEvent event = (TimedEvent) events.startForward();
            TimedEvent eventRef = event;
            // tick returns the delay until the event fires again. A negative result removes the
            // event; otherwise it is re-sorted starting from its successor.
            synchronized (event) {
                int state;
                if ((state = eventRef.tick()) < 0) {
                    eventRef.time = 0;
                    unlinkEvent(eventRef);
                } else {
                    eventRef.time = state;
                    insertEvent(eventRef.next, eventRef);
                }
            }
            if (length == 0) {
                return;
            }
        }
    }

    private void mixAll(int[] data, int offset, int length) {
        for (SoundNode node = (SoundNode) sources.startForward(); node != null; node = (SoundNode) sources.nextForward()) {
            node.render(data, offset, length);
        }
    }

    /**
     * Same splitting as mix, but the children are only advanced by skip and nothing is written.
     */
    @Override
    public final synchronized void skip(int delta) {
        while (true) {
            if (nextEventTime < 0) {
                skipAll(delta);
                return;
            }
            if (elapsed + delta < nextEventTime) {
                elapsed += delta;
                skipAll(delta);
                return;
            }
            int chunk = nextEventTime - elapsed;
            skipAll(chunk);
            delta -= chunk;
            elapsed += chunk;
            rebaseEvents();
            TimedEvent event = (TimedEvent) events.startForward();
            TimedEvent eventRef = event;
            synchronized (event) {
                int state;
                if ((state = eventRef.tick()) < 0) {
                    eventRef.time = 0;
                    unlinkEvent(eventRef);
                } else {
                    eventRef.time = state;
                    insertEvent(eventRef.next, eventRef);
                }
            }
            if (delta == 0) {
                return;
            }
        }
    }

    private void skipAll(int delta) {
        for (SoundNode node = (SoundNode) sources.startForward(); node != null; node = (SoundNode) sources.nextForward()) {
            node.skip(delta);
        }
    }
}
