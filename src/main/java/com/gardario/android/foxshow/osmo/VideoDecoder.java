/*
 * Decodes an H.264 stream from the native engine with MediaCodec, rendering into a Surface or
 * delivering YUV byte arrays to a FrameListener. receiveFrame copies each frame into a pooled
 * Packet, and onFrameQueueIn queues it on workQueue, first inserting a bundled default key frame
 * chosen by getIframeResId and rebuilding the codec when the frame size changes. DecoderThread
 * drains workQueue at a paced rate through decodeFrame, which feeds the codec and drains its
 * output. init must run first, because it sets enabled and handler; resume then starts the codec,
 * the thread and a 100 ms timer, and pause stops them. Width, height, the codec, the queues and
 * the timing fields are shared by the receiving thread, the decoder thread and the timer thread,
 * and decodeFrame and initDecoder synchronize on the instance.
 */
package com.gardario.android.foxshow.osmo;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.Packet;
import com.gardario.android.foxshow.util.RawFrame;
import com.gardario.android.foxshow.localparse.LocalParseEventMsg;
import com.gardario.android.foxshow.recorder.RotationMode;

import dji.common.product.Model;
import dji.midware.R;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.sdk.base.BaseProduct;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A single instance, from getInstance, is registered with the engine as its DataListener in init,
 * so frames arrive through receiveFrame.
 */
public class VideoDecoder implements TVUEngine.DataListener {


    /**
     * Created lazily by getInstance and never cleared.
     */
    private static VideoDecoder instance;
    private static final String TAG = "a";
    /**
     * Last frame size accepted from the stream. height can hold 1088 for a 1080 stream until
     * decodeFrame rewrites it to 1080; initDecoder, getIframeResId and unsupportedModelTask all
     * read these fields.
     */
    public int width = 0;
    public int height = 0;

    /**
     * Set once a default key frame has been queued, or a real key frame arrived when none was
     * bundled. releaseCodec clears it, so each new codec starts from a key frame again.
     */
    private boolean iframeSent = false;

    private MediaCodec codec;
    private DecoderThread decoderThread;

    private SizeListener sizeListener;
    private FrameListener frameListener;

    private Handler handler;

    /**
     * Reused for every dequeueOutputBuffer call; decodeFrame holds the instance lock, so only one
     * call fills it at a time.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();


    private Surface surface;

    private Timer checkTimer;

    /**
     * Frames accepted since lastReportTime (microseconds); receiveFrame copies the count to
     * frameQueueSize about once per second.
     */
    private int frameCount = 0;
    private  long lastReportTime;

    /**
     * Loop condition for DecoderThread. resume sets it before starting the thread and pause clears
     * it before joining.
     */
    private boolean decoding = false;
    /**
     * receiving is recomputed by CheckModeTask on each tick; lastReceiving holds the last value
     * broadcast, so a broadcast goes out only on a change.
     */
    private boolean receiving = false;
    private boolean lastReceiving = false;
    /**
     * Microsecond time (nanoTime / 1000) of the last frame that passed receiveFrame's checks;
     * CheckModeTask measures the gap from it.
     */
    private long lastDataTime;

    /**
     * Pool of at most 5 RawFrames for copying decoded YUV out of the codec; offer drops any extra
     * buffer once the pool is full.
     */
    private BlockingQueue<RawFrame> freeBuffers = new LinkedBlockingQueue<>(5);


    /**
     * True at start and after a decode gap over 500 ms. While it is set, DecoderThread waits for 6
     * queued packets, and computeFrameTime restarts its timestamps from the clock.
     */
    private boolean firstFrame = true;
    /**
     * Microsecond time of the last decode attempt by DecoderThread, used for its spacing checks.
     */
    private  long lastFrameTime = 0;
    /**
     * Presentation time of the previous frame in microseconds, the reference for
     * computeFrameTime's fixed steps.
     */
    private long baseTime = 0;

    /**
     * Number of frames received in the last report period of at least one second.
     */
    public static int frameQueueSize;

    /**
     * Read from preferences in init; while false, release, resume and pause return at once.
     */
    private Boolean enabled = false;

    /**
     * Set by initDecoder to record whether it chose the software decoder by name (false) or the
     * default decoder for the type (true).
     */
    private boolean hardwareDecoder = false;

    /**
     * Posted on the main handler one second after a frame arrives at an unsupported size. It
     * broadcasts the model name and the width and height fields as they are when it runs; pause
     * removes any pending post.
     */
    private Runnable unsupportedModelTask = new Runnable() {

        @Override
        public void run() {

            Intent intent = new Intent("unsupported_dji_model");
            Bundle bundle = new Bundle();
            bundle.putString("dji_model_name", DjiStatusManager.getInstance().getProductModelName());
            bundle.putInt("dji_frame_width", width);
            bundle.putInt("dji_frame_height", height);
            intent.putExtras(bundle);
            TVUApplication.getAppContext().sendBroadcast(intent);

        }
    };

    private VideoDecoder() {
    }


