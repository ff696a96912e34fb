/*
 * Runs camera auto-pan. Frames passed to offerFrame move through a pool of five TimedData holders
 * into a queue that a background thread drains. That thread runs a cascade face detector until a
 * face appears, then follows the face with an OpenCV KCF tracker on a 640x360 gray image. Each
 * tracked box is eased toward a crop start point that goes to the PanListener, and once the box
 * settles, the face width steers the camera zoom. OpenCV must be ready and attachOverlay must have
 * run before frames are tracked, because processFrame draws through overlayDrawer; stop joins the
 * thread before it releases the Mat and the detector.
 */
package com.gardario.android.foxshow;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.view.View;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.recorder.FilterMode;
import com.gardario.android.foxshow.recorder.RotationMode;
import com.gardario.android.foxshow.recorder.VideoCropper;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.TimedData;
import com.gardario.android.foxshow.vision.CascadeFaceDetector;
import com.gardario.android.foxshow.vision.GraphicOverlay;
import com.gardario.android.foxshow.vision.TrackingGraphic;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Rect2d;
import org.opencv.tracking.Tracker;
import org.opencv.tracking.TrackerKCF;

/**
 * Description：自动跟踪
 */

public class AutoPanMode {
    //上下文
    private Context context;
    //保存视频帧的缓存队列,用来被自动跟踪线程消费
    private BlockingQueue<TimedData> frameQueue = new LinkedBlockingQueue<>(5);
    /**
     * Pool of empty frame holders: offerFrame takes one, fills it and moves it to frameQueue, and
     * the consumer offers it back here; when the pool is empty, incoming frames are dropped.
     */
    private BlockingQueue<TimedData> freeFrameQueue = new LinkedBlockingQueue<>(5);
    //视频帧格式
    private int colorFormat;
    //自动跟踪线程
    private AutoPanThread panThread;
    //标记量，自动跟踪的线程是否正在运行
    private boolean autoPanRunning;
    /**
     * Set only by the OpenCV loader callback on SUCCESS; while it is false, the pan thread's loop
     * exits at once.
     */
    private boolean openCvReady;
    //输入图片的大小
    private int inputWidth = 1920;
    private int inputHeight = 1080;
    /**
     * Preview surface size, read in initTracking; it scales tracking coordinates into preview
     * space in moveToward.
     */
    private int previewWidth;
    private int previewHeight;
    //人脸跟踪时候，图片的拉伸大小
    private int trackWidth = 640;
    /**
     * Input and tracking sizes keep a 3:1 ratio on both axes (1920/640, 1080/360).
     */
    private int trackHeight = 360;

    /**
     * Shared by the pan thread's run loop and processFrame; frameData is cleared after each use so
     * that a timed-out poll does not process the same frame again.
     */
    private TimedData currentFrame;
    private byte[] frameData;

    //输入图片中间位置的坐标
    private int centerX = inputWidth/2;
    private int centerY = inputHeight/2;

    //实际跟踪时候，缓冲区的大小
    private byte[] i420Buffer = new byte[inputWidth * inputHeight * 3/2];
    /**
     * Output of convertFrame: an I420 frame scaled to 640x360, whose leading 640*360 bytes (the
     * luma plane) fill grayFrame.
     */
    private byte[] scaledBuffer = new byte[trackWidth * trackHeight * 3/2];

    //跟踪器实例
    private Tracker tracker;
    //跟踪器的初始化状态，在检测到人脸时，进行初始化
    private boolean trackerInitialized = false;
    //标记量，是否跟踪成功
    private boolean faceTracked;

    //灰度图，用来被进行跟踪
    private Mat grayFrame;
    //跟踪的人脸的坐标，格式为OpenCV的rect2D（即{x,y,width,height}）
    private Rect2d trackedRect;
    //追踪器是否丢失都可以在trackLost属性中查看
    private boolean trackLost = false;

