/*
 * Receives one frame per call from FrameQueue.dispatch().
 */
package com.gardario.android.foxshow.filter.core;

public interface FrameConsumer<T> {
    void render(T frame);
}
