/*
 * Runs QR code detection on camera preview frames in a background worker thread and feeds the
 * results to a tracker-per-barcode pipeline that draws on a GraphicOverlay. onFrame drops each
 * incoming frame into a single pending slot guarded by frameLock. The worker waits on that lock,
 * wraps the frame with the preview size and format from CameraFacade, clears the slot, and passes
 * the frame to the detector under detectLock. attachView (with a GraphicOverlay) or setupDetector
 * must run before start, because start uses the overlay. release stops the worker and then frees
 * the detector.
 */
package com.gardario.android.foxshow.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.util.Logger;

import java.nio.ByteBuffer;

/**
 * Barcoode detect is unique in that only one area can be detected once.
 */
public class BarcodeFrameProcessor extends FrameProcessor implements ItemTracker.TrackingCallback{
    /**
     * Identifies the current worker. A worker keeps running only while this field still points at
     * it, so a restart leaves any older thread to exit on its next pass.
     */
    private volatile ReceiveFrameThread receiveThread;
    /**
     * Serialises detector use between the worker threads and release.
     */
    private final Object detectLock = new Object();
    /**
     * Monitor for the pending-frame slot and for the worker's wait/notify.
     */
    private final byte[] frameLock = new byte[0];
    /**
     * A single-slot handoff from onFrame to the worker. It is non-null only while a frame waits to
     * be taken.
     */
    private byte[] pendingFrame;
    private volatile BarcodeDetector detector;
    private GraphicOverlay overlay;

    /**
     * The context argument is not used. The detector is built from the application context in
     * setupDetector.
     */
    BarcodeFrameProcessor(Context context) {}

    private boolean isSupportedFormat(int format) {
        return format == ImageFormat.NV16 || format == ImageFormat.YV12 || format == ImageFormat.NV21;
    }

    // Public interfaces.

    private volatile boolean running = true;

    @Override
    public void onItemUpdated(Object item) {}

    @Override
    public void onTrackingDone() {}

    @Override
    public void onItemAdded(int id, Object item) {}

    private Size getPreviewSize(){
        // Example: a 1920x1080 preview gives Size(1080, 1920) when TvuUtils.isLandscape is true,
        // and Size(1920, 1080) otherwise.
        int previewWidth = CameraFacade.getInstance().getPreviewSize().getWidth();
        int previewHeight = CameraFacade.getInstance().getPreviewSize().getHeight();
        int min = Math.min(previewWidth, previewHeight);
        int max = Math.max(previewWidth, previewHeight);
        if(TvuUtils.isLandscape){
            return new Size(min, max);
        } else {
            return new Size(max, min);
        }
    }

    @Override
    public void onFrame(byte[] frame) {
        synchronized (frameLock){
            // While a frame is still pending, new frames are dropped. Example: if frames A and B
            // arrive before the worker takes A, B is discarded.
            if(pendingFrame == null){
                // Keep the pending frame until the worker thread has consumed it.
                pendingFrame = frame;
                // Wakes a worker that is blocked waiting for a frame.
                frameLock.notifyAll();
            }
        }
    }

    /**
     * The worker notices running is false at the top of its next loop pass; a waiting worker is woken.
     */
    private void stopProcessing(){
        running = false;
        if(receiveThread != null){
            // Clearing the reference lets the next startProcessing create a fresh thread. The old
            // thread also exits because it no longer matches this field.
            receiveThread = null;
        }
        synchronized (frameLock){
            frameLock.notifyAll();
        }
    }

    private void startProcessing(){
        // The overlay must already be set; it is dereferenced here before any thread starts.
        overlay.setImageSize(getPreviewSize().getWidth(), getPreviewSize().getHeight(), 0);
        if(receiveThread == null){
            receiveThread = new ReceiveFrameThread("ProcessReceiveFrameThread");
            // running is set before start so that the new thread does not exit on its first check.
            running = true;
            receiveThread.start();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        // no ops
    }

    @Override
    public void attachView(View view){
        super.attachView(view);
        if(view instanceof GraphicOverlay){
            overlay = (GraphicOverlay) view;
            setupDetector(overlay);
        }
    }

    public void setupDetector(GraphicOverlay overlay){
        this.overlay = overlay;
        // Only QR codes are detected. The MultiProcessor asks the factory for a new tracker for
        // each barcode the detector finds.
        this.detector = new BarcodeDetector.Builder(TVUApplication.getAppContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        BarcodeTrackerFactory factory = new BarcodeTrackerFactory(this, overlay);
        this.detector.setProcessor(
                new MultiProcessor.Builder<>(factory).build());

        if (!this.detector.isOperational()) {
            // The detector's dependencies may still be downloading.
            Logger.warn("BarcodeDetectApi", "Detector dependencies are not yet available.");
        }
    }

    // Life-cycle //

    @Override
    public void start() {
        startProcessing();
    }

    @Override
    public void stop() {
        stopProcessing();
    }

    @Override
    public void release() {
        stopProcessing();
        synchronized (detectLock) {
            // Holding detectLock means a worker is never inside receiveFrame while the detector is
            // released. Afterwards, the worker's null check under the same lock skips detection.
            this.detector.release();
            this.detector = null;
        }
    }

    private class ReceiveFrameThread extends Thread{
        ReceiveFrameThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
            byte[] received;
            // Declared outside the loop, so it keeps the last built Frame across passes.
            Frame frame = null;
            while(true) {
                synchronized (frameLock){
                    // Checked under frameLock at the top of each pass, so stopProcessing's notify
                    // leads straight to an exit.
                    if(!running || receiveThread != this){
                        break;
                    }
                    if(pendingFrame == null){
                        // Wait until a frame arrives or processing stops, then check again.
                        try {
                            // After waking, whether from a frame, a stop or a spurious wakeup,
                            // continue re-runs the exit and slot checks.
                            frameLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    received = pendingFrame;
                    // A Frame is built only when the buffer holds more bytes than the preview has
                    // pixels. Example: 1080x1920 needs more than 2,073,600 bytes.
                    if(getPreviewSize().getWidth() * getPreviewSize().getHeight() < received.length){
                        // The literal 17 is kept unless the camera reports NV16, YV12 or NV21.
                        int format = 17;
                        if(isSupportedFormat(CameraFacade.getInstance().getPreviewFormat())){
                            format = CameraFacade.getInstance().getPreviewFormat();
                        }
                        frame =
                                new Frame.Builder()
                                        .setImageData(ByteBuffer.wrap(received), getPreviewSize().getWidth(),
                                                getPreviewSize().getHeight(),
                                                format)
                                        .build();
                    }
                    // Emptying the slot lets onFrame accept the next frame.
                    pendingFrame = null;
                }
                // Detection runs outside frameLock, so onFrame is never blocked while a frame is
                // analysed.
                synchronized (detectLock) {
                    if(frame != null && detector != null) {
                        detector.receiveFrame(frame);
                    }
                }
            }
        }
    }
}