    /**
     * Sends one packet to the codec, then drains every output buffer that is ready. It holds the
     * same lock as initDecoder, so the codec cannot be replaced during the call. A null packet is
     * logged and skipped. A missing codec is created lazily, and if it is still missing (size zero
     * or no product) the packet is dropped.
     */
    private synchronized void decodeFrame(Packet frame){

        if( frame == null ){
            Logger.error(TAG,"decode: dji frame is null, so return!");
            return;
        }

        if(codec == null) initDecoder();
        if(codec == null) return;

        // Timestamps come from computeFrameTime, not from the packet, so consecutive frames
        // advance in steps of 31, 33 or 40 ms.
        long presentationTimeUs = computeFrameTime();

        // Timeout of 2 ms in microseconds for both dequeue calls. If no input buffer frees in
        // time, the packet is dropped, but output is still drained below.
        Long durationUs = 2000L;

        //get a available inputbuffer
        int index = -1;

        try {
            // index from dequeueInputBuffer indexes into this array.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();

           index = codec.dequeueInputBuffer(durationUs);
            if(index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                // clear sets position to 0 and limit to capacity before the copy. A packet longer
                // than the buffer makes put throw BufferOverflowException, which the
                // IllegalStateException handler does not catch, so it reaches DecoderThread's
                // handler.
                buffer.clear();
                buffer.rewind();
                buffer.put(frame.data, 0, frame.length);
                // No buffer flags are passed, so key frames are not marked; the codec finds them
                // in the stream.
                codec.queueInputBuffer(index,0,frame.length,presentationTimeUs,0);
            }else{
                Logger.debug(TAG, "No avaliable input buffer");

            }

        } catch (IllegalStateException e) {
            Logger.error(TAG, "video decoder getInputBuffers:exception: " + e.getMessage());
        }

        try{
            // The loop ends on any negative index, such as a timeout or a format or
            // buffers-changed notice. The output format is never read, so width and height still
            // come from the packets.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while ((index = codec.dequeueOutputBuffer(bufferInfo, durationUs)) >= 0) {
                if (surface == null) {
                    // No surface just use Cpu buffer
                    if (frameListener != null) {
                        // if listener exist pass buffer to listener
                        ByteBuffer yuvReader = outputBuffers[index];
                        yuvReader.position(bufferInfo.offset);
                        yuvReader.limit(bufferInfo.size - bufferInfo.offset);
                        byte[] yuvBuffer;
                        // ByteBuffer.get(byte[]) fills the whole array, so the pooled array must
                        // be exactly this size.
                        int yuvBufferSize = bufferInfo.size - bufferInfo.offset;

                        // Waits up to 20 ms for a pooled RawFrame, and allocates a new one when
                        // none comes. A pooled frame whose array length differs gets a new array
                        // of the exact size.
                        RawFrame freeFrame = freeBuffers.poll(20, TimeUnit.MILLISECONDS);
                        if (freeFrame == null) {
                            freeFrame = new RawFrame();
                            freeFrame.inputBuff = new byte[yuvBufferSize];
                        } else if (freeFrame.inputBuff.length != yuvBufferSize) {
                            freeFrame.inputBuff = new byte[yuvBufferSize];
                        }
                        yuvReader.get(freeFrame.inputBuff);

                        // The green-screen check is optional and is throttled to once per second
                        // inside checkGreenScreen.
                        if(TvuUtils.greenScreenCheckEnabled)
                        {
                            checkGreenScreen(freeFrame.inputBuff,width,height);
                        }

                        // YUV is delivered unless output is disabled; yuvOutputForced overrides
                        // yuvOutputDisabled.
                        if(!TvuUtils.yuvOutputDisabled || TvuUtils.yuvOutputForced)
                        {
                            // On devices whose Build.MODEL starts with "ZS", the engine converts
                            // the decoded bytes into convertBuffer, and they are copied back over
                            // the same array, so the later steps see the converted layout.
                            // convertBuffer grows only when too small and is reused otherwise.
                            if(Build.MODEL.startsWith("ZS"))
                            {
                                if(convertBuffer==null || convertBuffer.length < freeFrame.inputBuff.length)
                                {
                                    convertBuffer = new byte[freeFrame.inputBuff.length];
                                }
                                TVUEngine.getInstance().ConvertToI420(freeFrame.inputBuff,convertBuffer,0,0,width,height,width,height, RotationMode.Rotate0.getRotation(), 35);

                                System.arraycopy(convertBuffer,0,freeFrame.inputBuff,0,freeFrame.inputBuff.length);
                            }

                            // This rewrites the shared field: after the first decoded 1088-high
                            // frame, height holds 1080. onFrameQueueIn treats a 1088 packet
                            // against a stored 1080 as the same size, so the codec is not rebuilt.
                            // fixYuvLayout may return null, and then nothing is delivered for this
                            // frame.
                            height = height == 1088 ? 1080 : height;
                            yuvBuffer = TvuUtils.fixYuvLayout(freeFrame.inputBuff, width, height, codec);
                            if(yuvBuffer != null){
                                // pass buffer to listener
                                frameListener.onFrameDecoded(yuvBuffer, bufferInfo.presentationTimeUs, width, height);
                            }
                        }

                        // The RawFrame goes back to the pool after the listener call, so the next
                        // decoded frame may overwrite its array.
                        freeBuffers.offer(freeFrame);
                    }
                }


                // All data were work done, now release output buffer
                codec.releaseOutputBuffer(index, false);
            }

        }catch(IllegalStateException | InterruptedException e){
            // An InterruptedException from the pool wait ends this call after logging, leaving any
            // remaining output for the next call.
            Logger.error(TAG, "video decoder getOutputBuffers:exception:" + e.getMessage());
        }

    }

    private void logDebug(String message) {
        logDebugWithTag(TAG, message);
    }

    private void logDebugWithTag(String tag, String message) {
    }


    private void logError(String message) {
        logErrorWithTag(TAG, message);
    }

    private void logErrorWithTag(String tag, String message) {
    }


    /**
     * Broadcast by CheckModeTask whenever its receiving flag flips, with the new value in the
     * extra.
     */
    private void sendModeChanged(boolean flag) {
        Intent intent = new Intent("dji_mode_status_changed");
        intent.putExtra("extra_dji_mode_status_changed", flag);
        TVUApplication.getAppContext().sendBroadcast(intent);

    }

    /**
     * Wall-clock milliseconds of the last check that ran, for the one-second throttle.
     */
    private long lastGreenCheckTime = 0;

    /**
     * if yuvBytes length >= width * height, check at most once per second whether there is a green screen
     */

    private void checkGreenScreen(byte[] yuvBytes, int width, int height) {

        // The size guard runs before the throttle, so rejected buffers never move
        // lastGreenCheckTime.
        if(yuvBytes.length < width * height){
            Logger.error(TAG,"checkGreenScreen: data size is less than width * height, so return!");
            return;
        }

        long now = System.currentTimeMillis();

        int threshold = width / 2;

        // Example: a check runs at 0 ms, a call at 999 ms returns here, and the next check runs at
        // 1000 ms.
        if (now - lastGreenCheckTime < 1000) return;

        lastGreenCheckTime = now;

        // The result is stored in a shared static flag for other code to read; the argument values
        // are passed through unchanged.
        TvuUtils.specialScreenDetected = TVUEngine.getInstance().checkSpecialScreen(yuvBytes, width, height, 0, 2, 999);
    }

    /**
     * Only these exact sizes pass. For example, 1920x1088 returns true, while 1280x960 or 1920x800
     * returns false and leads onFrameQueueIn to post the unsupported broadcast.
     */
    private boolean isSupportedResolution(int width, int height) {
        // Only 720p streams or 1080p streams (also reported as 1920x1088) are supported
        if (width == 1280 && height == 720) {
            return true;
        } else if (width == 1920 && (height == 1080 || height == 1088)){
            return true;
        }
        return false;
    }


    /**
     * Returns the bytes of the raw resource chosen by getIframeResId, or null when there is no
     * product, no model, or the id is negative. The array is sized by available() and filled by a
     * single read call.
     */
    private byte[] loadIframe(int frameWidth) throws IOException {
        byte[] iFrameBuffer = null;
        BaseProduct product = DJISDKManager.getInstance().getProduct();
        if (product != null && product.getModel() != null) {
            int iframeId = getIframeResId(product.getModel(), frameWidth);
            if (iframeId >= 0) {
                InputStream in = TVUApplication.getAppContext().getResources().openRawResource(iframeId);
                int len = in.available();
                logDebug("iframeId length=" + len);
                iFrameBuffer = new byte[len];
                in.read(iFrameBuffer);
                in.close();
            }
        }
        return iFrameBuffer;
    }


    /**
     * Runs on the thread that calls receiveFrame. It puts the default key frame ahead of the
     * stream once per codec, handles size changes, then queues the packet.
     */
    private void onFrameQueueIn(Packet frame) {
        // Need to add the default key frame
        if (!iframeSent) {
            BaseProduct product = DJISDKManager.getInstance().getProduct();

            // For the one model checked here, frames that are neither type 1 nor key frames are
            // dropped entirely, size handling included, and iframeSent stays false until such a
            // frame arrives.
            if (product != null && product.getModel() == Model.OSMO_PLUS) {
                // On OSMO+ wait for a key frame (or frame type 1) before adding the default key frame
                if (frame.frameType != 1 && !frame.keyFrame) {
                    Logger.error(TAG,"onFrameQueueIn: the timing for setting iframe has not yet come.");
                    return;
                }
            }

            byte[] iframeBuffer = null;
            try {
                iframeBuffer = loadIframe(frame.width);
            } catch (IOException e) {
                logError("get default key frame error: " + e.getMessage());
            }

            // The default key frame replaces everything waiting in workQueue and takes the
            // timestamp and key flag of the current packet; the current packet is still queued
            // after it at the end of this method.
            if (iframeBuffer != null) {
                Packet newFrame = new Packet(iframeBuffer, iframeBuffer.length, frame.timestamp, frame.keyFrame, frame.width, frame.height, 0, 0);
                workQueue.clear();
                workQueue.offer(newFrame);
                logDebug("onFrameQueueIn: add iframe success!!!!");
                iframeSent = true;
            }else if(frame.keyFrame){
                logDebug("onFrameQueueIn no need add i frame!!!!");
                iframeSent = true;
                }else{
                    logError("input key frame failed");
                }
        }

        // A change needs a nonzero size that differs from the stored one; a 1088-high packet
        // against a stored 1080 counts as unchanged. Example: stored 1280x720 and packet 1920x1088
        // means changed. The first packet after start, with both fields 0, always counts as a
        // change.
        if (frame.width != 0 && frame.height != 0 && (frame.width != width || (frame.height != height && !(frame.height == 1088 && height == 1080)))) {
            // now, the package's size is useful,
            // first init, always do it
            width = frame.width;
            height = frame.height;
            Logger.error(TAG, "onFrameQueueIn: width and height changed and this.width="+width+"--this.height = "+height);

            // Only the first packet at a new unsupported size is dropped here and the delayed
            // broadcast posted. Width and height are already updated, so later packets of that
            // size pass the check above and are queued.
            if (!isSupportedResolution(frame.width, frame.height)) {
                Logger.error(TAG, "onFrameQueueIn: init decoder for the 1st time or when resolution changes");
                // report the unsupported stream after a delay
                handler.postDelayed(unsupportedModelTask, 1000);
                return;
            } else {
                // Listeners see 1080 for a 1088 stream, before the codec is rebuilt.
                if (sizeListener != null) {
                    sizeListener.onSizeChanged(width, height == 1088 ? 1080 : height);
                }
                // initDecoder goes through releaseCodec, which empties workQueue and clears
                // iframeSent. A default key frame queued above for this same packet is discarded,
                // and it is queued again with the next packet.
                initDecoder();
            }
        }

        // The packet is dropped when 60 are already waiting. A dropped packet is not returned to
        // freeFrames.
        if (workQueue.offer(frame)) {
            // offer returns false when the queue is full
            logDebug("onFrameQueueIn: put a frame into the Extended-Queue");
        } else {
            Logger.error(TAG, "onFrameQueueIn: Drop a frame when insert frame!");
        }
    }

    /**
     * Packets waiting to be decoded, capacity 60. The receiving thread produces them and
     * DecoderThread consumes them.
     */
    private BlockingQueue<Packet> workQueue = new LinkedBlockingQueue<>(60);

    /**
     * Packets already decoded, kept so receiveFrame can reuse their arrays; offer drops the packet
     * once 60 are held.
     */
    private BlockingQueue<Packet> freeFrames = new LinkedBlockingQueue<>(60);

    /**
     * Scratch buffer for the model-specific I420 conversion in decodeFrame, grown on demand.
     */
    private byte[] convertBuffer;



    /**
     * Paces decoding: it decodes one packet per pass, only when enough time has passed and enough
     * packets are queued, and sleeps for one video feed period otherwise.
     */
    private class DecoderThread extends Thread {


        public DecoderThread() {
            super("decoder-thred");
        }

        @Override
        public void run() {

            try {
                while (decoding) {

                    // The feed period from DjiStatusManager is passed to Thread.sleep as
                    // milliseconds.
                    long sleepThreshold = DjiStatusManager.getInstance().getVideoFeedPeriod();

                    // Priming: after start or a reset, decoding waits until at least 6 packets are
                    // queued.
                    if (workQueue.size() < 6 && firstFrame) {
                        // Waiting for the queue size > lower bound
                        Thread.sleep(sleepThreshold,0);
                        continue;
                    }

                    long curTime = System.nanoTime()/1000;
                    long offset = curTime - lastFrameTime;

                    // If frame interval over 500ms, reset the timing
                    if (offset > 500 * 1000) {
                        Logger.error(TAG, "offset > 500ms reset all, because current interval is " + offset);
                        lastFrameTime = curTime;
                        firstFrame = true;
                        Thread.sleep(sleepThreshold,0);
                        continue;
                    }


                    // Keep at least 20ms between two decoded frames
                    if (offset < 20 * 1000) {
                        logDebugWithTag(TAG, "decoder before");
                        Thread.sleep(sleepThreshold,0);
                        continue;
                    }

                    // Decodes only while more than 2 packets wait, keeping a small backlog.
                    // Example: 4 queued and 25 ms since the last decode, so one packet is decoded.
                    if ( workQueue.size() <= 2 ) {
                        logDebugWithTag(TAG, "decoder before");
                        Thread.sleep(sleepThreshold,0);
                        continue;
                    }


                    logDebugWithTag(TAG,"DecodeInfodtTime curTime=" + curTime + ",lastFrameTimestamp=" + lastFrameTime + ",frameInterval=" + offset + ",workQueueSize=" + workQueue.size());

                    // The time is recorded before the poll, so the spacing counts attempts even
                    // when the poll returns null.
                    lastFrameTime = curTime;

                    // This may return null after 20 ms; decodeFrame logs and returns on null.
                    Packet frame = workQueue.poll(20, TimeUnit.MILLISECONDS);

                    decodeFrame(frame);

                    logDebugWithTag(TAG, "decoder after");

                    // The decoded packet's array goes back to receiveFrame for reuse.
                    if (frame != null) freeFrames.offer(frame);

                }
            } catch (Exception e) {
                // Any exception, including an InterruptedException from sleep, ends the loop for
                // good; resume starts a new thread only once this one is no longer alive.
                Thread.currentThread().interrupt();
                Logger.error(TAG, "decorder thread exception : " + e.getMessage());
            }
        }
    }

    /**
     * Returns the shared decoder instance.
     */
    public static VideoDecoder getInstance() {
        if (instance == null) {
            instance = new VideoDecoder();
        }
        return instance;
    }

    /**
     * Rebuilds the codec from the current width and height. It is called from resume, from
     * decodeFrame when the codec is missing, and from onFrameQueueIn on a size change. It returns
     * with no codec when either size is zero or there is no product or model, after releasing the
     * previous codec.
     */
    private synchronized void initDecoder() {

        if (codec != null) releaseCodec();

        if (this.width == 0 || this.height == 0) return;

        // Pool arrays are sized for YUV 4:2:0, width*height*3/2; for 1280x720 that is 1,382,400
        // bytes. decodeFrame still resizes them to the exact output size.
        initFreeBuffers();

        logError("initVideoDecoder video width = " + width + "  height = " + height);


        // The height is used as stored, so a 1088-high stream configures a 1088-high decoder.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

        // create the decoder format
        int colorFormat = 0;
        // Planar YUV output when there is no Surface, so decodeFrame can copy bytes; Surface
        // output otherwise.
        if (surface == null) {
            logDebug("initVideoDecoder: yuv output");
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        } else {
            logDebug("initVideoDecoder: display");
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        }

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

        try {

            BaseProduct baseProduct = DJISDKManager.getInstance().getProduct();
            if (baseProduct != null && baseProduct.getModel() != null) {
                int iframeId = getIframeResId(baseProduct.getModel(), width);
                // On HUAWEI devices use the software decoder when a default iframe is available
                if(Build.MANUFACTURER.equals("HUAWEI"))
                {
                    // A non-negative id means a bundled key frame exists for this model and width;
                    // in that case the decoder is created by name instead of by type.
                    if (iframeId >= 0) {
                        hardwareDecoder = false;
                        codec = MediaCodec.createByCodecName("OMX.google.h264.decoder");
                    } else {
                        hardwareDecoder = true;
                        codec = MediaCodec.createDecoderByType("video/avc");
                    }
                }else{
                    hardwareDecoder = true;
                    codec = MediaCodec.createDecoderByType("video/avc");
                    }

                logDebug("initVideoDecoder create: " + (codec == null));
            } else {
                return;

            }

            // A null surface configures byte-buffer output.
            codec.configure(format, surface, null, 0);
            Logger.debug(TAG, "initCodec: initVideoDecoder configure" + format);
            if (codec == null) {
                Logger.debug(TAG, "initCodec: Can't find video info!");
                return;
            }

            codec.start();

            Logger.debug(TAG, "initCodec: initVideoDecoder start");

        } catch (Exception e) {
            logError("init codec failed, do it again: " + e);
            if (e instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
            }
            e.printStackTrace();
        }
    }

    private void initFreeBuffers() {
        freeBuffers.clear();
        for (int index = 0; index < 5; index++) {
            RawFrame freeFrame = new RawFrame();
            freeFrame.inputBuff = new byte[width * height * 3 / 2];
            freeBuffers.offer(freeFrame);
        }

    }


    /**
     * Empties workQueue and clears iframeSent along with the codec, so the next codec starts again
     * from a default or real key frame.
     */
    private void releaseCodec() {

        // Empty objects in caches
        if (workQueue != null) {
            workQueue.clear();
            iframeSent = false;
        }

        if (codec != null) {
            try {
                // If flush fails, codec is set to null, so release is skipped; finally sets it to
                // null in every case.
                codec.flush();
            } catch(Exception e) {
                logError("flush codec error: " + e.getMessage());
                codec = null;
            }
            try {
                if (codec != null) codec.release();
            } catch(Exception e) {
                logError("close codec error: " + e.getMessage());
            } finally {
                codec = null;
            }
        }
    }

    /**
     * At most one timer: CheckModeTask runs at once and then every 100 ms until stopCheckTimer.
     */
    private void startCheckTimer() {
        if (checkTimer == null) {
            checkTimer = new Timer("Timer-checkIFrame");
            checkTimer.schedule(new CheckModeTask(),0,100);
        }
    }


    private void stopCheckTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
            Logger.debug(TAG, "stop check IFrame timer successfully");
        }
    }

    /**
     * Returns the raw resource id of the default key frame for the model and frame width,
     * or -1 if no default key frame is needed.
     */
    public int getIframeResId(Model model, int frameWidth) {
        // A null model would throw here; both callers check for null first.
        switch (model) {
            case INSPIRE_1:
                {
                DataCameraGetPushStateInfo.CameraType cameraType = DataCameraGetPushStateInfo.getInstance().getCameraType();
                if (cameraType == DataCameraGetPushStateInfo.CameraType.DJICameraTypeCV600) {
                    if (frameWidth == 960) {
                        return R.raw.iframe_960x720_3s;
                    } else if (frameWidth == 640) {
                        return R.raw.iframe_640x368_osmo_gop;
                    } else {
                        return R.raw.iframe_1280x720_3s;
                    }
                } else {
                    return R.raw.iframe_1280x720_ins;
                }
            }
            case Phantom_3_4K:
                switch (frameWidth) {
                    case 640:
                        return R.raw.iframe_640x480;
                    case 848:
                        return R.raw.iframe_848x480;
                    case 896:
                        return R.raw.iframe_896x480;
                    case 960:
                        return R.raw.iframe_960x720_3s;
                    default:
                        return R.raw.iframe_1280x720_3s;
                }
            case PHANTOM_3_ADVANCED:
            case PHANTOM_3_STANDARD:
                if (frameWidth == 960) {
                    return R.raw.iframe_960x720_3s;
                } else if (frameWidth == 640) {
                    return R.raw.iframe_640x368_osmo_gop;
                } else {
                    return R.raw.iframe_1280x720_3s;
                }
            case INSPIRE_2:
            case MATRICE_210_RTK:
            case MATRICE_210:
            case MATRICE_200:
            {
                // Queries camera type for index 0, unlike the other cases.
                DataCameraGetPushStateInfo.CameraType cameraType = DataCameraGetPushStateInfo.getInstance().getCameraType(0);
                if (cameraType == DataCameraGetPushStateInfo.CameraType.DJICameraTypeGD600) {
                    return R.raw.iframe_1080x720_gd600;
                } else {
                    // Each test pairs frameWidth with the stored height; for example, 1280 with
                    // height 720 selects the 1280x720 resource of this group.
                    if (frameWidth == 640 && height == 368) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_640x368_wm620");
                        return R.raw.iframe_640x368_wm620;
                    }
                    if (frameWidth == 608 && height == 448) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_608x448_wm620");
                        return R.raw.iframe_608x448_wm620;
                    }
                    if (frameWidth == 720 && height == 480) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_720x480_wm620");
                        return R.raw.iframe_720x480_wm620;
                    }
                    if (frameWidth == 1280 && height == 720) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1280x720_wm620");
                        return R.raw.iframe_1280x720_wm620;
                    }
                    if (frameWidth == 1080 && height == 720) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1080x720_wm620");
                        return R.raw.iframe_1080x720_wm620;
                    }
                    if (frameWidth == 1088 && height == 720) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1088x720_wm620");
                        return R.raw.iframe_1088x720_wm620;
                    }

                    if (frameWidth == 960 && height == 720) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_960x720_wm620");
                        return R.raw.iframe_960x720_wm620;
                    }

                    if (frameWidth == 1360 && height == 720) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1360x720_wm620");
                        return R.raw.iframe_1360x720_wm620;
                    }
                    if (frameWidth == 1344 && height == 720) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1344x720_wm620");
                        return R.raw.iframe_1344x720_wm620;
                    }

                    if (frameWidth == 1440 && height == 1088) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1440x1088_wm620");
                        return R.raw.iframe_1440x1088_wm620;
                    }

                    if (frameWidth == 1632 && height == 1080) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1632x1080_wm620");
                        return R.raw.iframe_1632x1080_wm620;
                    }

                    if (frameWidth == 1760 && height ==  720) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1760x720_wm620");
                        return R.raw.iframe_1760x720_wm620;
                    }

                    if (frameWidth == 1920 && height ==  800) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1920x800_wm620");
                        return R.raw.iframe_1920x800_wm620;
                    }

                    if (frameWidth == 1920 && height == 1024) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1920x1024_wm620");
                        return R.raw.iframe_1920x1024_wm620;
                    }

                    if (frameWidth == 1920 && height == 1088) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1920x1080_wm620");
                        return R.raw.iframe_1920x1088_wm620;
                    }

                    if (frameWidth == 1920 && height == 1440) {
                        logDebugWithTag(TAG,"Selected Iframe=iframe_1920x1440_wm620");
                        return R.raw.iframe_1920x1440_wm620;
                    }

                }
                // Reached by the first camera type when no size pair above matches.
                return R.raw.iframe_1280x720_ins;
            }
            case PHANTOM_4_PRO_V2:
            case PHANTOM_4_RTK:
                // No bundled key frame: loadIframe returns null, onFrameQueueIn waits for a real
                // key frame, and initDecoder's manufacturer branch creates the decoder by type.
                return -1;
            case MATRICE_100: {

                DataCameraGetPushStateInfo.CameraType cameraType = DataCameraGetPushStateInfo.getInstance().getCameraType();
                if (cameraType == DataCameraGetPushStateInfo.CameraType.DJICameraTypeGD600) {
                    if (frameWidth == 1280 && height == 720) {
                        return R.raw.iframe_gd600_1280x720;
                    } else {
                        return R.raw.iframe_1080x720_gd600;
                    }
                } else {
                    return R.raw.iframe_1280x720_ins;
                }


            }


            case OSMO_PLUS:
                if (frameWidth == 960) {
                    return R.raw.iframe_960x720_osmo_gop;
                } else if (frameWidth == 1280) {
                    return R.raw.iframe_1280x720_osmo_gop;
                } else if (frameWidth == 640) {
                    return R.raw.iframe_640x368_osmo_gop;
                } else {
                    return R.raw.iframe_1280x720_3s;
                }
            case OSMO:
                DataCameraGetPushStateInfo info = DataCameraGetPushStateInfo.getInstance();
                // A camera version of 4 or above needs no default key frame.
                if (info.getVerstion() >= 4) {
                    return -1;
                } else {
                    return R.raw.iframe_1280x720_ins;
                }
            case MAVIC_PRO:
            case MAVIC_2: {
                // Casts the current product to Aircraft; a bundled frame is used only when a
                // mobile remote controller is reported.
                Aircraft aircraft = (Aircraft) DJISDKManager.getInstance().getProduct();
                if (aircraft.getMobileRemoteController() != null) {
                    return R.raw.iframe_1280x720_wm220;
                } else {
                    return -1;
                }
            }
            case MAVIC_AIR:
            {
                // Only the stored height decides here; any height other than 960 gets the 720
                // resource.
                if (height == 720) {
                    return R.raw.iframe_1280x720_wm230;
                } else if (height == 960) {
                    return R.raw.iframe_1280x960_wm230;
                } else {
                    return R.raw.iframe_1280x720_wm230;
                }
            }
            case Spark:
                return (frameWidth == 1024) ? R.raw.iframe_1024x768_wm100 : R.raw.iframe_1280x720_p4;
            case PHANTOM_4:
                return R.raw.iframe_1280x720_p4;
            case PHANTOM_4_PRO:
            case PHANTOM_4_ADVANCED:
                // Width picks the resource; 1920 then branches on the stored height, with unlisted
                // heights getting the 1088 resource.
                switch (frameWidth) {
                    case 960:
                        return R.raw.iframe_p4p_720_4x3;
                    case 1088:
                        return R.raw.iframe_p4p_720_3x2;
                    case 1280:
                        return R.raw.iframe_p4p_720_16x9;
                    case 1344:
                        return R.raw.iframe_p4p_1344x720;
                    case 1440:
                        return R.raw.iframe_1440x1088_wm620;
                    case 1920:
                        switch(height) {
                            case 800:
                                return R.raw.iframe_1920x800_wm620;
                            case 1024:
                                return R.raw.iframe_1920x1024_wm620;
                            default:
                                return R.raw.iframe_1920x1088_wm620;
                        }
                    default:
                        return R.raw.iframe_p4p_720_16x9;
                }
            case MATRICE_600:
            case MATRICE_600_PRO:
                // The camera type matters only for 1280x720; sizes not listed fall through to -1.
                DataCameraGetPushStateInfo.CameraType cameraType = DataCameraGetPushStateInfo.getInstance().getCameraType();
                if( (frameWidth ==720)&&(height==480) ){
                    return R.raw.iframe_720x480_m600;
                }else if((frameWidth == 720)&&(height == 576)){
                    return R.raw.iframe_720x576_m600;
                } else if((frameWidth == 1280)&&(height == 720)) {
                    if (cameraType == DataCameraGetPushStateInfo.CameraType.DJICameraTypeGD600) {
                        return R.raw.iframe_gd600_1280x720;
                    } else if (cameraType == DataCameraGetPushStateInfo.CameraType.DJICameraTypeCV600) {
                        return R.raw.iframe_1280x720_osmo_gop;
                    } else if (cameraType == DataCameraGetPushStateInfo.CameraType.DJICameraTypeFC350) {
                        return R.raw.iframe_1280x720_ins;
                    } else {
                        return R.raw.iframe_1280x720_m600;
                    }
                } else if((frameWidth == 1920)&&( (height == 1088)||(height== 1080) )){
                    return R.raw.iframe_1920x1080_m600;
                } else if((frameWidth == 1080)&&(height == 720)){
                    return R.raw.iframe_1080x720_gd600;
                } else if((frameWidth == 960)&&(height == 720)){
                    return R.raw.iframe_960x720_3s;
                }

                return -1;

            default:
                return R.raw.iframe_1280x720_ins;
        }
    }


    /// destroy
    public void release() {
        if(!enabled)
            return;

        pause();
        DjiStatusManager.getInstance().tearDownListeners();
        TVUEngine.getInstance().native_release_codec();
    }

    /// init
    public void init(GLSurfaceView parent) {

        // enabled comes from a boolean preference that defaults to false. When it is false,
        // nothing below runs, and handler stays null.
        Context context = TVUApplication.getAppContext();
        enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(com.gardario.android.tvutalkshow.R.string.str_key_enable_dji_pref), false);
        if (!enabled) {
            return;
        }

        // If the native codec fails to initialise, an error event is posted when an event bus
        // exists, and this object is not registered as the data listener.
        boolean init = TVUEngine.getInstance().native_init_codec();

        if (!init) {
            Logger.error(TAG, "init: init codec error");

            if (EventBusHolder.getInstance().getEventBus() != null) {
                LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg("init codec failed");
                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
            }
            return;
        }

        TVUEngine.getInstance().setDataListener(this);

        // Main-looper handler used only for the delayed unsupported-model broadcast.
        handler = new Handler(Looper.getMainLooper());

        DjiStatusManager.getInstance().initActivationListeners();
    }


    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /// parse
    public void parseData(byte[] bytes, int length) {
        logDebug("parse data size: " + length);
        boolean result = TVUEngine.getInstance().native_parse_frame(bytes, length);
        if (!result) {
            Logger.error(TAG, "parse: native_parse_frame error.");
            if (EventBusHolder.getInstance().getEventBus() != null) {
                LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg("native_parse_frame error");
                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
            }
        }
    }

    /**
     * Rejects data whose array length differs from len, and frames with a zero dimension; neither
     * updates lastDataTime or the frame count. The bytes are copied into a pooled Packet because
     * the packet outlives this call in workQueue.
     */
    @Override
    public void receiveFrame(byte[] dataBuffer, int frameType, int len, boolean keyFrame, int width, int height) {


        if( dataBuffer.length != len){
            Logger.error(TAG,"onDataRecv: recv data size: " + len + ", data lenght: " + dataBuffer.length);
            return;
        }

        if( width == 0 || height == 0 ) return;

        lastDataTime = System.nanoTime()/1000;

        try {

            //make  a Packet and copy buffer to the rawFrame
            Packet freeFrame = freeFrames.poll(1, TimeUnit.MILLISECONDS);
            byte[] data;
            int capcity;
            if (freeFrame == null) {
                // A new packet gets 100 KiB of headroom: len 50,000 gives capacity 152,400.
                int extra = 100 * 1024; //100k
                capcity = len + extra;
                data = new byte[capcity];
                freeFrame = new Packet();
            } else if (freeFrame.capacity < len) {
                int diff = len - freeFrame.capacity;
                int extra;
                if (diff > 100 * 1024) { //100k
                    extra = diff / (100 * 1024) + 1;
                    extra *= (100 * 1024);
                } else {
                    extra = 100 * 1024;
                }
                capcity = freeFrame.capacity + extra;
                data = new byte[capcity];
            } else {
                capcity = freeFrame.capacity;
                data = freeFrame.data;

            }

            // Only the first len bytes are valid; capacity records the full array size for the
            // next reuse.
            System.arraycopy(dataBuffer, 0, data, 0, len);

            freeFrame.data = data;
            freeFrame.length = len;
            freeFrame.timestamp = lastDataTime;
            freeFrame.keyFrame = keyFrame;
            freeFrame.frameType = frameType;
            freeFrame.width = width;
            freeFrame.height = height;
            freeFrame.capacity = capcity;

            onFrameQueueIn(freeFrame);

        } catch (InterruptedException e) {
            // The frame is dropped but still counted below.
            Logger.error(TAG, "onDataRecv: poll data from free queue exception " + e.getMessage());
        }


        // Counts every frame that passed the checks above, including those onFrameQueueIn later
        // drops.
        frameCount++;

        // Times are in microseconds, so 1000 * 1000 is one second.
        if( lastDataTime - lastReportTime >= 1000 * 1000 ){
            logDebug("onDataRecv: frame queue size is "+frameCount);
            lastReportTime = lastDataTime;
            frameQueueSize = frameCount;
            frameCount = 0;
        }

    }

    public FrameListener getFrameListener() {
        return frameListener;
    }

    public boolean isHardwareDecoder() {
        return hardwareDecoder;
    }

    /// resume
    public void resume() {
        if(!enabled)
            return;

        // The codec is created before the thread starts; with no size yet, initDecoder returns,
        // and decodeFrame creates the codec later.
        initDecoder();

        // init and start decoder thread
        if (decoderThread == null || !decoderThread.isAlive()) {
            decoderThread = new DecoderThread();
            decoding = true;
            decoderThread.start();
            Logger.debug(TAG, "resume: init decoder thread!");
        }

        DjiStatusManager.getInstance().startVideoFeed();

        startCheckTimer();


    }
    /// pause
    public void pause() {

        if(!enabled)
            return;

        // Drops any unsupported-model broadcast still pending.
        if (handler != null) {
            handler.removeCallbacks(unsupportedModelTask);
        }

        DjiStatusManager.getInstance().stopVideoFeed();

        // stop the decoder thread
        decoding = false;


        // Stop order: feed, then thread, then codec, then timer. Joining before releaseCodec
        // keeps decodeFrame off the codec while it is released.
        if( decoderThread != null ) {
            try {
                // wait until the decoder thread finishes
                decoderThread.join();
                decoderThread = null;
                Logger.debug(TAG, "stop: stop decoder thread!");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // release the codec
        releaseCodec();

        stopCheckTimer();
    }

    /**
     * Produces evenly spaced presentation times. The first frame uses the clock minus 250 ms. Each
     * later frame is compared with baseTime + 33 ms and moves by 40 ms if the clock is ahead, 31
     * ms if behind, or stays at the clock value if equal. Example: baseTime 1,000,000 µs and clock
     * value 1,050,000 give offset 17,000 > 0, so the result is 1,040,000.
     */
    private long computeFrameTime() {


        // presentation time runs 250ms behind the current time
        long presentationTimeUs = System.nanoTime()/1000 - 250 * 1000;

        if (firstFrame) {
            firstFrame = false;
        } else {
            long cur = baseTime + 33 * 1000;
            long offset = presentationTimeUs - cur;
            if (offset > 0) {
                presentationTimeUs = baseTime + 40 * 1000;
                logErrorWithTag(TAG, "offset > 0 reset base time, because current interval:" + offset);
            } else if (offset < 0) {
                presentationTimeUs = baseTime + 31 * 1000;
                logErrorWithTag(TAG, "offset < 0 reset base time, because current interval:" + offset);
            }
        }

        // The result becomes the reference for the next frame, so times keep rising while the step
        // corrections pull them toward the clock.
        baseTime = presentationTimeUs;

        return presentationTimeUs;
    }

    /**
     * Runs on the timer thread every 100 ms. receiving is true when no frame has passed
     * receiveFrame for at least 250 ms. Example: data stops, the flag turns true, and one
     * broadcast goes out; data resumes, the flag turns false, and another goes out. Before any
     * data, lastDataTime is 0, so the first tick broadcasts true.
     */
    private class CheckModeTask extends TimerTask {

        @Override
        public void run() {

            long nowTime = System.nanoTime()/1000;
            logDebugWithTag(TAG,"CheckModeChangedTask: nowTime - onDataReceivedTime = " + (nowTime - lastDataTime));
            receiving = nowTime - lastDataTime >= 250 * 1000;

            if (receiving != lastReceiving) {
                lastReceiving = receiving;
                sendModeChanged(receiving);
            }
        }
    }

    /**
     * Called from onFrameQueueIn on the receiving thread, with a 1088 height reported as 1080,
     * before the codec is rebuilt for the new size.
     */
    public interface SizeListener {
        void onSizeChanged(int newWidth, int newHeight);
    }

    /**
     * Called on the decoder thread from inside decodeFrame, under the instance lock. pts is the
     * codec's output presentation time in microseconds, taken from computeFrameTime.
     */
    public interface FrameListener {
        void onFrameDecoded(byte[] yuv, long pts, int width, int height);
    }


}
