/*
 * Wraps an Android MediaCodec H.264 decoder that renders to a Surface; setSurface must come before
 * initCodec, which rebuilds, configures and starts the codec and marks it ready. decodeFrame
 * queues one frame and drains all ready output, rendering each buffer, copying its bytes, counting
 * decoded frames per second into RvfVideoHelper.decodedFps and posting a first-frame event once.
 * releaseCodec resets this state so hasFirstFrame is false again, and decodeFrame does nothing
 * until the next initCodec.
 */
package com.gardario.android.foxshow.rvf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

public class VideoDecoder {
    private Surface surface = null;
    private MediaCodec codec;                         // 解码器
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo(); // 解码的byte信息
    /**
     * Volatile because decodeFrame runs on the video playback thread while initCodec and
     * releaseCodec may run on other threads.
     */
    private volatile boolean ready;                   // 是否已经初始化

    private int width, height;//视频的长度和宽度

    /**
     * Stays true until the first output buffer is drained; RvfVideoHelper uses this state to hold
     * audio back.
     */
    private boolean firstFrame = true;       // 是否是第一帧

    private long windowStart = 0;            // 计时起始时间戳
    private long lastFrameTime = 0;          // 上一帧时间
    private int framesInWindow = 0;          // 一秒内解码的帧数
    private byte[] outputBuffer = null;      // 视频输出数据

    /**
     * The width and height size the MediaFormat built in initCodec.
     */
    public VideoDecoder(int w, int h, int threads){
        this.width = w;
        this.height = h;
    }

    /**
     * 释放解码器.
     */
    protected void releaseCodec() {
        if (this.codec != null) {
            this.outputBuffer = null;           // 清空缓冲区
            this.lastFrameTime = 0;             // 重置上一帧时间
            // Resetting this makes hasFirstFrame false, so audio stops being queued until a new
            // codec decodes a frame.
            this.firstFrame = true;           // 重置第一帧
            try {
                // Flushing first discards pending input and output buffers before the codec is
                // stopped.
                this.codec.flush();
            } catch (Exception ex) {
                Logger.error("VideoDecoder", "flush codec error:" + ex.getMessage());
                this.codec = null;
            }
            try {
                this.codec.stop();
                this.codec.release();
            } catch (Exception ex) {
                Logger.error("VideoDecoder", "close codec error: " + ex.getMessage());
            } finally {
                this.codec = null;
                this.ready = false;
            }
        }
    }

    public void setSurface(Surface surface){

        this.surface = surface;
    }


    /**
     * 解码接口
     */
    protected void decodeFrame(final RawFrame rawFrame) {
        try {
            if (this.codec == null || !ready) {
                return;
            }

            // 解码视频数据
            // 等待时间为 1 ms
            Long timeout = 1000L;

            // 1. 申请解码缓冲区
            // 若申请成功则将带解码的数据拷贝到缓冲区中
            // 提交给解码器并且释放缓冲区
            int inputBufferId = codec.dequeueInputBuffer(timeout);
            // If no input buffer frees up within the timeout, this frame is dropped and not
            // retried, but ready output is still drained below.
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);

                if (inputBuffer != null) {
                    inputBuffer.clear();
                    inputBuffer.rewind();
                    inputBuffer.put(rawFrame.inputBuff);
                }

                // The presentation time is the frame's rebased timestamp from RvfVideoHelper.
                codec.queueInputBuffer(
                        inputBufferId
                        , 0
                        , rawFrame.inputBuff.length
                        , rawFrame.timestamp
                        , 0);
            }

            // 2. 从解码缓存区中拷贝解码后的数据
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, timeout);
            // Drains every buffer that is ready; any negative result, such as try-again or a
            // format or buffer change notice, ends the loop.
            while (outputBufferId >= 0) {
                ByteBuffer byteBuffer = codec.getOutputBuffer(outputBufferId);
                //这里使用到指向队列的输出缓冲区拷贝视频数据
                if (byteBuffer != null) {
                    byteBuffer.position(bufferInfo.offset);
                    // The buffer's position and limit bound the bytes that get copies into
                    // outputBuffer.
                    byteBuffer.limit(bufferInfo.size - bufferInfo.offset);
                    {
                        // The copy array is reused while the decoded size stays the same and is
                        // reallocated only when the size changes.
                        if (outputBuffer == null || outputBuffer.length != bufferInfo.size - bufferInfo.offset) {
                            outputBuffer = new byte[bufferInfo.size - bufferInfo.offset];
                        }
                        byteBuffer.get(outputBuffer);
                    }
                }

                if (firstFrame) {
                    firstFrame = false;
                    final EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                    if (eventBus != null){
                        eventBus.post(RvfMessageType.RVF_MSG_DECODE_FIRST_FRAME);
                    }
                }
                // 释放数据接口
                codec.releaseOutputBuffer(outputBufferId, true);
                // 3. 尝试获取下一偵数据
                outputBufferId = codec.dequeueOutputBuffer(bufferInfo, timeout);
                // Decoded-frame rate uses a one-second wall-clock window that starts at the first
                // drained buffer after a release.
                if (lastFrameTime == 0){
                    lastFrameTime = System.currentTimeMillis();
                    windowStart = lastFrameTime;
                }
                lastFrameTime = System.currentTimeMillis();
                if (lastFrameTime - windowStart < 1000){
                    framesInWindow++;
                } else {
                    RvfVideoHelper.decodedFps = framesInWindow;
                    framesInWindow = 0;
                    windowStart = lastFrameTime;
                }
            }
        } catch (Exception e) {
            Logger.error("VideoDecoder", "decode_process: " + e.getMessage());
        }
    }

    /**
     * 初始化解码器.
     */
    public void initCodec() {
        try {
            releaseCodec();

            // On devices whose manufacturer string is exactly "HUAWEI" the software decoder is
            // chosen by name; other devices get the default AVC decoder.
            if (Build.MANUFACTURER.equals("HUAWEI")){
                codec = MediaCodec.createByCodecName("OMX.google.h264.decoder");
            }else{
                codec = MediaCodec.createDecoderByType("video/avc");
            }

            //设置视频格式的参数，MIME那一个字符串即就是类型，w和h是视频的宽和高
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc",width, height);
            //入参格式: 配置格式 相关参数 渲染的surface 0为解码
            codec.configure(mediaFormat, surface, null, 0);
            codec.start();
            Logger.error("VideoDecoder", "init video decoder, format:" + mediaFormat + ", codec name = " + codec.getName());
            // ready is set only after start succeeds; if anything throws, it stays false and
            // decodeFrame keeps returning early.
            ready = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean hasFirstFrame(){
        return !firstFrame;
    }
}
