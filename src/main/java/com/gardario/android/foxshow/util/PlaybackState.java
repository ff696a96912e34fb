/*
 * Routes every video source to the encoder and the renderer. Camera frames arrive through
 * dispatchFrame, local-file frames through onFrame, and DJI and UVC frames through the listener
 * methods; all of them leave in one of two reused RawFrames. attachPreview must run before any
 * frame reaches the encoder, because it builds the FramePreProcessor; each later call replaces it.
 * The static flags are shared with other screens: while a file plays, camera frames stay out of
 * the encoder, and with picture-in-picture on they are only copied as the window that onFrame
 * draws into each file frame. pause holds frames from the encoder, but outside and file frames
 * still reach the renderer.
 */
package com.gardario.android.foxshow.util;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Size;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.localparse.FrameCallback;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.pipmode.PipMode;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.FrameProcessor;

/**
 * The frame hub. Camera (or beauty) frames, local-file, UVC and DJI frames come in here, become
 * RawFrames and go on to the encoder path (FramePreProcessor, made with the recorder) and, for
 * every source but the camera, whose texture the renderer draws itself, to FrameRenderManager.
 * With picture-in-picture the local file is the picture and the camera, opened at half size, a
 * window in it.
 */
public class PlaybackState implements FrameCallback, VideoDecoder.FrameListener, UvcCameraManager.FrameListener {

    private static final String TAG = "PlaybackState";

    /** A local file feeds the hub and is the picture. */
    public static boolean active;
    /** Picture-in-picture is switched on. */
    public static boolean pipMode;
    /** The camera window is being composed into the local file's picture. */
    public static boolean pipActive;
    /** Frames are held from the encoder while the recorder restarts. */
    public static boolean paused;

    /**
     * Only incremented here: camera, DJI and UVC frames count as received, local-file frames as
     * decoded.
     */
    public static long receivedFrames;
    public static long decodedFrames;
    public static long decodedAudioFrames;

    private final Context context;
    private final int screenWidth, screenHeight;
    private final FrameProcessor objectTracker;
    private final TvuUtils tvuUtils;
    private VideoRecorder recorder;
    private FramePreProcessor preProcessor;
    private int captureWidth, captureHeight;

    /**
     * Refilled for every frame rather than allocated anew; mainFrame carries camera frames and
     * outFrame all other sources.
     */
    private final RawFrame mainFrame = new RawFrame();
    private final RawFrame outFrame = new RawFrame();
    // The latest camera picture while picture-in-picture is on, and its layout.
    private byte[] window;
    private int windowColorFormat;
    private int windowSourceWidth, windowSourceHeight;
    /**
     * Scratch copy of the file frame with the window drawn in; it is reallocated only when the
     * frame size changes.
     */
    private byte[] composed;
    // Top-left corner of the window, as a fraction of the picture.
    private float windowX = 0.6f, windowY = 0.05f;

    public PlaybackState(Context context, int screenWidth, int screenHeight, FrameProcessor objectTracker) {
        this.context = context;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.objectTracker = objectTracker;
        // TvuUtils needs an Activity; with any other Context it stays null and FramePreProcessor
        // receives null.
        tvuUtils = context instanceof Activity ? new TvuUtils((Activity) context, (Activity) context) : null;
    }

    public static boolean isPlaying() {
        // Goes through tryActivate, so every check also refreshes the static active flag.
        return tryActivate() || pipActive;
    }

    /**
     * Playback is on while a local file is being parsed and off once the last one has ended (LocalParseManager's
     * doStopParse; the screens' capture restart on LOCAL_PARSE_STOP then asks isPlaying), so the camera opens at
     * full size and its frames go to the encoder again.
     */
    public static boolean tryActivate() {
        // Overwrites active, which onFrame also sets to true as file frames arrive.
        active = LocalParseUtil.getInstance().hasThreads();
        return active;
    }

    /** The camera opens at half size while a local file plays, as it is then at most a window. */
    public int scaleWidth(int width) {
        // (width / 2) & ~1 halves and rounds down to even, as 4:2:0 chroma needs: 1920 gives 960
        // and 1366 gives 682.
        return isPlaying() || paused || pipMode ? (width / 2) & ~1 : width;
    }

    public int scaleHeight(int height) {
        return isPlaying() || paused || pipMode ? (height / 2) & ~1 : height;
    }

