/*
 * Builds the recorder; every config yields a VideoEncoder, returned as a VideoRecorder.
 */
package com.gardario.android.foxshow.recorder;

public class RecorderFactory {
    public static VideoRecorder create(VideoRecorder.RecorderConfig config) {
        return new VideoEncoder(config);
    }
}
