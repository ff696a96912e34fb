/*
 * Receives frame bytes with size, timestamp and parse-thread id from video decoders.
 */
package com.gardario.android.foxshow.localparse;

public interface FrameCallback {
    public void onFrame(byte[] frame, int width, int height, long timestampNs, int threadId);
}
