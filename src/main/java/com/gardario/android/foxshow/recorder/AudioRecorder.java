package com.gardario.android.foxshow.recorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;

import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.mediaMind.NotFindEncodeCodecException;
import com.gardario.android.foxshow.util.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes queued PCM chunks to a FLAC file on its own thread, stopping after at most 30 seconds.
 */
public class AudioRecorder {
    private MediaCodec encoder;
    /**
     * Written by the caller's thread and read by the encode thread, so it must stay volatile.
     */
    private volatile boolean recording;
    private long startTime = 0;
    private long recorderTime = 0;
    private byte[] pendingData = null;
    /**
     * Holds at most 3 pending chunks; queueAudioData drops new data while the queue is full.
     */
    private BlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>(3);
    private boolean reachedMaxTime = false;
    /**
     * Set on the encode thread once the end of stream has gone into the codec, and once it has
     * come out of it.
     */
    private boolean inputEnded = false;
    private boolean outputEnded = false;
    private AudioRecorder.AudioEncodeThread encodeThread = null;
    private FileOutputStream outputStream;
    private String encodeFilePath;

    public AudioRecorder(int bitrate, int sampleRate, int channelConfig) throws NotFindEncodeCodecException {
        // Every instance uses the same file name, so a new recorder overwrites the previous
        // recording.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            encodeFilePath = Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + "/mediaMindAudio.flac";
        } else {
            encodeFilePath = TVUApplication.getAppContext().getCacheDir().getPath() + "/mediaMindAudio.flac";
        }

        Logger.error("AudioRecorderHelper", "AudioRecorderHelper: mEncodeAudioFilePath = " + encodeFilePath);
        try {
            outputStream = new FileOutputStream(encodeFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The constructor throws only when no FLAC encoder is listed; an IOException from creating
        // the codec is only printed.
        MediaCodecInfo mediaCodecInfo = findEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC);
        if (mediaCodecInfo == null) {
            throw new NotFindEncodeCodecException("not find specific encoder");
        }
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC);
            // The two mono-style configs give 1 channel, and every other value gives 2.
            int channel = (channelConfig == AudioFormat.CHANNEL_OUT_FRONT_CENTER || channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate,
                    channel);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first encoder whose types match mimeType ignoring case, or null.
     */
    private MediaCodecInfo findEncoderByType(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null; // no matching codec found!
    }

    /**
     * One pass feeds at most one queued chunk, then drains every output buffer that is ready into
     * the file.
     */
    private void encodeAudio() {
        try {
            //---------------------- step 1 ----------------------//
            //-----------get the available input buffer (byte array)
            long timeoutUs = 2000;
            ByteBuffer inputBuffer = null;
            int inputBufferIndex = encoder.dequeueInputBuffer(timeoutUs);
            if (inputBufferIndex >= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                } else {
                    inputBuffer = encoder.getInputBuffers()[inputBufferIndex];
                }
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    // Waits up to 50 ms for data after the codec has handed over an input buffer;
                    // none is taken after the end of stream or past the 30 s limit.
                    pendingData = inputEnded || reachedMaxTime ? null : audioQueue.poll(50, TimeUnit.MILLISECONDS);
                    if (pendingData != null) {
                        inputBuffer.put(pendingData);
                        // The presentation time is in microseconds: nanoTime / 1000.
                        encoder.queueInputBuffer(inputBufferIndex, 0,
                                pendingData.length,
                                System.nanoTime() / 1000, 0);
                        pendingData = null;
                    } else if (!inputEnded) {
                        // Without data the buffer goes back empty, so the codec keeps its input
                        // buffers; after a stop or the limit it carries the end of stream.
                        inputEnded = !recording || reachedMaxTime;
                        encoder.queueInputBuffer(inputBufferIndex, 0, 0, System.nanoTime() / 1000,
                                inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
            } else {
                Logger.error("AudioRecorderHelper", "  --No avaliable input buffer");
            }

            //---------------------- step 2 ----------------------//
            //-----------get the available output buffer array
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            timeoutUs = 2000;
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            // Any negative index ends the drain, including the try-again and format-change codes.
            while (outputBufferIndex >= 0) {
                //---------------------- step 3 ----------------------//
                //-----------get the output cached array
                ByteBuffer outputBuffer;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                } else {
                    outputBuffer = encoder.getOutputBuffers()[outputBufferIndex];
                }
                byte[] chunk = new byte[bufferInfo.size];
                if (outputBuffer != null) {
                    outputBuffer.get(chunk);
                    outputStream.write(chunk);
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                }
                // Each output buffer has to be released, or the encoder runs out of buffers and
                // stalls.
                encoder.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }
        } catch (Exception e) {
            // An exception ends only this pass; the thread loop calls encodeAudio again.
            Logger.error("AudioRecorderHelper", "audioEncode: " + e.getMessage());
        }
    }

    public long getRecorderTime() {
        return recorderTime;
    }

    public void queueAudioData(byte[] data) {
        audioQueue.offer(data);
    }

    public String getEncodeFilePath() {
        return encodeFilePath;
    }

    public void startRecorder() {
        recording = true;
        // These are reset before the thread starts, so the run loop sees recording set.
        reachedMaxTime = false;
        startTime = System.currentTimeMillis();
        Logger.error("AudioRecorderHelper", "startRecorder: AudioEncodeThread Start");
        // The thread is created only when null; stopRecorder nulls it after join, so each start
        // gets a fresh Thread.
        if (encodeThread == null)
            encodeThread = new AudioEncodeThread("audio-recorder-thread");
        encodeThread.start();
    }

    public void stopRecorder() {
        recording = false;

        // At the 30 s limit the thread has already stored the elapsed time, so it is kept here.
        if (!reachedMaxTime) {
            recorderTime = System.currentTimeMillis() - startTime;
        }
        Logger.error("AudioRecorderHelper", "stopRecorder: isRecording = " + recording + "--recorderTime=" + recorderTime);
        try {
            if (encodeThread != null) {
                // Join first, so the thread has fed what is still queued and drained the codec to
                // its end of stream, and encodeAudio is no longer using the codec when it gets
                // stopped and released.
                encodeThread.join();
                encodeThread = null;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        encoder.stop();
        encoder.release();
        encoder = null;
        try {
            // outputStream stays null when the file could not be opened.
            if (outputStream != null) outputStream.close();
            outputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    class AudioEncodeThread extends Thread {
        AudioEncodeThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
            // The encoder is started on the encoding thread, just before the loop.
            encoder.start();
            while (recording) {
                long elapsed = System.currentTimeMillis() - startTime;
                // The cap is 30 * 1000 = 30,000 ms; recorderTime then holds the actual elapsed
                // value, e.g. 30,002.
                if (elapsed >= 30 * 1000) {
                    reachedMaxTime = true;
                    recorderTime = elapsed;
                    Logger.error("AudioRecorderHelper", "run: " + Thread.currentThread().getName() + "--Recording reaches maximum time!");
                    break;
                }
                encodeAudio();
            }
            // After a stop or the limit, passes go on until the end of stream is out of the codec,
            // so the chunks still queued and the codec's last frames reach the file; at most 50
            // passes, so the join in stopRecorder stays short.
            for (int i = 0; i < 50 && !outputEnded; i++) {
                encodeAudio();
            }
        }
    }


}