    /**
     * Created in initTracking, released in stop and created again in start once stop has set
     * grayFrame to null.
     */
    private CascadeFaceDetector faceDetector;
    /**
     * Last detection result from the run loop; findNearestFaceRect reads it and relies on the
     * caller having checked that it is not empty.
     */
    private Rect[] faces;
    //缩放是否已调整到位，为true时不再根据人脸大小调整缩放
    private boolean canMove = false;
    //更新到点的侦听器
    private PanListener pointListener;

    /**
     * Both are set only by attachOverlay; overlayDrawer draws the tracked box in 640x360 tracking
     * coordinates.
     */
    private GraphicOverlay overlay;
   private TrackingGraphic overlayDrawer;

    /**
     * Target face width, previewWidth / 1920 * displayWidth; adjustZoom compares a quarter of it
     * with the detected width.
     */
    private int expectedFaceWidth;

    /**
     * Ratio of preview size to the 1920x1080 input; scaleX also sets expectedFaceWidth.
     */
    private float scaleX;
    private float scaleY;

    /**
     * Zoom limits from CameraFacade; adjustZoom clamps CameraScale.scaleFactor to them.
     */
    private float minZoom;
    private float maxZoom;

    /**
     * Video output size from RecorderActivity, passed to VideoCropper.computeCropStartPoint.
     */
    private int displayWidth;
    private int displayHeight;

    /**
     * Starts OpenCV loading at once; if the library is bundled, initTracking runs synchronously
     * inside this constructor, so the context must already be a RecorderActivity with its display
     * sizes known.
     */
    AutoPanMode(Context context) {
        this.context = context;
        initOpenCv();
    }

    //计算跟踪框中心点到画面正中间的距离
    private double distanceFromCenter(Point point) {
        int x = point.x;
        int y = point.y;
        // Euclidean distance from the input centre (960,540): a point at (1060,540) gives 100.
        int absX = Math.abs(x - centerX);
        int absY = Math.abs(y - centerY);
        return Math.sqrt(absX*absX + absY*absY);
    }

    /**
     * 计算尺寸相对于跟踪图像宽度的缩放比例（整数除法）
     * @param value 尺寸的值
     * @return X轴的缩放比例
     */
    private float normalizeX(int value) {
        // normalizeX(1920) is 3.0f, normalizeX(1280) is 2.0f, normalizeX(320) is 0.5f.
        return (float) value / trackWidth;
    }


    private float normalizeY(int value) {
        return (float) value / trackHeight;
    }

    //求出跟踪框的中心点坐标
    private Point centerOf(Rect rect) {
        // Shifting by one halves the size with rounding down: x=100, width=51 gives 125.
        int x = (rect.x + (rect.width >> 1));
        int y = (rect.y + (rect.height >> 1));
        return new Point(x,y);
    }

    /**
     * 查找所有人脸到画面中间距离最小的人脸
     * @param faces 计算前的人脸集合
     * @return 最接近画面中间的人脸，并用{@link Rect2d}的形式进行描述
     */
    private Rect2d findNearestFace(Rect[] faces) {
        // Null or empty input yields null, which moveToward treats as nothing to do.
        if (faces == null || faces.length == 0)
            return null;
        int index = 0;
        // Starts above any real distance, so the first face always becomes the candidate; the
        // strict comparison keeps the earlier face on ties.
        double lastDis = Integer.MAX_VALUE;
        for (int i = 0; i < faces.length; i++) {
            Rect face = faces[i];
            Point center = centerOf(face);
            double dis = distanceFromCenter(center);
            if (lastDis > dis) {
                index = i;
                lastDis = dis;
            }
        }
        Rect2d rect = new Rect2d();
        // Face coordinates are taken in 1920x1080 input pixels and divided by 3 into tracking
        // pixels: x=960 becomes 320.
        rect.x = faces[index].x / normalizeX(inputWidth);
        rect.y = faces[index].y / normalizeY(inputHeight);
        rect.width = faces[index].width / normalizeX(inputWidth);
        rect.height = faces[index].height / normalizeY(inputHeight);
        return rect;
    }

    private Rect toRect(Rect2d rect2d) {
        Rect rect = new Rect();
        // The casts truncate toward zero, so 10.9 becomes 10.
        rect.x = (int) rect2d.x;
        rect.y = (int) rect2d.y;
        rect.width = (int) rect2d.width;
        rect.height = (int) rect2d.height;
        return rect;
    }

