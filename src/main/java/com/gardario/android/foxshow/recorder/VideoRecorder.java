/*
 * Contract for video recorders: preview and capture sizes, bitrate, frame rate, mute and key-frame
 * requests. RecorderConfig carries the settings that constructors such as BaseVideoRecorder's copy
 * in, and RecorderFactory turns a config into a VideoEncoder.
 */
package com.gardario.android.foxshow.recorder;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.RawFrame;

public interface VideoRecorder {
    // Methods
    void setPreviewSize(int width, int height);

    void requestKeyFrame();

    void start();

    void setBitrate(int bitrate);

    void setMuted(boolean muted);

    int getPreviewWidth();

    void setOutputListener(RawFrame rawFrame);

    int getPreviewHeight();

    int getBitrate();

    int getFrameRate();

    int getCaptureWidth();

    int getCaptureHeight();

    //Nested Classes
    class RecorderConfig {
        /**
         * Public fields with only Java's default values of zero, null and false, so any size left
         * unset arrives as 0.
         */
        public Camera camera;
        public SurfaceHolder surfaceHolder;
        public int previewWidth;
        public int previewHeight;
        public int captureWidth;
        public int captureHeight;
        public int frameRate;
        public int bitrate;
        public TvuUtils listener;
        public boolean muted;
    }
}
