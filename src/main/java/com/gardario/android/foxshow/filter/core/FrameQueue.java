/*
 * Fans each frame out to its registered consumers in the order they were added.
 */
package com.gardario.android.foxshow.filter.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each frame to every consumer in turn, on the calling (GL) thread.
 */
public class FrameQueue<T> {
    /**
     * Copy-on-write: dispatch() iterates a snapshot, so consumers added or cleared mid-dispatch
     * take effect from the next frame.
     */
    private final List<FrameConsumer<T>> consumers = new CopyOnWriteArrayList<>();

    public void addConsumer(FrameConsumer<T> consumer) {
        consumers.add(consumer);
    }

    public void clear() {
        consumers.clear();
    }

    public void dispatch(T frame) {
        for (FrameConsumer<T> consumer : consumers) {
            consumer.render(frame);
        }
    }
}
