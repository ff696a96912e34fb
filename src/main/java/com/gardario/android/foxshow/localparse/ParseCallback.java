/*
 * Receives the parse stream: media info, audio and video packets, errors and stop.
 * LocalParseManager drops packets arriving before media info binds their thread.
 */
package com.gardario.android.foxshow.localparse;

public interface ParseCallback {
    void onStop();

    void onMediaInfo(int duration, int width, int height, double fps, String videoCodec, String audioCodec, int sampleRate, int channelCount, byte[] csd, int rotation);

    void onVideoData(byte[] buffer, int index, int timestamp, boolean isFrameFlag);

    void onAudioData(byte[] buffer, int index, int timestamp);

    void onError(String errorInfo);
}