    //上一次输出的跟踪框中心点坐标，用来进行平滑过渡计算。
    private Point lastPoint = null;

    private void moveToward(Rect2d rect2d) {
        if (rect2d == null)
            return;
        // The centre is in tracking pixels; multiplying by previewWidth/640 maps it into preview
        // pixels before the crop point is computed.
        Point point = centerOf(toRect(rect2d));
        point = VideoCropper.computeCropStartPoint(
                (int) (point.x * normalizeX(previewWidth)),
                (int) (point.y * normalizeY(previewHeight)),
                displayWidth,
                displayHeight,
                inputWidth,
                inputHeight,
                previewWidth,
                previewHeight);
        //分20次进行移动，每次移动距离的1/step
        int step = 20;
        int nextX;
        int nextY;
        // The first point is reported unsmoothed and becomes the base for later steps.
        if (lastPoint == null) {
            lastPoint = new Point(point.x, point.y);
            if (pointListener != null) {
                // Clearing canMove on every reported move lets pollTrackResult resume zoom checks
                // once the box settles.
                canMove = false;
                pointListener.onPointUpdate(point);
            }
            return;
        }
        // Moves of 20 pixels or less on both axes count as settled; that frame then goes to zoom
        // adjustment instead of panning.
        if (Math.abs(point.x - lastPoint.x) > 20 || Math.abs(point.y - lastPoint.y) > 20) {
            //为了防止角点的跳动，需要引入一些平滑的计算。
            float xDis = (float) ((point.x - lastPoint.x) / (double) step);
            float yDis = (float) ((point.y - lastPoint.y) / (double) step);
            nextX = (int) (lastPoint.x + xDis);
            nextY = (int) (lastPoint.y + yDis);
            if (pointListener != null) {
                canMove = false;
                point.x = nextX;
                point.y = nextY;
                pointListener.onPointUpdate(point);
            }
            //下一次的起点为上一次的终点。这样才具有连续性
            lastPoint.x = point.x;
            lastPoint.y = point.y;
        } else
            pollTrackResult();
    }

    /**
     * 转换图像为I420 cpu buffer，并按照全局变量指定的跟踪图像尺寸做了拉伸
     *
     * @param frameData
     */
    private void convertFrame(byte[] frameData) {
        // Every branch ends with a 640x360 I420 image in scaledBuffer; NV21, YV12 and NV16 are
        // first converted at full size into i420Buffer, and any other format is scaled as if it
        // were already I420.
        switch (colorFormat) {
            case ImageFormat.NV21:
                TVUEngine.getInstance().ConvertNV21ToI420(frameData, i420Buffer, inputWidth, inputHeight);
                TVUEngine.getInstance().ScaleI420(i420Buffer, scaledBuffer, inputWidth, inputHeight, trackWidth, trackHeight, FilterMode.Filter0.getFilterMode());
                break;
            case ImageFormat.YV12:
                TVUEngine.getInstance().ConvertYV12ToI420(frameData, i420Buffer, frameData.length, inputWidth, inputHeight);
                TVUEngine.getInstance().ScaleI420(i420Buffer, scaledBuffer, inputWidth, inputHeight, trackWidth, trackHeight, FilterMode.Filter0.getFilterMode());
                break;
            case ImageFormat.NV16:
                TVUEngine.getInstance().ConvertToI420(frameData, i420Buffer, 0, 0, inputWidth, inputHeight, inputWidth, inputHeight, RotationMode.Rotate0.getRotation(), ImageFormat.NV16);
                TVUEngine.getInstance().ScaleI420(i420Buffer, scaledBuffer, inputWidth, inputHeight, trackWidth, trackHeight, FilterMode.Filter0.getFilterMode());
                break;
            default:
                TVUEngine.getInstance().ScaleI420(frameData, scaledBuffer, inputWidth, inputHeight, trackWidth, trackHeight, FilterMode.Filter0.getFilterMode());
        }
    }

