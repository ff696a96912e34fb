/*
 * Follows a region chosen by the user in camera preview frames with an OpenCV CSRT tracker, and
 * turns a DJI gimbal toward it. The camera thread calls onFrame, which moves a recycled TimedData
 * from freeQueue to pendingQueue. TrackingThread takes the frames, tracks every second one at
 * 640x360, updates the TrackingGraphic and converts the target's offset from the frame centre into
 * pan and tilt speeds. Call attachView, setFrameFormat and setRotation before start, because start
 * uses the overlay and sizes buffers from the frame height and width. stop joins the thread before
 * it releases the matrices that the thread uses.
 */
package com.gardario.android.foxshow.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.recorder.FilterMode;
import com.gardario.android.foxshow.recorder.RotationMode;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.TimedData;
import com.gardario.android.tvutalkshow.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect2d;
import org.opencv.tracking.Tracker;
import org.opencv.tracking.TrackerCSRT;

public class OpencvTrackingProcessor extends FrameProcessor implements GraphicOverlay.CropListener {

    // Capacity of the pending and free frame queues
    private static final int QUEUE_CAPACITY = 5;
    private static String TAG = "OpencvTrack";
    // Divisors turning the target's pixel offset into gimbal speed
    private static int PAN_SPEED_COEF = 10;
    private static int TILE_SPEED_COEF = 10;
    private GraphicOverlay overlay;
    private TrackingGraphic graphic;
    private int tiltSpeed;
    private int panSpeed;
    /**
     * Preview color formats handled by {@link #convertFrame(byte[])}.
     */
    private static class HALPixelFormat {
        public static final int YCbCr_422_SP = 0x10;  /* NV16 */
        public static final int YCbCr_420_SP = 0x11;  /* NV21 */
        public static final int YV12 = ImageFormat.YV12;
    }

    private Context context;
    private Tracker tracker;
    private Mat frameMat;
    // Horizontally flipped frame, used when mode is 1
    private Mat flippedMat = null;

    private Rect2d trackedRect;
    /**
     * Last box where the target was found; it is drawn again while the target is lost.
     */
    private Rect2d lastRect = new Rect2d();
    /**
     * Reused by toRect, so each call overwrites the Rect returned by the previous call.
     */
    private Rect rectCache = new Rect();
    private int frameWidth;
    private int frameHeight;
    // Color Format from camera
    private int colorFormat;
    /**
     * Full-size I420 copy of the camera frame, allocated in start; for 1920x1080 it holds 1920 *
     * 1080 * 3 / 2 = 3,110,400 bytes.
     */
    private byte[] convertedBuffer;

    private boolean openCvLoaded = false;
    private boolean trackerInitialized = false;
    private boolean targetFound = false;
    /**
     * Set on every lost frame so that the next found frame shows the "target found" message
     * exactly once.
     */
    private boolean wasLost = false;

    private boolean skipFrame = false;
    private volatile boolean running = false;
    // Whether user's selection has been made
    private volatile boolean selectionMade = false;

    // Target size
    private int targetWidth = 640;
    private int targetHeight = 360;

    // Handler of main thread, for showing tracking information
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read from SettingPanelView.resolutionIndexDefault in start; 1 makes the tracker use
     * horizontally mirrored frames and reverses the gimbal direction.
     */
    private int mode = 0;

    private byte[] currentFrame = null;
    // frame data to be processed (640x360)
    private byte[] scaledBuffer = new byte[targetWidth * targetHeight * 3 / 2];
    /**
     * Only the tracking thread reads and writes this field and currentFrame.
     */
    private TimedData currentItem = null;

