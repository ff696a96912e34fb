/*
 * Base VideoRecorder that only stores settings: the constructor copies the sizes, bitrate, frame
 * rate and muted flag from a RecorderConfig, and each getter returns the stored value. The setters
 * and start() do nothing, so values change only through construction or through a subclass writing
 * the protected fields. Defaults such as the 640×480 preview and 1,048,576 bps are overwritten by
 * the config's values in the constructor.
 */
package com.gardario.android.foxshow.recorder;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.RawFrame;

public class BaseVideoRecorder implements VideoRecorder {
    protected int previewWidth = 640;
    protected int previewHeight = 480;
    protected int captureWidth = 1920;
    protected int captureHeight = 1080;
    protected int rotation = 0;
    protected int offset = 0;
    protected int bitrate = 1048576;
    protected int frameRate = 30;
    protected boolean muted = false;

    public BaseVideoRecorder(RecorderConfig config) {
        // The camera, surface holder and listener are read into locals only and not kept.
        Camera camera = config.camera;
        SurfaceHolder surfaceHolder = config.surfaceHolder;
        previewWidth = config.previewWidth;
        previewHeight = config.previewHeight;
        captureWidth = config.captureWidth;
        captureHeight = config.captureHeight;
        bitrate = config.bitrate;
        frameRate = config.frameRate;
        TvuUtils listener = config.listener;
        muted = config.muted;
    }

    @Override
    public void setPreviewSize(int width, int height) {
    }

    @Override
    public void requestKeyFrame() {
    }

    @Override
    public void start() {
    }

    @Override
    public void setBitrate(int bitrate) {
    }

    @Override
    public void setMuted(boolean muted) {
    }

    @Override
    public void setOutputListener(RawFrame rawFrame) {
    }

    @Override
    public int getBitrate() {
        return this.bitrate;
    }

    @Override
    public int getFrameRate() {
        return this.frameRate;
    }

    @Override
    public int getPreviewWidth() {
        return this.previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return this.previewHeight;
    }

    @Override
    public int getCaptureWidth() {
        return this.captureWidth;
    }

    @Override
    public int getCaptureHeight() {
        return this.captureHeight;
    }

}
