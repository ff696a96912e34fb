// Stands in for UVCCamera's com.serenegiant.usb.UVCCamera (no com.serenegiant artifact is served; no camera here)
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/** An opened USB camera: once previewing it sends NV21 frames of the chosen size, 30 a second. */
public class UVCCamera {
    // the library's frame-callback pixel format for NV21 (Y plane, then V and U interleaved)
    private static final int PIXEL_FORMAT_NV21 = 5;
    // the sizes a plain UVC webcam offers
    private static final String SUPPORTED_SIZES = "640x480,1280x720,1920x1080";
    private USBMonitor.UsbControlBlock ctrlBlock;
    private volatile IFrameCallback frameCallback;
    private int width = 640;
    private int height = 480;
    private volatile Thread previewThread;

    /**
     * Only keeps the control block; the library opens the USB device here and throws when it
     * can't.
     */
    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    /**
     * The library sends the camera's auto-focus control here; this body sends nothing.
     */
    public void setAutoFocus(boolean autoFocus) {
        // the frames made here are always sharp
    }

    public String getSupportedSizeStr() {
        return SUPPORTED_SIZES;
    }

    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (!("," + SUPPORTED_SIZES + ",").contains("," + width + "x" + height + ",")) {
            throw new IllegalArgumentException("unsupported size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        // Only NV21 is produced here, while the library also converts frames to its other formats,
        // such as RGB565 or RGBX.
        if (pixelFormat != PIXEL_FORMAT_NV21) {
            throw new IllegalArgumentException("pixel format " + pixelFormat + " is not made here");
        }
        this.frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null) {
            throw new IllegalStateException("camera not open");
        }
        if (previewThread != null) {
            return;
        }
        final int w = width;
        final int h = height;
        previewThread = new Thread(() -> {
            ByteBuffer frame = ByteBuffer.allocateDirect(w * h * 3 / 2);
            // a grey ramp that moves one pixel a frame under a red tint: V 240, U 90
            for (int i = w * h; i < frame.capacity(); i += 2) {
                frame.put(i, (byte) 240);
                frame.put(i + 1, (byte) 90);
            }
            byte[] row = new byte[w];
            // runs until stopPreview takes it off: a callback may swallow the interrupt
            for (int n = 0; previewThread == Thread.currentThread(); n++) {
                for (int x = 0; x < w; x++) {
                    row[x] = (byte) (x + n);
                }
                frame.clear();
                for (int y = 0; y < h; y++) {
                    frame.put(row);
                }
                IFrameCallback callback = frameCallback;
                if (callback != null) {
                    frame.clear();
                    callback.onFrame(frame, w, h);
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UVCCamera-preview");
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            if (thread == Thread.currentThread()) {
                return;
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        frameCallback = null;
        synchronized (this) {
            ctrlBlock = null;
        }
    }
}
