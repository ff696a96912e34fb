/*
 * Plays encoded audio/3gpp frames, 8 kHz mono, pushed in by the engine, as 16-bit PCM on the
 * voice-call stream. The constructor sets up the decoder and an AudioTrack and registers
 * onAudioData with the engine, and start() then starts the track, the decoder and the decode
 * thread. onAudioData runs on the engine's thread and only queues frames. The decode thread takes
 * them from inputQueue, feeds MediaCodec, writes what comes out to the AudioTrack and hands each
 * used frame back through freeFrameQueue for reuse. stop() undoes all of it and puts the audio
 * mode back to normal.
 */
package com.gardario.android.foxshow.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {
    private String tag = "TVUAudioPlayer_ifb";
    private Context context;
    private MediaCodec decoder;
    private MediaFormat mediaFormat;
    int charBufferLength = 32;
    private byte[] pcmBuffer = null;
    /**
     * Time of the last rate log, in microseconds from System.nanoTime; receivedFrameCount is reset
     * at each log.
     */
    private long lastReportTime = 0;
    private int receivedFrameCount;
    private String mimeType = "audio/3gpp";
    private int channelCount = 1;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Both queues hold at most 5 frames. A full inputQueue drops the new frame in onAudioData, and
     * a full freeFrameQueue lets the used frame go to the garbage collector.
     */
    private int queueCapacity = 5;
    private BlockingQueue<RawFrame> inputQueue = new LinkedBlockingQueue<>(queueCapacity);
    private BlockingQueue<RawFrame> freeFrameQueue = new LinkedBlockingQueue<>(queueCapacity);
    /**
     * Loop condition of the decode thread: set before the thread starts and cleared by stop(), so
     * the thread leaves within one 200 ms poll.
     */
    private boolean playing = false;
    /**
     * Reused by every decodeFrame call; only the decode thread touches it.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * The thread is created once per instance, and a Thread can be started only once, so start
     * works once.
     */
    private AudioPlayer.AudioDecodeThread decodeThread = new AudioPlayer.AudioDecodeThread();
    AudioTrack audioTrack;
    /**
     * Filled by createAudioTrack; the track is given four times the minimum.
     */
    int minBufferSize = 0;
    int trackBufferSize = 0;


    public AudioPlayer(Context context) {
        this.context = context;
        configureDecoder();
        createAudioTrack();
        prepare();
        // Frames the engine delivers go to onAudioData, which queues them for the decode thread.
        TVUEngine.getInstance().setIfbDataListener(this::onAudioData);
    }

    /**
     * Runs on the decode thread: pushes one frame into the codec, then drains to the AudioTrack
     * every output that is ready within 2 ms of each wait. If no input buffer frees up within 2
     * ms, the frame is skipped and not retried. An IllegalStateException in either half is logged,
     * and the other half still runs.
     */
    private void decodeFrame(RawFrame frame) {
        try {
            // get input buffers from decoder
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer inputBuffer;

            long timeoutUs = 2000;
            // get the decoder input buffer index;
            int inIndex = decoder.dequeueInputBuffer(timeoutUs);
            if (inIndex >= 0) {
                // From Lollipop on, getInputBuffer returns a cleared buffer by index; older
                // releases index into the array fetched above, which has to be cleared by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = decoder.getInputBuffer(inIndex);
                } else {
                    inputBuffer = inputBuffers[inIndex];
                    inputBuffer.clear();
                }
                if (inputBuffer != null)
                    inputBuffer.put(frame.inputBuff);
                // The length comes from the frame's array, and the timestamp is the microsecond
                // arrival time set in onAudioData.
                decoder.queueInputBuffer(inIndex, 0, frame.inputBuff.length, frame.timestamp, 0);
            } else {
                Logger.debug(tag, "No avaliable audio input buffer");
            }
        } catch (IllegalStateException e) {
            Logger.error(tag, "audio decoder getInputBuffers:exception");
        }

        try {
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            // get the decoder output buffer index
            long timeoutUs = 2000;
            int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            // Any negative index, including the try-again and format-change codes, ends the drain
            // until the next frame.
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    outputBuffer = decoder.getOutputBuffer(outputBufferIndex);
                } else {
                    outputBuffer = outputBuffers[outputBufferIndex];
                }
                if (outputBuffer != null) {
                    // An output larger than what the buffer still holds is logged and dropped, but
                    // the buffer is still released below.
                    if (bufferInfo.size <= outputBuffer.remaining()) {
                        // Grown when an output is larger than it, and every write uses the
                        // output's size; stop() resets it to null.
                        if (pcmBuffer == null || pcmBuffer.length < bufferInfo.size)
                            pcmBuffer = new byte[bufferInfo.size];
                        // get the decoded data
                        outputBuffer.get(pcmBuffer, 0, bufferInfo.size);
                        // write the data to audio output stream
                        audioTrack.write(pcmBuffer, 0, bufferInfo.size);
                    } else {
                        Logger.error(tag, "audio decoder abnormal decode size:" + bufferInfo.size + " remain size:" + outputBuffer.remaining());
                    }
                }
                // release the buffer
                decoder.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }
        } catch (IllegalStateException e) {
            Logger.error(tag, "audio decoder getOutputBuffers:exception");
            e.printStackTrace();
        }
    }

    /**
     * Creates and configures the decoder for mimeType at sampleRate and channelCount, with no
     * surface or crypto. Failures are logged and not rethrown, so the constructor still goes on to
     * create the track.
     */
    public void configureDecoder() {
        try {
            decoder = MediaCodec.createDecoderByType(mimeType);
            mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
            mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            decoder.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            Logger.error(tag, "codec failed configuration.");
            return;
        }

        Logger.debug(tag, "Audio Decoder configured with format:" + mediaFormat);
    }

    public void start(boolean paused) {
        Logger.debug(tag, "start()");
        // Must be set before the thread starts, since run() leaves at once while it is false.
        playing = true;
        audioTrack.play();
        decoder.start();
        decodeThread.start();
    }

    /**
     * Called by the engine for each incoming frame. It reuses a frame from freeFrameQueue when one
     * is free, stamps it with the arrival time in microseconds and queues it. The frame ends up
     * holding a reference to data itself, not a copy, and the length the decoder uses is
     * data.length.
     */
    public void onAudioData(byte[] data, final int size, int padding) {
        long current = System.nanoTime() / 1000;
        // Logs the count about once a second: more than 1,000,000 µs must have passed since the
        // last log, e.g. the last log at 5,000,000 and now 6,000,001.
        if (current - lastReportTime > 1000000L) {
            Logger.debug(tag, "readAudioEncodedData received audio frames = " + receivedFrameCount + "/sec");
            lastReportTime = current;
            receivedFrameCount = 0;
        } else
            receivedFrameCount++;
        RawFrame inputFrame = freeFrameQueue.poll();
        if (inputFrame == null)
            inputFrame = new RawFrame();
        if (inputFrame.inputBuff == null || inputFrame.inputBuff.length != size)
            inputFrame.inputBuff = new byte[size];
        inputFrame.timestamp = current;
        inputFrame.inputBuff = data;

        // offer returns at once; when 5 frames are already waiting, this one is dropped.
        inputQueue.offer(inputFrame);
    }

    public void prepare() {

    }

    public void createAudioTrack() {
        // Smallest buffer the device accepts for 8 kHz mono 16-bit output.
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        trackBufferSize = minBufferSize;
        char[] cbuffer = new char[charBufferLength];
        Logger.debug(tag, "mAudioMinBufferSize:" + minBufferSize);
        try {
            // Streaming track on the voice-call stream, buffered at four minimum sizes: a minimum
            // of 640 bytes would give 2560. If the arguments are refused, audioTrack stays null.
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, audioFormat, 4 * trackBufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Logger.error(tag, "new AudioRecord failed.");
            return;
        }
        Logger.debug(tag, "create AudioTrack:" + audioTrack);
    }

    /**
     * Tears down in an order that keeps the decoder unused while it is released: clear playing and
     * the engine listener so no new frames arrive, join the decode thread, then stop and release
     * the decoder. If that part throws, the AudioTrack is still stopped and released after it.
     */
    public void stop(boolean close) {
        playing = false;
        try {
            TVUEngine.getInstance().setIfbDataListener(null);
            decodeThread.join();
            Logger.debug(tag, "Stop and release resource mAudioCodec");
            decoder.stop();
            decoder.release();
            decoder = null;
            Logger.debug(tag, "wait audio decoder thread exit successfully");
        } catch (Exception e) {
            Logger.debug(tag, "Stop audio player got exception");
            e.printStackTrace();
        }

        Logger.debug(tag, "Stop and release AudioTrack");
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;

        // Leaves the device in normal audio mode with the speakerphone on.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        pcmBuffer = null;
    }

    private class AudioDecodeThread extends Thread {
        @Override
        public void run() {
            // Runs the decode loop at background priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                currentThread().setName("ifbaudiodecoder");
                while (playing) {
                    // The 200 ms timeout lets the loop recheck playing even when no frames come
                    // in.
                    RawFrame frame = inputQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        decodeFrame(frame);
                        // Returns the frame for reuse by onAudioData.
                        freeFrameQueue.offer(frame);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag, which catching InterruptedException cleared.
                currentThread().interrupt();
            } finally {
                Logger.debug(tag, "Exit Audio Decoder thread");
            }
        }
    }
}