    /**
     * The recorder the next attachPreview hands its frames to. A running encoder path stays: a switch to an
     * outside source sets null and restarts without a new recorder, so its frames go on to the running one.
     */
    public void setRecorder(VideoRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Starts the encoder path for camera frames of captureWidth x captureHeight encoded at
     * previewWidth x previewHeight; in portrait (the screens pass TvuUtils.isLandscape, which is true in portrait)
     * pictures are cropped and turned.
     */
    public void attachPreview(GLSurfaceView view, int captureWidth, int captureHeight,
                              int previewWidth, int previewHeight, boolean portrait) {
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
        // The old pre-processor is stopped first, so only one ever feeds the recorder.
        release();
        preProcessor = new FramePreProcessor(context, recorder, captureWidth, captureHeight,
                previewWidth, previewHeight, tvuUtils, portrait);
        preProcessor.start();
        // The renderer is told the new capture size only when it already has a surface.
        if (view != null && FrameRenderManager.getInstance().isSurfaceAttached()) {
            FrameRenderManager.getInstance().onSurfaceChanged(captureWidth, captureHeight);
        }
    }

    /** Stops the encoder path. */
    public void release() {
        if (preProcessor != null) {
            preProcessor.stop();
            preProcessor = null;
        }
    }

    public void pause() {
        paused = true;
    }

    public void start() {
        paused = false;
    }

    public void setPipEnabled(boolean enabled) {
        pipMode = enabled;
        if (!enabled) {
            pipActive = false;
            // Turning picture-in-picture off also stops composing and drops the camera copy.
            window = null;
        }
    }

    /** The local file has stopped or changed. */
    public void reset() {
        active = false;
        setPipEnabled(false);
    }

    /** Leaves an outside source (UVC, DJI) and playback. */
    public void stop() {
        // A listener is cleared only when it is this object, so one set by someone else stays.
        if (UvcCameraManager.getInstance().getFrameListener() == this) {
            UvcCameraManager.getInstance().setFrameListener(null);
        }
        if (VideoDecoder.getInstance().getFrameListener() == this) {
            VideoDecoder.getInstance().setFrameListener(null);
        }
        reset();
    }

    /** Shows the last picture again, e.g. while a source switch is under way. */
    public void showFirstFrame() {
        // inUseBuff stays null until the first send, so nothing is drawn before an outside or file
        // frame has arrived.
        if (outFrame.inUseBuff != null) {
            FrameRenderManager.getInstance().sendDataToRender(outFrame);
        }
    }

    /**
     * Puts the picture-in-picture window's centre under the touch point (screen pixels).
     */
    public void moveTo(float x, float y) {
        // The window is a third of the picture wide, so the touch fraction minus 1/6 is its left
        // edge, clamped to [0, 2/3]; a touch at x 540 on a 1080-pixel screen gives 0.5 - 1/6 =
        // 1/3.
        windowX = Math.max(0f, Math.min(2f / 3, x / screenWidth - 1f / 6));
        windowY = Math.max(0f, Math.min(2f / 3, y / screenHeight - 1f / 6));
    }

    /**
     * Camera frames (NV12 from Camera2, NV21 from Camera1 and from the beauty filter).
     */
    public void dispatchFrame(byte[] data) {
        receivedFrames++;
        boolean beauty = BeautyProcessor.getInstance().isRunning();
        // The beauty filter draws at the capture size (see attachPreview), the camera at its own.
        Size size = beauty ? null : CameraFacade.getInstance().getPreviewSize();
        int width = size != null ? size.getWidth() : captureWidth;
        int height = size != null ? size.getHeight() : captureHeight;
        // 2 marks NV21 (Camera1 and the beauty output) and 3 marks NV12 (Camera2); composeWindow
        // uses this to pick the chroma order.
        int colorFormat = beauty || !CameraFacade.getInstance().isCamera2() ? 2 : 3;
        if (active) {
            if (pipMode) {
                // The buffer is handed back to the camera below and reused, so the window must be
                // a copy; it is reallocated only when the frame size changes.
                if (window == null || window.length != data.length) {
                    window = new byte[data.length];
                }
                System.arraycopy(data, 0, window, 0, data.length);
                windowColorFormat = colorFormat;
                windowSourceWidth = width;
                windowSourceHeight = height;
                pipActive = true;
            }
            // Only plain camera frames are handed back to the camera; beauty frames never are.
            if (!beauty) {
                CameraFacade.getInstance().addCallbackBuffer(data);
            }
            // While a file plays, no camera frame goes on to the encoder.
            return;
        }
        mainFrame.inputBuff = data;
        mainFrame.inUseBuff = data;
        mainFrame.frameWidth = width;
        mainFrame.frameHeight = height;
        mainFrame.colorFormat = colorFormat;
        mainFrame.type = PipMode.MAIN;
        mainFrame.timestamp = System.nanoTime();
        // With no encoder path, or while paused, the frame is dropped and its buffer is returned
        // at once.
        if (preProcessor != null && !paused) {
            // FramePreProcessor hands the buffer back to Camera1.
            preProcessor.enqueueFrame(mainFrame);
        } else if (!beauty) {
            CameraFacade.getInstance().addCallbackBuffer(data);
        }
    }

    /** Local-file frames (I420). */
    @Override
    public void onFrame(byte[] frame, int width, int height, long timestamp, int threadId) {
        decodedFrames++;
        // Any file frame marks playback active before tryActivate next checks the parser threads.
        active = true;
        byte[] picture = frame;
        // Read once: the window is dropped on the UI thread when picture-in-picture ends.
        byte[] cameraWindow = window;
        if (pipActive && cameraWindow != null) {
            if (composed == null || composed.length != frame.length) {
                composed = new byte[frame.length];
            }
            // The file frame itself is left untouched; the window is drawn into the copy.
            System.arraycopy(frame, 0, composed, 0, frame.length);
            composeWindow(composed, width, height, cameraWindow);
            picture = composed;
        }
        send(picture, width, height, PipMode.EXTERNAL);
    }

    /** DJI frames (I420). */
    @Override
    public void onFrameDecoded(byte[] yuv, long pts, int width, int height) {
        receivedFrames++;
        send(yuv, width, height, PipMode.EXTERNAL);
    }

    /** UVC frames (I420). */
    @Override
    public void onUvcFrame(byte[] data, long ts, int cameraWidth, int cameraHeight) {
        receivedFrames++;
        send(data, cameraWidth, cameraHeight, PipMode.EXTERNAL);
    }

    private void send(byte[] data, int width, int height, int type) {
        outFrame.inputBuff = data;
        outFrame.inUseBuff = data;
        outFrame.frameWidth = width;
        outFrame.frameHeight = height;
        // Every source sent here is I420 and is marked 1; dispatchFrame uses 2 and 3 for the
        // semi-planar camera layouts.
        outFrame.colorFormat = 1;
        outFrame.type = type;
        outFrame.timestamp = System.nanoTime();
        // The tracker sees every outside and file frame, paused or not.
        if (objectTracker != null) {
            objectTracker.onFrame(data);
        }
        if (preProcessor != null && !paused) {
            preProcessor.enqueueFrame(outFrame);
        }
        // The renderer gets the frame even while paused or without an encoder path.
        FrameRenderManager.getInstance().sendDataToRender(outFrame);
    }

    /**
     * Draws the camera picture (semi-planar, NV12 or NV21) a third of the width wide into the
     * I420 picture at the window position, nearest-neighbour scaled.
     */
    private void composeWindow(byte[] i420, int width, int height, byte[] window) {
        int sw = windowSourceWidth, sh = windowSourceHeight;
        // Skips composing until a camera frame has set the source size, or when the buffer is too
        // small for a full semi-planar picture of that size.
        if (sw <= 0 || sh <= 0 || window.length < sw * sh * 3 / 2) {
            return;
        }
        int ww = (width / 3) & ~1;
        // The height follows the camera's aspect, is even and is no taller than the picture. For a
        // 1280x720 picture and a 640x480 camera, ww = 426 and wh = 426*480/640 = 319, rounded down
        // to 318.
        int wh = Math.min((ww * sh / sw) & ~1, height & ~1);
        // The stored fraction is pulled back so the window fits and is made even to line up with
        // the chroma grid; at 0.6 and 0.05 that gives left 768 and top 36.
        int left = Math.min((int) (windowX * width), width - ww) & ~1;
        int top = Math.min((int) (windowY * height), height - wh) & ~1;
        int uPlane = width * height;
        // In I420 the U plane follows the width*height luma plane, and V follows U's quarter-size
        // plane.
        int vPlane = uPlane + uPlane / 4;
        // NV12 puts U first in each chroma pair, NV21 V.
        int uOffset = windowColorFormat == 3 ? 0 : 1;
        for (int y = 0; y < wh; y++) {
            int sy = y * sh / wh;
            for (int x = 0; x < ww; x++) {
                int sx = x * sw / ww;
                i420[(top + y) * width + left + x] = window[sy * sw + sx];
                // Chroma is written once per 2x2 block, from the even source pair sx & ~1 in row
                // sy / 2 of the interleaved plane that follows the camera's luma.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int src = sw * sh + (sy >> 1) * sw + (sx & ~1);
                    int dst = ((top + y) >> 1) * (width >> 1) + ((left + x) >> 1);
                    i420[uPlane + dst] = window[src + uOffset];
                    i420[vPlane + dst] = window[src + 1 - uOffset];
                }
            }
        }
    }
}
