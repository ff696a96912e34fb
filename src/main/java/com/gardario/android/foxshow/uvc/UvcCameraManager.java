/*
 * Drives one USB video camera and turns its NV21 frames into I420 buffers for a single
 * FrameListener. init registers a USBMonitor whose connectListener asks for permission on attach,
 * opens the camera on connect, and on disconnect stops, destroys and detaches everything. Callers
 * then set the preview size, which sizes a pool of five reusable RawFrame buffers, and start the
 * preview so that frameCallback runs. Each callback borrows a pooled buffer under lock and
 * converts the frame. It can then crop a detected black border and scale the image back to full
 * size before handing it to the listener and returning the buffer to the pool.
 */
package com.gardario.android.foxshow.uvc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.recorder.FilterMode;
import com.gardario.android.foxshow.recorder.VideoCropper;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;
import com.gardario.android.tvutalkshow.R;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UvcCameraManager {

    private static UvcCameraManager instance = new UvcCameraManager();

    private USBMonitor usbMonitor;
    private UVCCamera camera;
    private boolean connected = false;
    private int previewWidth;
    private int previewHeight;
    private final Object lock = new Object();

    private RawFrame currentFrame;
    /**
     * The pool is empty until the first setPreviewSize with a new size. Until then every callback
     * times out and logs capture too slow.
     */
    private BlockingQueue<RawFrame> freeFrames = new LinkedBlockingQueue<>(5);

    private FrameListener frameListener;
    private boolean deviceAttached;
    private Context context;

    private long lastFpsTime = 0;
    private long frameCount = 0;

    private long lastTimestamp = 0;
    private long frameInterval = 0;

    private VideoCropper yuvCroper;
    private int cropOffsetX;
    private int cropOffsetY;

    private int croppedWidth;
    private int croppedHeight;
    private byte[] croppedBuffer;

    private String previewMode;

    private long connectStatus;

    /**
     * Timestamps are System.nanoTime values, so frameInterval is in nanoseconds. frameCount holds
     * the frames since the last log line, and because lastFpsTime starts at 0 the very first frame
     * logs at once.
     */
    private void updateFps(long timestamp) {
        long now = System.currentTimeMillis();
        if (lastTimestamp != timestamp) {
            frameInterval = timestamp - lastTimestamp;
            lastTimestamp = timestamp;
            if (now - lastFpsTime >= 1000) {
                lastFpsTime = now;
                Logger.debug("TVUUVCCameraManager", "mode:" + previewMode + ",fps:" + frameCount + ",reso:" + previewWidth + "x" + previewHeight + ", diff = " + frameInterval);
                frameCount = 0;
            } else {
                frameCount++;
            }
        }
    }

    private void requestPermission(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return;
        }

        if (usbMonitor != null) {
            usbMonitor.requestPermission(usbDevice);
        }
    }
    private final IFrameCallback frameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame, int width, int height) {
            // The lock guards the shared currentFrame field across the borrow, fill and return of
            // one buffer.
            synchronized (lock) {
                try {
                    // Waits at most 10 ms for a free buffer; on timeout currentFrame is null and
                    // this frame is skipped.
                    currentFrame = freeFrames.poll(10, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (currentFrame != null) {
                    // forceUvcFrames overrides pauseUvcFrames. With no listener set, the buffer
                    // goes straight back to the pool unused.
                    if ((!TvuUtils.pauseUvcFrames || TvuUtils.forceUvcFrames) && frameListener != null) {
                        frame.clear();
                        // clear() resets position to 0 and limit to capacity, so the whole NV21
                        // frame (pixel format 5) is copied into convertBuff and turned into the
                        // I420 the crop, scale and listener read in inputBuff.
                        frame.get(currentFrame.convertBuff, 0, frame.remaining());
                        TVUEngine.getInstance().ConvertNV21ToI420(currentFrame.convertBuff, currentFrame.inputBuff, width, height);
                        currentFrame.timestamp = System.nanoTime();
                        updateFps(currentFrame.timestamp);
                        // Border detection runs only for 640x480 frames, and checkCrop itself acts
                        // at most once a second.
                        if ( TvuUtils.detectBlackBorder && width == 640 && height == 480) {
                            checkCrop(currentFrame.inputBuff, previewWidth, previewHeight);
                            // initYuvCroper allocates croppedBuffer before building the cropper,
                            // so both are set once it succeeds. The cropped image is scaled back
                            // into inputBuff at full width and height, so the listener always
                            // receives a frame of the preview size.
                            if (yuvCroper != null && croppedBuffer != null) {
                                croppedBuffer = yuvCroper.crop(currentFrame.inputBuff);
                                scaleI420(croppedBuffer, currentFrame.inputBuff, croppedWidth, croppedHeight, width, height, FilterMode.Filter3.getFilterMode());
                            }
                        }
                        // The nanosecond timestamp is divided by 1000, so the listener receives
                        // microseconds.
                        frameListener.onUvcFrame(currentFrame.inputBuff, currentFrame.timestamp / 1000, previewWidth, previewHeight);
                    }
                    // The buffer goes back to the pool as soon as onUvcFrame returns, so the
                    // listener must copy the data before returning. Once initFrameQueue has
                    // refilled the pool to its capacity of 5, this offer fails, so a buffer handed
                    // out before a resize is dropped.
                    freeFrames.offer(currentFrame);
                } else {
                    Logger.debug("TVUUVCCameraManager", "capture too slow");
                }
            }

        }
    };
    private long lastSpecialCheckTime = 0;

    private void checkCrop(byte[] buffer, int width, int height) {
        long now = System.currentTimeMillis();
        int strideV = width / 2;
        int strideU = strideV / 2;
        // 每隔1秒钟检查一次。
        if (now - lastSpecialCheckTime < 1000) {
            return;
        }
        lastSpecialCheckTime = now;
        // The flag is cleared on every check and set again only when a new cropper is built. While
        // an existing cropper is kept, it therefore reads false.
        TvuUtils.blackBorderCropping = false;
        boolean needCrop = TVUEngine.getInstance().checkSpecialScreen(buffer, width, height, 0, 2, 128);
        Logger.debug("TVUUVCCameraManager", " needCrop = " + needCrop);
        if (!needCrop) // 不需要黑边，如果croper不为空也要销毁
        {
            // Dropping the cropper makes onFrame skip the crop and scale from the next frame on.
            if (yuvCroper != null) {
                yuvCroper = null;
                Logger.debug("TVUUVCCameraManager", "stop crop if no black block");
            }
        } else {
            if (yuvCroper != null) {
                Logger.debug("TVUUVCCameraManager", "the croper has been set");
            } else {
                // Example with a 640x480 preview: strideV 320, strideU 160, u_repeat_amount 80,
                // factor 640/80/2 = 4. The crop is then 640-160 = 480 wide and 480-120 = 360 high.
                int u_repeat_amount = strideU / 2;
                int factor = previewWidth / u_repeat_amount / 2; // 黑边比例= 1/factor。注意，只在u维度重复很多次的情况下可以这样计算
                croppedWidth = previewWidth - previewWidth / factor;
                croppedHeight = previewHeight - previewHeight / factor;
                initYuvCroper();
                TvuUtils.blackBorderCropping = true;
                Logger.debug("TVUUVCCameraManager", "u component repeat several times. repeat_amount " + u_repeat_amount + ". need to set YuvCroper. factor = " + factor);
            }
        }

    }
    private void scaleI420(byte[] buffer, byte[] input, int croppedWidth, int croppedHeight, int outputWidth, int outputHeight, int mode) {
        TVUEngine.getInstance().ScaleI420(buffer, input, croppedWidth, croppedHeight, outputWidth, outputHeight, mode);

    }

    public static UvcCameraManager getInstance() {
        return instance;
    }

    private UsbDevice findDevice() {
        List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);
        // Only the first filter from the device_filter resource and the first matching device are
        // used. The result is null when no such device is attached, and requestPermission ignores
        // null.
        List<UsbDevice> devList = usbMonitor.getDeviceList(filter.get(0));
        return devList.size() == 0 ? null : devList.get(0);
    }

    private void initFrameQueue() {
        final int count = 5;
        // Clearing first drops the buffers sized for the old resolution.
        freeFrames.clear();
        for (int i = 0; i < count; i++) {
            RawFrame data = new RawFrame();
            // I420 needs 1.5 bytes per pixel, so 640x480 gives 460800 bytes. convertBuff is the
            // same size, so a camera frame larger than the preview size would not fit the copy in
            // onFrame.
            data.inputBuff = new byte[previewWidth * previewHeight * 3 / 2];
            data.convertBuff = new byte[data.inputBuff.length];
            freeFrames.offer(data);
        }
        Logger.debug("TVUUVCCameraManager", "Free queue size:" + freeFrames.size());
    }
    private void initYuvCroper() {
        try {
            Logger.debug("TVUUVCCameraManager", "init YuvCroper in init: " + croppedWidth + " x " + croppedHeight);
            croppedBuffer = new byte[croppedWidth * croppedHeight * 3 / 2];
            yuvCroper = new VideoCropper(VideoCropper.FORMAT_I420, previewWidth, previewHeight, 0, 0, croppedWidth, croppedHeight);
            // The cropper is built at the origin, then moved to the point computeCropStartPoint
            // derives from the offsets passed to init.
            Point point = VideoCropper.computeCropStartPoint(cropOffsetX / 2, cropOffsetY / 2, croppedWidth, croppedHeight, previewWidth, previewHeight, cropOffsetX, cropOffsetY);
            yuvCroper.setCropX(point.x);
            yuvCroper.setCropY(point.y);
        } catch (Exception e) {
            Logger.error("TVUUVCCameraManager", "init YuvCroper in init: " + e.getMessage());
        }
    }


    public void init(Context context, int cropOffsetX, int cropOffsetY) {
        this.context = context;
        // registerUsbListener builds the USBMonitor from this.context, so the context must be
        // stored first. The crop offsets are read only later, by initYuvCroper.
        registerUsbListener();
        this.cropOffsetX = cropOffsetX;
        this.cropOffsetY = cropOffsetY;
    }

    /**
     * open a specified camera
     */
    public void openCamera(USBMonitor.UsbControlBlock usbCtrlBlock) {
        // A call while a camera is already open is ignored, so closeCamera or releaseCamera must
        // run before another device can be opened.
        if (camera == null) {
            camera = new UVCCamera();
            camera.open(usbCtrlBlock);
            setAutoFocus(true);
            sendConnectBroadcast();
            Logger.debug("TVUUVCCameraManager", "open UVCCamera");
        }
    }

    private void sendConnectBroadcast() {
        Intent intent = new Intent("KEY_UVCCAMERA_CONNECT_CHANGE");
        context.sendBroadcast(intent);
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setAutoFocus(boolean focus) {
        if (camera != null) {
            camera.setAutoFocus(focus);
        }
    }

    public boolean isConnected() {
        return connected;
    }


    public void setPreviewSize(int width, int height) {
        // The pool is rebuilt only when the size changes. The stored size is updated even when no
        // camera is open or the size turns out to be unsupported.
        if(previewWidth != width || previewHeight != height){
            previewWidth = width;
            previewHeight = height;
            initFrameQueue();
            Logger.debug("TVUUVCCameraManager", "setCameraPreviewSize: " + previewWidth + " * " + previewHeight);
        }

        if (camera != null) {
            String resolutions = String.valueOf(width) + "x" + String.valueOf(height);
            String supportedSizes = getSupportedSizes();
            // A substring match against the camera's size string. A size that is not listed leaves
            // the camera's preview format untouched.
            if (supportedSizes.contains(resolutions)) {
                try {
                    previewMode = "mjpeg mode";
                    // Format 1 is tried first as the MJPEG mode and format 0 is the YUV fallback,
                    // matching the previewMode labels. If both reject the size, the camera is
                    // destroyed.
                    camera.setPreviewSize(width, height, 1);
                } catch (IllegalArgumentException e1) {
                    previewMode = "yuv mode";
                    try {
                        camera.setPreviewSize(width, height, 0);
                    } catch (IllegalArgumentException e2) {
                        Logger.error("TVUUVCCameraManager", "setPreviewSize exception");
                        camera.destroy();
                    }
                }
            }
        }
    }


    public void closeCamera() {
        if (camera != null) {
            camera.destroy();
            camera = null;
            Logger.debug("TVUUVCCameraManager", "destroy UVCCamera");
        }
    }

    public String getSupportedSizes() {
        if (camera != null) {
            return camera.getSupportedSizeStr();
        }
        return null;
    }

    public FrameListener getFrameListener() {
        return frameListener;
    }

    private USBMonitor.OnDeviceConnectListener connectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            Logger.debug("TVUUVCCameraManager", "usb onAttach");
            deviceAttached = true;
            // Permission is asked for the device findDevice returns, not necessarily the one
            // passed in. Once it is granted, the monitor calls onConnect.
            requestPermission(findDevice());
        }

        @Override
        public void onDettach(UsbDevice device) {
            deviceAttached = false;
            Logger.debug("TVUUVCCameraManager", "usb onDettach");
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // The connected flag means a repeated connect callback opens nothing more.
            if (connected) {
                return;
            }
            Logger.debug("TVUUVCCameraManager", "usb onConnect");
            connected = true;
            openCamera(ctrlBlock);
            connectStatus = 2;

        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            if (!connected) {
                return;
            }
            Logger.debug("TVUUVCCameraManager", "usb onDisconnect");
            connected = false;
            sendConnectBroadcast();
            connectStatus = 100;
            // stopPreview runs while the camera is still set. releaseCamera then destroys it and
            // zeroes the preview size, so the closeCamera after it finds nothing to do. Clearing
            // the listener stops frame delivery until a new one is set.
            stopPreview();
            releaseCamera();
            closeCamera();
            setFrameListener(null);
        }

        @Override
        public void onCancel(UsbDevice device) {
            Logger.info("TVUUVCCameraManager", "when canceled or could not get permission from user");
            Logger.debug("TVUUVCCameraManager", "usb premission oncancel");
        }
    };

    public void registerUsbListener() {
        // Creates the monitor once and registers it only if it is not yet registered, so repeated
        // calls do nothing more.
        if (usbMonitor == null) {
            usbMonitor = new USBMonitor(context, connectListener);

        }
        if (!usbMonitor.isRegistered()) {
            Logger.debug("TVUUVCCameraManager", "registerUsbDeviceListener");
            usbMonitor.register();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.destroy();
            camera = null;
        }
        // Zeroing the size makes the next setPreviewSize with any real size rebuild the frame
        // pool.
        previewWidth = 0;
        previewHeight = 0;
    }

    public void startPreview() {
        if (camera == null) {
            Logger.error("TVUUVCCameraManager", "startPreview: camera is null!");
            return;
        }
        try {
            camera.startPreview();
            // The frame callback is attached only after the preview has started, and any exception
            // from either step is only logged.
            camera.setFrameCallback(frameCallback, 5);
        } catch (Exception e) {
            Logger.error("TVUUVCCameraManager", "The device has been disconnected manually before startPreview work is done");
            e.printStackTrace();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            // stop preview
            camera.stopPreview();
            Logger.debug("TVUUVCCameraManager", "stopPreview: ");
        }
        // Dropping the cropper means border detection starts over when the preview runs again.
        if (yuvCroper != null) {
            yuvCroper = null;
        }
    }

    public void unregisterUsbListener() {
        if (usbMonitor != null) {
            Logger.debug("TVUUVCCameraManager", "unregisterUsbDeviceListener");
            if (usbMonitor.isRegistered()) {
                usbMonitor.unregister();
            }
            // The monitor is destroyed and nulled, so a later registerUsbListener builds a fresh
            // one.
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    public interface FrameListener {
        /**
         * data is a pooled buffer that is reused after the call returns. ts is in microseconds,
         * and the size is the preview size even after a crop.
         */
        void onUvcFrame(byte[] data, long ts, int cameraWidth, int cameraHeight);
    }
}
