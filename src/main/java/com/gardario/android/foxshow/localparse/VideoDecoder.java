/*
 * Decodes H.264 or HEVC packets with MediaCodec on its own thread and passes decoded YUV frames to
 * frameCallback. onVideoInfo sets the frame timing, queue capacity, size, codec and a pool of
 * reusable output frames. queueFrame fills packetQueue, and DecodeThread releases each packet once
 * its timestamp, counted from when audio was first seen, comes due. processFrame then pushes that
 * packet through the codec and drains the ready output. stop resets the shared timing in struct so
 * the next start re-anchors playback.
 */
package com.gardario.android.foxshow.localparse;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.HandlerThread;

import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoDecoder extends BaseDecoder {
    /**
     * Recreated by setQueueCapacity so its bound follows the frame rate, and emptied by stop.
     */
    public BlockingQueue<RawFrame> outputQueue;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private DecodeThread decodeThread;
    private HandlerThread callbackThread;
    private String avcMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private String hevcMimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
    /**
     * Set on the first queued key frame; until then decoded frames are not delivered.
     */
    private boolean hasKeyFrame = false;
    /**
     * Holds at most five reusable output frames; a frame returns here only after the callback has
     * received it.
     */
    private BlockingQueue<RawFrame> framePool = new LinkedBlockingQueue<>(5);

    public VideoDecoder(DecoderStruct struct) {
        super(struct);
    }

    /**
     * Submits one packet, waiting up to 60000 µs for an input buffer and logging if none frees up,
     * then drains every ready output buffer. The separate try blocks let the drain still run after
     * a failed submit.
     */
    private void processFrame(RawFrame frame) {
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            int inputBufferIndex = codec.dequeueInputBuffer(60000) ;
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.rewind();
                inputBuffer.put(frame.inputBuff);
                codec.queueInputBuffer(inputBufferIndex, 0, frame.inputBuff.length,
                        frame.timestamp, 0);
            }else{
                Logger.error("TVUDecoderVideo","No avaliable input buffer");
            }
        } catch (IllegalStateException e) {
            Logger.error("TVUDecoderVideo", "video decoder getInputBuffers:exception: " + e.getMessage());
        }
        try {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, struct.perFrameDuration);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.size - bufferInfo.offset);
                int length = bufferInfo.size - bufferInfo.offset;
                // Waits up to 20 ms for a pooled frame, otherwise allocates a new one; a pooled
                // array whose length differs from this output is replaced.
                final RawFrame pooledFrame = framePool.poll(20, TimeUnit.MILLISECONDS);
                RawFrame decodedFrame;
                if (pooledFrame == null) {
                    decodedFrame = new RawFrame();
                    decodedFrame.inputBuff = new byte[length];
                }else if(pooledFrame.inputBuff.length != length) {
                    pooledFrame.inputBuff = new byte[length];
                    decodedFrame = pooledFrame;
                }else{
                    decodedFrame = pooledFrame;
                }
                outputBuffer.get(decodedFrame.inputBuff,0,length);
                final byte[] fixedData =  TvuUtils.fixYuvLayout(decodedFrame.inputBuff, width,  height, codec);
                // Unless all four conditions hold, the frame is decoded and dropped, but its
                // output buffer is still released.
                if (frameCallback != null && struct.sendDecodedData && hasKeyFrame && struct.audioReceived) {
                    // The first delivered frame anchors the video clock: LOCAl_PARSE_START is
                    // posted once and firstVideoTime is recorded.
                    if (struct.firstVideoTime == 0) {
                        if (EventBusHolder.getInstance().getEventBus() != null) {
                            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAl_PARSE_START);
                        }
                        struct.firstVideoTime = System.nanoTime();
                        Logger.error("TVUDecoderVideo", "generateParsedData: firstVideoDecodedTime");
                    }
                    long consumerTimeStamp = struct.firstVideoTime + bufferInfo.presentationTimeUs;
                    // Lateness in ms. At perFrameDuration 40, anything over 80 is logged, but the
                    // timestamp passed on is unchanged.
                    long diff = (System.nanoTime() - consumerTimeStamp) / 1000_000;
                    if (diff > struct.perFrameDuration * 2) {
                        Logger.error("TVUDecoderVideo", "decodeVideo: need modify timestamp. diff = " + diff);
                    }
                    frameCallback.onFrame(fixedData, width, height, consumerTimeStamp, struct.threadId);
                    framePool.offer(decodedFrame);
                }
                // render is false because the codec has no surface, so frames leave only as bytes.
                codec.releaseOutputBuffer(outputBufferIndex, false);
                // Later polls wait 2000 µs; any negative index, including format or buffer change
                // notices, ends the loop.
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 2000);
            }
        } catch (IllegalStateException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each buffer holds w*h*3/2 bytes, a full 4:2:0 frame; 1280x720 gives 1,382,400.
     */
    private void allocateFramePool(int w, int h) {
        framePool.clear();
        for (int i = 0; i < 5; i++) {
            RawFrame rawFrame = new RawFrame();
            rawFrame.inputBuff = new byte[w * h * 3 / 2];
            framePool.offer(rawFrame);
        }
    }

    @Override
    public void setQueueCapacity(int capacity) {
        super.setQueueCapacity(capacity);
        outputQueue = new LinkedBlockingQueue<>(capacity);
    }

    public void onVideoInfo(int w, int h, double fps, String codecFourcc) {
        // Truncated to whole ms, so 29.97 fps gives 33, while videoFps rounds to 30 and becomes
        // the queue capacity. setSize runs before initCodec, whose buildFormat reads width and
        // height. Any fourcc other than h264 selects HEVC.
        struct.perFrameDuration = (int)(1000 / fps);
        Logger.debug("TVUDecoderVideo", String.format("onSetVideoInfo: %d * %d, %f , %s, %d", w, h, fps, codecFourcc, struct.perFrameDuration));
        struct.videoCodec = codecFourcc;
        struct.videoFps = (int) (0.5 + fps);
        struct.localFileResolution = String.format("%d * %d", w, h);
        setQueueCapacity(struct.videoFps);
        setSize(w, h);
        initCodec("h264".equals(codecFourcc) ? avcMimeType : hevcMimeType);
        allocateFramePool(w, h);
    }

    /**
     * Keeps the existing codec when the MIME type matches, otherwise builds a new one. The null
     * surface makes output arrive in byte buffers, and an IOException is only logged.
     */
    public void initCodec(String mimeType) {
        if (codec != null) {
            if (mimeType.equals(this.mimeType)) {
                return;
            }
        }
        try {
            this.mimeType = mimeType;
            codec = MediaCodec.createDecoderByType(this.mimeType);
            MediaFormat mediaFormat = buildFormat();
            if (this.callbackThread == null) {
                this.callbackThread = new HandlerThread("video decode callback " + struct.threadId);
            }
            if (!this.callbackThread.isAlive()) {
                this.callbackThread.start();
            }
            codec.configure(mediaFormat, null, null, 0);
            codec.start();
            Logger.debug("TVUDecoderVideo", "initCodec: " + codec.getName() + ",  " + mediaFormat.toString());
        } catch (IOException e) {
            Logger.error("TVUDecoderVideo", "initCodec: " + e.getMessage());
        }
    }

    public void queueFrame(byte[] frame, int ts, boolean isKeyFrame) {
        RawFrame rawFrame = new RawFrame();

        try {
            if (isKeyFrame) {
                hasKeyFrame = true;
            }
            rawFrame.inputBuff = frame;
            // Scaled by 1,000,000 into the nanoTime scale that DecodeThread compares against, so
            // ts 2 becomes 2,000,000,000; the long literal keeps the product out of int overflow.
            rawFrame.timestamp = ts * 1000L * 1000L;
            // Waits up to perFrameDuration*videoFps ms, about a second (33*30 = 990); on timeout
            // the packet is not queued.
            packetQueue.offer(rawFrame, struct.perFrameDuration * struct.videoFps, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    MediaFormat buildFormat() {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        return mediaFormat;
    }

    /**
     * running is set first so the loop does not exit at once. A Thread can start only once, so
     * stop nulls decodeThread and a fresh one is built here.
     */
    public void start() {
        running = true;
        if (decodeThread == null) {
            decodeThread = new DecodeThread();
        }
        packetQueue.clear();
        if (!decodeThread.isAlive()) {
            decodeThread.start();
        }
    }

    /**
     * Clearing running lets DecodeThread's loop end, and joining it before releaseCodec keeps the
     * codec from being used after release. Zeroing the first-frame times makes the next start
     * re-anchor both clocks.
     */
    public void stop() {
        running = false;
        hasKeyFrame = false;
        packetQueue.clear();
        outputQueue.clear();
        try {
            if (decodeThread != null) {
                decodeThread.join();
            }
            if (callbackThread != null) {
                callbackThread.quitSafely();
                callbackThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            decodeThread = null;
            callbackThread = null;
        }
        releaseCodec();
        struct.firstVideoTime = 0;
        struct.firstAudioTime = 0;
    }

    private class DecodeThread extends Thread {
        public DecodeThread() {
            super("VideoDecoderThread");
        }

        @Override
        public void run() {
            // Peeks so that a packet not yet due stays at the head. A packet is due once timestamp
            // + firstAudioTime + one frame duration has passed: at perFrameDuration 40, ts 1 s
            // plays 1.04 s after firstAudioTime. Otherwise the loop sleeps 5 ms.
            while (running) {
                RawFrame rawFrame = packetQueue.peek();
                try {
                    long now = System.nanoTime();
                    if (struct.audioReceived) {
                        if (struct.firstAudioTime == 0) {
                            struct.firstAudioTime = System.nanoTime();
                        }
                        if (rawFrame != null && rawFrame.timestamp + struct.firstAudioTime + struct.perFrameDuration * 1000 * 1000  <= now) {
                            // Polled again rather than reusing the peeked frame; the null check
                            // covers the queue being cleared by start or stop in between.
                            final RawFrame frame = packetQueue.poll();
                            if (frame != null) {
                                processFrame(frame);
                            }
                        } else {
                            Thread.sleep(5);
                        }
                    }else{
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
