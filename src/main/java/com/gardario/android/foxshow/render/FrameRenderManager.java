/*
 * Feeds raw video frames to a GLSurfaceView. sendDataToRender copies each frame into a pooled
 * RawFrame taken from freeQueue and puts it on renderQueue. RenderDrawThread releases that frame
 * once its timestamp plus three frame durations has passed, and queueFrame then hands it to
 * VideoRenderer on the GL thread, after which it returns to freeQueue. attachView must run first,
 * since the other methods use glView and the renderer that initGl creates. onResume refills the
 * pool and starts the draw thread, and onPause stops it; the resumed flag makes sendDataToRender
 * drop input while paused.
 */
package com.gardario.android.foxshow.render;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.pipmode.PipMode;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameRenderManager {
    /**
     * Created eagerly, so getInstance never returns null and all callers share one set of queues.
     */
    private static FrameRenderManager instance = new FrameRenderManager();

    private GLSurfaceView glView;
    private static boolean useEs3 = false;

    private VideoRenderer renderer;
    private RenderDrawThread renderThread;
    /**
     * Both queues are bounded to this count and the pool is filled with exactly this many frames,
     * so at most 15 frames can wait for drawing.
     */
    private int queueCapacity = 15;
    private BlockingQueue<RawFrame> renderQueue = new LinkedBlockingQueue<>(queueCapacity);
    private BlockingQueue<RawFrame> freeQueue = new LinkedBlockingQueue<>(queueCapacity);

    /**
     * Volatile because the draw thread reads it on every loop pass while onPause clears it from
     * another thread.
     */
    private volatile boolean running = false;
    private boolean resumed = true;
    private boolean surfaceAttached = false;

    public static FrameRenderManager getInstance() {
        return instance;
    }

    private int getGlEsVersion() {
        ActivityManager am =
                (ActivityManager) glView.getContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower
        // 16, so ES 2.0 reads 0x20000 and ES 3.0 reads 0x30000.
        return info.reqGlEsVersion;
    }

    private void refillFreeQueue() {
        // Replaces the whole pool with new frames; copyToRenderQueue sizes each frame's buffer on
        // first use.
        freeQueue.clear();
        for (int i = 0; i < queueCapacity; i++) {
            RawFrame tmp = new RawFrame();
            freeQueue.offer(tmp);
        }
        Logger.debug("FrameRenderManager", "Free queue size:" + freeQueue.size());
    }

    private void initGl() {
        int version = getGlEsVersion();
        Logger.debug("FrameRenderManager", String.format("0x%04x", version));
        if (version >= 0x20000) {
            renderer = new VideoRenderer(glView);
            useEs3 = version >= 0x30000;
            // GLSurfaceView requires the client version to be set before setRenderer, so this
            // order must stay.
            glView.setEGLContextClientVersion(useEs3 ? 3 : 2);
            // Keeps the EGL context, and with it the renderer's textures and programs, across
            // glView.onPause.
            glView.setPreserveEGLContextOnPause(true);
            glView.setRenderer(renderer);
            // Frames are drawn only when requestRender is called, which VideoRenderer.uploadFrame
            // does after each upload.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            Logger.error("FrameRenderManager", "your device does not support ES2.");
        }
    }

    private void startRenderThread() {
        if (renderThread == null || !renderThread.isAlive()) {
            // Set before start so the new thread's loop does not exit at once; a thread that is
            // still alive is kept as is.
            running = true;
            renderThread = new RenderDrawThread();
            renderThread.start();
        }
    }

    private void stopRenderThread() {
        try {
            running = false;
            if (renderThread != null) {
                // The loop sleeps at most 5 ms per pass before rechecking running, so join returns
                // soon after the flag is cleared.
                renderThread.join();
                renderThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight) {
        Logger.debug("FrameRenderManager",
                "onSurfaceChanged width * height = " + surfaceWidth + " * " + surfaceHeight);
        refillFreeQueue();
        renderer.setVideoSize(surfaceWidth, surfaceHeight);
    }

    public void attachView(GLSurfaceView view) {
        glView = view;
        initGl();
        surfaceAttached = true;
    }

    public void queueFrame(final RawFrame frame) {
        if (!TvuUtils.useNewRecorder) {
            return;
        }
        // Runs the upload on the GL thread, the same thread where onDrawFrame reads the renderer's
        // buffers, so the two need no locking.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                //With useCameraSource set, only frames of the MAIN type are drawn
                if (TvuUtils.useCameraSource && frame.type != PipMode.MAIN) {
                    return;
                }
                renderer.uploadFrame(frame);
            }
        });
    }

    public boolean isSurfaceAttached() {
        return surfaceAttached;
    }

    public void onPause() {
        Logger.debug("FrameRenderManager", "onPause");
        glView.onPause();
        //Stop the render thread when app backgrounded.
        stopRenderThread();
        resumed = false;

        if (renderQueue != null) {
            renderQueue.clear();
        }
    }

    private void copyToRenderQueue(RawFrame data) {
        try {
            // Waits up to 10 ms for a free frame; if none is free because all are queued or still
            // on the GL thread, the incoming frame is dropped and logged.
            RawFrame dest = freeQueue.poll(10, TimeUnit.MILLISECONDS);
            if (dest != null) {
                if (dest.inputBuff == null) {
                    Logger.warn("FrameRenderManager", "doSendToRender: dest input buff is null,New one.");
                    dest.inputBuff = new byte[data.inUseBuff.length];
                }
                if (dest.inputBuff.length != data.inUseBuff.length) {
                    Logger.error("FrameRenderManager", "doSendToRender: source buff has wrong size! queue: " + dest.inputBuff.length +
                            ", data : " + data.inUseBuff.length);
                    dest.inputBuff = new byte[data.inUseBuff.length];
                }
                // The copy lets the caller reuse its own buffer as soon as this returns.
                System.arraycopy(data.inUseBuff, 0, dest.inputBuff, 0, data.inUseBuff.length);

                dest.frameWidth = data.frameWidth;
                dest.frameHeight = data.frameHeight;
                dest.colorFormat = data.colorFormat;
                dest.type = data.type;
                dest.timestamp = data.timestamp;
                // Point the queued frame at its own copy of the data
                dest.inUseBuff = dest.inputBuff;

                renderQueue.offer(dest);
            } else {
                Logger.error("FrameRenderManager", "doSendToRender: too slow");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void sendDataToRender(RawFrame data) {
        if (!TvuUtils.useNewRecorder) {
            return;
        }
        if (!resumed) {
            Logger.error("FrameRenderManager", "sendDataToRender: no need to render!");
            return;
        }
        // While TvuUtils.flagI is set no frames are queued; flagJ is only reset here.
        if (TvuUtils.flagI) {
            return;
        }

        if (TvuUtils.flagJ) {
            TvuUtils.flagJ = false;
        }

        copyToRenderQueue(data);
    }

    public void onResume() {
        Logger.debug("FrameRenderManager", "onResume");
        //Start the render thread when app resume.
        glView.onResume();
        // onPause cleared renderQueue without returning those frames to freeQueue, so the pool is
        // rebuilt before the draw thread starts.
        refillFreeQueue();
        startRenderThread();
        resumed = true;
    }

    private class RenderDrawThread extends Thread {
        public RenderDrawThread() {
            super("Thread-RenderDraw");
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // Peeks rather than polls so a frame that is not yet due stays at the head,
                    // keeping frames in arrival order.
                    RawFrame head = renderQueue.peek();
                    if (head != null) {
                        long now = System.nanoTime();

                        // Hold each frame for three times the configured delay (ms) before drawing it
                        if (head.timestamp + LocalParseManager.getInstance().getCurrentStruct().perFrameDuration * 3 * 1000 * 1000 <= now) {
                            final RawFrame data = renderQueue.poll();
                            if (data != null) {
                                queueFrame(data);
                                // The frame goes back to the pool on the GL thread, after the
                                // upload posted by queueFrame has run.
                                glView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        freeQueue.offer(data);
                                    }
                                });
                            }
                        } else {
                            // Checks again every 5 ms instead of blocking, so the running flag is
                            // seen soon after it changes.
                            Thread.sleep(5);
                        }
                    } else {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop continues while running is true.
                    e.printStackTrace();
                }
            }
        }
    }
}