    /**
     * 从帧队列中取出一帧检测人脸，根据最接近画面中间的人脸大小调整缩放，
     * 然后把帧缓冲归还到空闲队列。
     */
    private void pollTrackResult() {
        // canMove is true once zoom has reached its target or a limit, so no further frames are
        // used for zoom until moveToward clears it.
        if (canMove)
            return;
        try {
            // Takes a second frame from the same queue that the pan thread is draining, waiting at
            // most 20 ms.
            TimedData data = frameQueue.poll(20, TimeUnit.MILLISECONDS);
            if (data == null)
                return;
            Rect[] faces = faceDetector.detectFaces(data.data);
            Rect2d face = findNearestFace(faces);
            if (face != null) {
                // The nearest face's width is multiplied back by 3 into input pixels before it is
                // compared with the target.
                adjustZoom((int) (face.width * normalizeX(inputWidth)));
            }
            // The holder is emptied and returned to the pool so offerFrame can reuse it.
            data.data = null;
            freeFrameQueue.offer(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据跟踪脸的大小对比预期的人脸大小，调整摄像头的ZOOM缩放率。
     * @param faceWidth
     */
    private final float deviation = 0.25f;
    private void adjustZoom(int faceWidth) {
        // With previewWidth 1920 and displayWidth 1280, expectedFaceWidth is 1280 and the target
        // is 320; a face 400 wide differs by 80, so zoom steps down by 0.01.
        int expectedSize = (int) (expectedFaceWidth*deviation);
        if(Math.abs(faceWidth - expectedSize) > 20) {
            canMove = false;
            //进行缩放
            if((faceWidth - expectedSize) > 0) {
                CameraScale.scaleFactor = Math.max((CameraScale.scaleFactor-0.01f), minZoom);
            }
            else {
                CameraScale.scaleFactor =Math.min((CameraScale.scaleFactor+0.01f), maxZoom);
            }
            // Reaching either limit stops further adjustment, because zoom cannot move past it.
            if(CameraScale.scaleFactor == minZoom || CameraScale.scaleFactor == maxZoom) {
                canMove = true;
            }
            CameraFacade.getInstance().postZoomMessage(CameraScale.scaleFactor);
        }
        else {
            canMove = true;
        }
    }
    /**
     * 处理OpenCV相关的操作，包括人脸跟踪、移动轨迹计算。
     * 如果跟踪不到人脸超过5秒钟，算作丢失人脸，重置追踪器。
     *
     * @param frameData 图像数据，来自于摄像头
     */
    //变量用来进行跟踪是否丢失的检测
    private int lastDetectedSecond = 0;
    private int nowSecond = 0;

    private void processFrame(byte[] frameData) {
        convertFrame(frameData);
        // grayFrame holds one byte per pixel, so only the leading luma plane of the I420 buffer is
        // used.
        grayFrame.put(0, 0, scaledBuffer);
        if (!trackerInitialized) {
            //在跟踪器正式跟踪之前，需要init才行
            trackerInitialized = tracker.init(grayFrame, trackedRect);
        }
        // update overwrites trackedRect in place with the new box position.
        faceTracked = tracker.update(grayFrame, trackedRect);
		overlayDrawer.setTracking(faceTracked);
        if (!faceTracked) {
            //如果跟踪不到了，表示人脸丢了。
            nowSecond = (int) System.currentTimeMillis() / 1000;
            // The first failure after a reset starts the five-second window from now.
            if (lastDetectedSecond == 0)
                lastDetectedSecond = nowSecond;
            //如果人脸丢失超过5秒钟，则认为完全丢失,进行追踪器重置
            if (nowSecond - lastDetectedSecond > 5) {
                //5秒超时，重置追踪器
                resetTracking();
            }
        } else {
            trackLost = false;
            lastDetectedSecond = (int) System.currentTimeMillis() / 1000;
            overlayDrawer.updateBox(trackedRect);
            moveToward(trackedRect);
        }
        overlayDrawer.postInvalidate();
    }

    private void fillFramePool() {
        // Fills only an empty pool, with five holders to match both queues' capacity of five.
        if (freeFrameQueue.isEmpty()) {
            for (int i = 0; i < 5; i++) {
                TimedData data = new TimedData();
                freeFrameQueue.offer(data);
            }
        }
    }

    /**
     * OpenCV 初始化回调的侦听器
     */
    private LoaderCallbackInterface loaderCallback = new LoaderCallbackInterface() {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    // Tracking parts are built before openCvReady is set, so the pan thread never
                    // starts its loop with a null detector or Mat.
                    initTracking();
                    openCvReady = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPackageInstall(int operation, InstallCallbackInterface callback) {

        }
    };

    /**
     * 初始化OpenCV
     *
     */

    private void initOpenCv() {
        // initDebug loads a library bundled with the app; otherwise initAsync asks the OpenCV
        // Manager and reports back through loaderCallback later.
        if (!OpenCVLoader.initDebug()) {
            Logger.debug("AutoPanModeManage", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.4.0", context, loaderCallback);
        } else {
            Logger.debug("AutoPanModeManage", "OpenCV library found inside package. Using it!");
            loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

    }

    /**
     * Same selection as findNearestFace, but it reads the faces field and has no empty check; run
     * calls it only after faces.length != 0.
     */
    private Rect2d findNearestFaceRect() {
        int index = 0;
        double lastDis = Integer.MAX_VALUE;
        for (int i = 0; i < faces.length; i++) {
            Rect face = faces[i];
            Point center = centerOf(face);
            double dis = distanceFromCenter(center);
            if (lastDis > dis) {
                index = i;
                lastDis = dis;
            }
        }
        Rect2d rect = new Rect2d();
        rect.x = faces[index].x / normalizeX(inputWidth);
        rect.y = faces[index].y / normalizeY(inputHeight);
        rect.width = faces[index].width / normalizeX(inputWidth);
        rect.height = faces[index].height / normalizeY(inputHeight);
        return rect;
    }

    private int getColorFormat() {
        int format = CameraFacade.getInstance().getPreviewFormat();
        return format;
    }

    /**
     * 初始化人脸追踪需要的组件，主要是人脸追踪器和人脸检测器。
     */
    private void initTracking() {
        // Needs the context to be a RecorderActivity; the casts below throw otherwise.
        fillFramePool();
        tracker = TrackerKCF.create();
        grayFrame = new Mat(trackHeight, trackWidth, CvType.CV_8UC1);
        faceDetector = new CascadeFaceDetector(context);
        previewWidth =
				                    ((RecorderActivity) context).displayController.surfaceWidth;
        previewHeight =
				                    ((RecorderActivity) context).displayController.surfaceHeight;
        displayWidth = ((RecorderActivity) context).getVideoWidth();
        displayHeight = ((RecorderActivity) context).getVideoHeight();

        scaleX = (float) previewWidth / inputWidth;
        scaleY = (float) previewHeight / inputHeight;
        expectedFaceWidth = (int) (scaleX*displayWidth);

        maxZoom = CameraFacade.getInstance().getMaxZoom();
        minZoom = CameraFacade.getInstance().getMinZoom();
    }

    /**
     * 人脸选择的回调接口，最终会通过位置的通知通知到视频画面中心点的变换做出侦听。
     */
    public interface PanListener {
        void onPointUpdate(Point point);
    }

    /**
     * 启动自动跟踪
     */
    public void start() {
        // stop releases grayFrame and the detector and sets grayFrame to null, so a later start
        // rebuilds both; the tracker itself carries over.
        if (openCvReady && grayFrame == null) {
            grayFrame = new Mat(trackHeight, trackWidth, CvType.CV_8UC1);
            faceDetector = new CascadeFaceDetector(context);
        }
        autoPanRunning = true;
        // The preview format is read at each start, so convertFrame follows whatever format the
        // camera uses at that time.
        colorFormat = getColorFormat();
        Logger.error(TAG, "startAutoPan: mCurColorFormat = " + colorFormat);
        panThread = new AutoPanThread("Auto-Pan-Thread");
        panThread.start();

    }

    /**
     * 关闭自动跟踪
     */
    public void stop() {
        // Clearing the flag ends both loops in run within about one 20 ms poll plus any frame in
        // progress.
        autoPanRunning = false;
        if (panThread != null) {
            try {
                // The thread is joined before grayFrame and the detector are released, so it
                // cannot still be using them.
                panThread.join();
                panThread = null;
                Logger.error(TAG, "stopAutoPan: thread stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (grayFrame != null) {
            grayFrame.release();
            grayFrame = null;
        }
        if (faceDetector != null)
            faceDetector.release();
        if (overlay != null)
            overlay.clearGraphics();
    }

    private static final String TAG = "AutoPanModeManage";
    private class AutoPanThread extends Thread {

        AutoPanThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
            Logger.error(TAG, "run: AutoPanThread Start run");
            // Alternates between detection and tracking: frames are scanned until a face is found,
            // then the inner loop tracks until resetTracking sets trackLost or auto-pan stops.
            while (autoPanRunning && openCvReady) {
                try {
                    currentFrame = frameQueue.poll(20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (currentFrame == null) {
                    continue;
                }
                frameData = currentFrame.data;
                faces = faceDetector.detectFaces(frameData);
                if (faces.length != 0) {
                    Logger.error(TAG, "run: find face,face count is = " + faces.length);
                    trackLost = false;
                    // trackedRect is set before processFrame so that tracker.init gets the nearest
                    // face on the first tracked frame.
                    trackedRect = findNearestFaceRect();
                    while (!trackLost && autoPanRunning) {
                        if (frameData != null) {
                            processFrame(frameData);
                            frameData = null;
                            freeFrameQueue.offer(currentFrame);
                        }
                        try {
                            currentFrame = frameQueue.poll(20, TimeUnit.MILLISECONDS);
                            if (currentFrame != null) {
                                frameData = currentFrame.data;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A null frame from the last poll has nothing to return to the pool; otherwise
                    // the unprocessed frame left by the inner loop, or one with no faces, is
                    // recycled below.
                    if (currentFrame == null) {
                        continue;
                    }
                }
                frameData = null;
                freeFrameQueue.offer(currentFrame);
            }
        }
    }


    /**
     * 重置跟踪器的状态，包括标志位、重初始化跟踪器、刷新画面（清除跟踪框）
     */
    private void resetTracking() {
        // Clearing trackerInitialized makes the next processFrame initialise the fresh KCF
        // tracker, after the run loop has picked a new rect by detection.
        trackerInitialized = false;
        trackLost = true;
        // Clears the five-second window for the next loss.
        lastDetectedSecond = nowSecond;
        tracker = null;
        tracker = TrackerKCF.create();
        overlayDrawer.setShowTip(true);
        overlayDrawer.postInvalidate();
    }

	public void attachOverlay(View view) {
        overlay = (GraphicOverlay) view;
        overlay.setMode(0);
        // Sets the overlay's image size to the 640x360 tracking size, so boxes drawn from
        // trackedRect use the tracker's coordinates.
        overlay.setImageSize(trackWidth, trackHeight, 0);
        overlayDrawer = new TrackingGraphic(overlay);
        overlay.addGraphic(overlayDrawer);
        overlayDrawer.setTracking(false);
        overlayDrawer.setShowTip(true);
        overlayDrawer.postInvalidate();
    }

    /**
     * 设置跟踪点监听
     *
     * @param panListener 监听实例
     */
    public void setPointListener(PanListener panListener) {
        pointListener = panListener;
    }

    /**
     * 队列帧，自动跟踪线程进行消费。在外面调用
     *
     * @param data
     */
    public void offerFrame(byte[] data) {
        if (!autoPanRunning)
            return;
        // Frames arriving while stopped or while no holder is free are dropped; the array itself
        // is queued, not copied.
        TimedData timedData = freeFrameQueue.poll();
        if (timedData != null) {
            timedData.data = data;
            timedData.timestamp = System.currentTimeMillis();
            frameQueue.offer(timedData);
        }
    }
}
