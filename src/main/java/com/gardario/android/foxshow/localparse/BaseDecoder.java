/*
 * Shared state and setup for decoders: the MediaCodec, the bounded packet queue, stream parameters
 * and the running flag that decode threads read. Subclasses set parameters, create the queue with
 * setQueueCapacity and then the codec, and releaseCodec empties the queue and discards the codec.
 */
package com.gardario.android.foxshow.localparse;

import android.media.MediaCodec;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseDecoder {
    public MediaCodec codec;
    /**
     * Null until setQueueCapacity is called.
     */
    public BlockingQueue<RawFrame> packetQueue;
    public String mimeType = "video/avc";
    public int width = 1280, height = 720;
    public int sampleRate = 48000, channelCount = 2;
    public byte[] codecSpecificData;
    public FrameCallback frameCallback;
    /**
     * Decode loops poll this flag, so clearing it is how their threads are told to finish.
     */
    public boolean running = false;
    public DecoderStruct struct;


    public BaseDecoder(DecoderStruct struct) {
        this.struct = struct;
    }


    /**
     * Empties the queue, then flushes and releases the codec. If flush throws, codec is set to
     * null and release is skipped; in every path codec ends up null.
     */
    public void releaseCodec() {
        if (packetQueue != null) {
            packetQueue.clear();
        }
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                Logger.error("TVUDecoder", "releaseCodec: flush codec error: " + e.getMessage());
                codec = null;
            }

            try {
                if (codec != null)
                    codec.release();
            } catch (Exception e) {
                Logger.error("TVUDecoder", "releaseCodec: close codec error: " + e.getMessage());
            } finally {
                codec = null;
            }
        }
    }


    public void setQueueCapacity(int capacity) {
        // A new queue replaces the old one, so packets in the old queue are dropped.
        packetQueue = new LinkedBlockingQueue<>(capacity);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAudioParams(int sampleRate, int channelCount, byte[] codecSpecificData) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codecSpecificData = codecSpecificData;
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }
}