    // Produces pending queue and Consumes(recycle) free queue
    private BlockingQueue<TimedData> pendingQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    private BlockingQueue<TimedData> freeQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);

    private TrackingThread trackingThread = null;


    /**
     * Posted by stop with a 100 ms delay, so the overlay is cleared on the main thread.
     */
    private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            overlay.clearGraphics();
        }
    };
    // Called once the OpenCV library is loaded
    private LoaderCallbackInterface openCvCallback = new LoaderCallbackInterface() {
        @Override
        public void onManagerConnected(int status) {
            if (status == LoaderCallbackInterface.SUCCESS) {
                // The tracker is created before openCvLoaded is set; TrackingThread checks that
                // flag before using the tracker.
                createTracker();
                openCvLoaded = true;
            }
        }

        @Override
        public void onPackageInstall(int operation, InstallCallbackInterface callback) {

        }
    };


    /**
     * Package-private; TrackerFactory.createOpencvProcessor builds it.
     */
    OpencvTrackingProcessor(Context context) {
        this.context = context;
        initOpenCv();
    }

    // Compute required pan-tilt speed according to size's relationship between ImageView and target rect
    private void computePanTilt(Rect targetRect, int sizeX, int sizeY, int mode) {

        // Example with a 640x360 frame and a target at left 400, top 100, size 100x60: the target
        // centre is (450, 130), the frame centre is (320, 180), so offsetX = 130 and offsetY =
        // -50. Mode 0 gives tilt 5 and pan 13; mode 1 gives tilt -5 and pan -13.
        int targetCenterXRelative = half(targetRect.width());
        int targetCenterYRelative = half(targetRect.height());

        int centerX = half(sizeX);
        int centerY = half(sizeY);

        // Compute target center's offset
        int offsetX = targetRect.left + targetCenterXRelative - centerX;
        int offsetY = targetRect.top + targetCenterYRelative - centerY;
        if (mode == 1) {
            //实现画面跟随运动，所以值变成符号相反
            tiltSpeed = offsetY / TILE_SPEED_COEF;
            panSpeed = -offsetX / PAN_SPEED_COEF;
        } else {
            tiltSpeed = -offsetY / TILE_SPEED_COEF;
            panSpeed = offsetX / PAN_SPEED_COEF;
        }

        // Dead zone: an offset under 10 px stops that axis. Because integer division truncates,
        // offsets from 10 to 19 px give speed 1.
        if (Math.abs(offsetX) < 10) {
            panSpeed = 0;
        }
        if (Math.abs(offsetY) < 10) {
            tiltSpeed = 0;
        }
    }

    private void saveLastRect(Rect2d rect2d) {
        lastRect.x = rect2d.x;
        lastRect.y = rect2d.y;
        lastRect.width = rect2d.width;
        lastRect.height = rect2d.height;
    }

    private Rect toRect(Rect2d rect2d) {
        // Casting to int truncates the double coordinates, and right/bottom come from x + width
        // and y + height.
        rectCache.left = (int) rect2d.x;
        rectCache.top = (int) rect2d.y;
        rectCache.right = (int) (rect2d.x + rect2d.width);
        rectCache.bottom = (int) (rect2d.y + rect2d.height);
        return rectCache;
    }

    // Convert format for video frames. Scale frame size into targetWidth x targetHeight
    private void convertFrame(byte[] frameData) {
        // Each known format is first converted to full-size I420 in convertedBuffer and then
        // scaled into scaledBuffer. The default case, which includes -1 from detectColorFormat,
        // passes frameData to ScaleI420 as it is.
        switch (colorFormat) {
            case HALPixelFormat.YCbCr_420_SP:
                TVUEngine.getInstance().ConvertNV21ToI420(frameData, convertedBuffer, frameWidth, frameHeight);
                TVUEngine.getInstance().ScaleI420(convertedBuffer, scaledBuffer, frameWidth, frameHeight, targetWidth, targetHeight, FilterMode.Filter0.getFilterMode());
                break;
            case HALPixelFormat.YV12:
                // Unlike the other converters, the YV12 conversion also receives the input length.
                TVUEngine.getInstance().ConvertYV12ToI420(frameData, convertedBuffer, frameData.length, frameWidth, frameHeight);
                TVUEngine.getInstance().ScaleI420(convertedBuffer, scaledBuffer, frameWidth, frameHeight, targetWidth, targetHeight, FilterMode.Filter0.getFilterMode());
                break;
            case HALPixelFormat.YCbCr_422_SP:
                TVUEngine.getInstance().ConvertToI420(frameData, convertedBuffer,
                        0, 0, frameWidth, frameHeight,
                        frameWidth, frameHeight,
                        RotationMode.Rotate0.getRotation(), HALPixelFormat.YCbCr_422_SP);
                TVUEngine.getInstance().ScaleI420(convertedBuffer, scaledBuffer, frameWidth, frameHeight, targetWidth, targetHeight, FilterMode.Filter0.getFilterMode());
                break;
            default:
                TVUEngine.getInstance().ScaleI420(frameData, scaledBuffer, frameWidth, frameHeight, targetWidth, targetHeight, FilterMode.Filter0.getFilterMode());
                break;
        }
    }

    private int half(int a) {
        // An arithmetic shift; for non-negative sizes it equals integer division by 2, for example
        // 7 gives 3.
        return a >> 1;
    }

    private void fillFreeQueue() {
        // The queue is filled only when it is empty, so a restart reuses the frames that stop
        // drained back.
        if (freeQueue.isEmpty()) {
            for (int i = 0; i < QUEUE_CAPACITY; ++i) {
                TimedData frame = new TimedData();
                freeQueue.offer(frame);
            }
        }
    }

    private void showTargetFound() {
        // The message view belongs to the UI, so the call is posted to the main thread. The
        // context is cast to RecorderActivity or OldRecorderActivity depending on
        // TvuUtils.useNewRecorder, so it must be that activity.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                (TvuUtils.useNewRecorder
                        ? ((RecorderActivity) context).getMessageView()
                        : ((OldRecorderActivity) context).getMessageView())
                        .showMessageResource(R.string.lost_target_already_find);
            }
        });
    }

    // Camera preview format, or -1 when a gimbal other than OSMO MOBILE 2 is connected
    private int detectColorFormat() {
        // A -1 result sends every frame down the default branch of convertFrame.
        if (DjiStatusManager.getInstance().isProductReady()) {
            if (!DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2"))
                return -1;
        }
        return CameraFacade.getInstance().getPreviewFormat();
    }

    // Initialize OpenCV's library, falling back to the OpenCV Manager
    private void initOpenCv() {
        // initDebug loads the OpenCV library packaged with the app. If that fails, initAsync asks
        // the OpenCV Manager for version 3.4.0 and calls openCvCallback later, possibly after
        // start.
        if (!OpenCVLoader.initDebug()) {
            Logger.debug(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.4.0", context,
                    openCvCallback);
        } else {
            Logger.debug(TAG, "OpenCV library found inside package. Using it!");
            // Calling the callback directly creates the tracker and sets openCvLoaded before the
            // constructor returns.
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    // Create tracker
    private void createTracker() {
        tracker = TrackerCSRT.create();
        trackedRect = new Rect2d();
    }

    @Override
    public void setFrameFormat(int mHeight) {
        super.setFrameFormat(mHeight);

        // Stored as the frame height; start uses it to size convertedBuffer.
        frameHeight = mHeight;
    }

    @Override
    public void onCropRectChanged(Rect rect) {
        // A selection with zero width or height, such as a tap without a drag, is ignored and does
        // not start tracking.
        if (rect.width() != 0 && rect.height() != 0) {
            selectionMade = true;
            overlay.setIsSelectedArea(true);
            // trackedRect exists only after the OpenCV callback has run createTracker. It becomes
            // the initial box for tracker.init on the tracking thread.
            trackedRect.x = rect.left;
            trackedRect.y = rect.top;
            trackedRect.width = Math.abs(rect.right - rect.left);
            trackedRect.height = Math.abs(rect.bottom - rect.top);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Touches go to the overlay, which reports the finished selection through
        // onCropRectChanged.
        overlay.onTouchEvent(event);
    }

    @Override
    public void attachView(View view) {
        super.attachView(view);

        overlay = (GraphicOverlay) view;
        overlay.setMode(1);
        // Registers this processor so that crop changes on the overlay reach onCropRectChanged.
        overlay.setmUpCallback(this);
    }

    @Override
    public void onFrame(byte[] frameData) {
        // Frames are dropped until start has run and the user has selected a region.
        if (!running || !selectionMade) {return;}

        // If all five frames are pending or in use, poll returns null and this frame is dropped,
        // so the camera thread never blocks. The byte array is kept by reference, not copied.
        TimedData frame = freeQueue.poll();
        if (frame != null) {
            frame.data = frameData;
            frame.timestamp = System.currentTimeMillis();
            pendingQueue.offer(frame);
        }
    }

    @Override
    public void setRotation(int mWidth) {
        super.setRotation(mWidth);

        // Stored as the frame width; start uses it to size convertedBuffer.
        this.frameWidth = mWidth;
    }

    @Override
    public void start() {
        Logger.error(TAG, "start: mWidth = " + frameWidth + "--mHeight=" + frameHeight);

        // Steps run in this order: the frame pool, the overlay's image size of 640x360 (the space
        // the tracker's boxes are in), the graphic, and the matrices. running is set before the
        // thread starts so that its loop runs at once.
        fillFreeQueue();
        mode = SettingPanelView.resolutionIndexDefault;
        overlay.setImageSize(targetWidth, targetHeight, mode);
        graphic = new TrackingGraphic(overlay);
        overlay.addGraphic(graphic);
        frameMat = new Mat(targetHeight, targetWidth, CvType.CV_8UC1);
        if (mode == 1) {
            // The mirror matrix exists only in mode 1; TrackingThread selects the flipped path by
            // checking it for null.
            flippedMat = new Mat(targetHeight, targetWidth, CvType.CV_8UC1);
        }
        running = true;
        convertedBuffer = new byte[frameWidth * frameHeight * 3 / 2];
        colorFormat = detectColorFormat();

        // stop sets tracker to null, so each restart gets a fresh CSRT instance that init has not
        // yet used.
        if (tracker == null) {
            tracker = TrackerCSRT.create();
        }
        // Only one thread runs per start; stop joins it and clears the field.
        if (trackingThread == null) {
            trackingThread = new TrackingThread("Opencv_tracking_thread");
            trackingThread.start();
        }

    }

    @Override
    public void stop() {
        // running is cleared first so that the thread's loop ends. join then waits for it before
        // frameMat and flippedMat are released, because the thread still uses them.
        running = false;
        trackerInitialized = false;
        wasLost = false;
        overlay.setIsSelectedArea(false);
        if (trackingThread != null) {
            try {
                trackingThread.join();
                Logger.error(TAG, "stop: Opencv Tracking stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            trackingThread = null;
        }
        // Frames still waiting go back to the free pool for the next start.
        pendingQueue.drainTo(freeQueue);
        frameMat.release();
        frameMat = null;
        if (flippedMat != null) {
            flippedMat.release();
            flippedMat = null;
        }
        mainHandler.postDelayed(clearRunnable, 100);
        selectionMade = false;
        overlay.resetCorners();
        // trackerInitialized was reset above, so the next start builds a new tracker and runs init
        // again.
        tracker = null;
    }

    private class TrackingThread extends Thread {
        TrackingThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();

            // If asynchronous loading has not finished, the thread ends at once. trackingThread
            // stays set, so start creates no new thread until stop has run.
            if (!openCvLoaded) {
                Logger.error(TAG, "run: opencv lib load error");
                return;
            } else {
                Logger.error(TAG, "run: isStart=" + running);
            }
            while (running) {
                // Sleep when selection has not been made
                if (!selectionMade) {
                    try {
                        Thread.sleep(20);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The 20 ms timeout lets the loop check running again regularly, which allows
                    // stop's join to return.
                    currentItem = pendingQueue.poll(20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (currentItem == null) {continue;}

                currentFrame = currentItem.data;
                if (currentFrame != null) {

                    // Only every second frame is tracked
                    skipFrame = !skipFrame;
                    if (skipFrame) {
                        // Skipped frames go straight back to the free pool.
                        freeQueue.offer(currentItem);
                        continue;
                    }

                    convertFrame(currentFrame);
                    // frameMat is 640x360 single-channel, the size of the Y plane at the start of
                    // scaledBuffer (230,400 of its 345,600 bytes), so tracking works on luminance
                    // only.
                    frameMat.put(0, 0, scaledBuffer);

                    if (flippedMat != null) {
                        // Flip code 1 mirrors the image around its vertical axis.
                        Core.flip(frameMat, flippedMat, 1);
                        if (!trackerInitialized) {
                            // init runs once per selection with the user's box; each update then
                            // overwrites trackedRect with the new position.
                            trackerInitialized = tracker.init(flippedMat, trackedRect);
                        }
                        targetFound = tracker.update(flippedMat, trackedRect);
                    } else {
                        if (!trackerInitialized) {
                            trackerInitialized = tracker.init(frameMat, trackedRect);
                        }
                        targetFound = tracker.update(frameMat, trackedRect);
                    }

                    graphic.setTracking(targetFound);

                    // Update tracked rect
                    if (targetFound) {
                        if (wasLost) {
                            // Shows the message only on the first found frame after a loss.
                            wasLost = false;
                            showTargetFound();
                        }
                        saveLastRect(trackedRect);
                        graphic.updateBox(trackedRect);
                    } else {
                        wasLost = true;
                        // While the target is lost, the last known box is drawn again;
                        // TrackingGraphic paints it red.
                        graphic.updateBox(lastRect);
                    }

                    // postInvalidate is used because this runs off the UI thread.
                    graphic.postInvalidate();

                    currentFrame = null;
                    // The frame is returned before the gimbal call, so the camera thread can
                    // refill it sooner.
                    freeQueue.offer(currentItem);

                    if (!targetFound) {
                        continue;
                    }

                    Rect targetRect = toRect(trackedRect);
                    // Offsets are measured in pixels of the 640x360 scaled frame.
                    computePanTilt(targetRect, targetWidth, targetHeight, mode);

                    // Turn the gimbal toward the target
                    DjiStatusManager.getInstance().rotateGimbal(tiltSpeed, panSpeed);

                }
            }
        }
    }
}
