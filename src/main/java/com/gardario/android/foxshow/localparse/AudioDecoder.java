/*
 * Decodes AAC packets from a local-file parse on a thread of its own and hands the PCM to an audio
 * recorder. Packets arrive through queuePacket into the inherited packetQueue. The decode thread
 * holds each packet until its timestamp, offset by the first decoded video frame time in the
 * shared DecoderStruct, has passed, then feeds MediaCodec and drains all ready output. Output
 * reaches the recorder only while struct.sendDecodedData is set: through a native resampler when
 * the stream rate differs from the recorder's, otherwise through native packing into fixed chunks.
 * onAudioInfo must run before startDecoding because it creates the queue and the codec, and
 * stopDecoding joins the thread before releasing the codec and the resampler.
 */
package com.gardario.android.foxshow.localparse;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class AudioDecoder extends BaseDecoder {
    private String mimeType2 = MediaFormat.MIMETYPE_AUDIO_AAC;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private AudioRecorder2 recorder;
    private AudioDecodeThread decodeThread;
    private boolean resampleConfigured = false;// whether the native resampler is configured
    private int inputSampleRate = 44100;// resampler input sample rate
    private int outputSampleRate = 48000;// resampler output sample rate
    private int channelCount2 = 2;// resampler channel count
    private int resampleId = 0;// thread id passed when closing the resampler
    /**
     * With the fixed two channels, the resampler is configured for 3840 / (2 * 2) = 960 per chunk.
     */
    private int outputChunkSize = 3840;// size of each output chunk in bytes

    public AudioDecoder(DecoderStruct struct) {
        super(struct);
    }

    /**
     * Submits one packet to the codec, then drains every output buffer that becomes ready within
     * the timeout; a packet is dropped with a log if no input buffer frees up in time.
     */
    private void decodePacket(RawFrame frame) {
        // MediaCodec takes this timeout in microseconds, so each dequeue waits at most 2 ms.
        long timeOut = 2000;
        //初始化所有的输入缓冲区
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            //dequeueInputBuffer（time）需要传入一个时间值，-1表示一直等待；0表示不需要等待，立马返回，
            int inputBufferIndex = codec.dequeueInputBuffer(timeOut);
            if (inputBufferIndex >= 0) {
                // 绑定一个被空的，可写的输入缓存byteBuffer到client
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                //Clear the buffer, set limit to capacity again.
                inputBuffer.clear();
                //Reset the position to zero.
                inputBuffer.rewind();
                // 往inputBuffer中存入需要解码的数据
                inputBuffer.put(frame.inputBuff);
                // 把输入缓冲塞回去给MediaCodec
                codec.queueInputBuffer(inputBufferIndex, 0, frame.inputBuff.length, frame.timestamp, 0);
            } else {
                // The packet is discarded here, not requeued, because the decode thread has
                // already polled it off the queue.
                Logger.error("TVUDecoderAudio", "Audio No avaliable input buffer");
            }
        } catch (IllegalStateException e) {
            // A codec that is not in the executing state, for example one already released, throws
            // here; the packet is lost but the thread keeps running.
            Logger.error("TVUDecoderAudio", "Audio decoder getInputBuffers:exception: " + e.getMessage());
        }
        //初始化所有的输出缓冲区
        try {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            //Returns the index of an output buffer that has been successfully
            //decoded or one of the INFO_* constants.
            //用来查询是否有一帧已经成功解码.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeOut);
            // Negative results are MediaCodec's try-again and format- or buffers-changed codes,
            // and any of them ends the drain for this packet.
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.size - bufferInfo.offset);
                // The bytes are copied out so the codec buffer can be released right after.
                byte[] data = new byte[bufferInfo.size - bufferInfo.offset];
                outputBuffer.get(data);
                // Decoded data is still drained and released when nothing is sent, so the codec
                // does not run out of output buffers.
                if (recorder != null && struct.sendDecodedData) {
                    if (channelCount == 1) {// mono data is converted by the recorder
                        data = recorder.interleaveChannels(data);
                    }
                    // Set up once per decoding session, and only when the stream rate differs from
                    // the recorder's, e.g. 44100 in and 48000 out; with equal rates the packing
                    // branch is used instead.
                    if (!resampleConfigured && sampleRate != recorder.getSampleRate()) {
                        Logger.error("TVUDecoderAudio", "setVideoPara: restart audio recorder!");
                        inputSampleRate = sampleRate;
                        outputSampleRate = recorder.getSampleRate();
                        // Both sides use channelCount2, which stays 2 because mono input was
                        // interleaved above; the last argument is 3840 / (2 * 2) = 960, and a
                        // return of 0 marks success.
                        boolean config = TVUEngine.getInstance().native_resample_config(inputSampleRate, channelCount2, 2, outputSampleRate, channelCount2, outputChunkSize / (channelCount2 * 2)) == 0;
                        resampleConfigured = config;
                        // The configuring thread's id is kept so stopDecoding can close the
                        // resampler for it.
                        resampleId = android.os.Process.myTid();
                    }
                    if (resampleConfigured) {
                        // The whole decoded buffer is pushed once, then outputChunkSize bytes are
                        // pulled repeatedly.
                        TVUEngine.getInstance().native_resample_convert(data, data.length);
                        int returnStatus = 11;
                        // Pulls continue while the native call returns 11; every pulled buffer,
                        // including the one from the final call, goes to the recorder with the
                        // same presentation time.
                        while (returnStatus == 11) {
                            byte[] ret = new byte[outputChunkSize];
                            returnStatus = TVUEngine.getInstance().native_resample_receive_convert_data(ret);
                            recorder.setAudioData(ret, bufferInfo.presentationTimeUs, struct.threadId);
                        }
                    } else {
                        int returnStatus = 11;
                        while (returnStatus == 11) {
                            byte[] ret = new byte[outputChunkSize];
                            // Same pull loop as the resampled branch, but it packs the decoded
                            // bytes into outputChunkSize chunks with no rate conversion.
                            returnStatus = TVUEngine.getInstance().native_pack_data(data, ret);
                            recorder.setAudioData(ret, bufferInfo.presentationTimeUs, struct.threadId);
                        }
                    }
                }
                // Releasing without rendering returns the buffer to the codec; without this,
                // dequeueOutputBuffer stalls once the codec has handed out all its buffers.
                codec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeOut);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAudioParams(int sampleRate, int channelCount, byte[] codecSpecificData) {
        super.setAudioParams(sampleRate, channelCount, codecSpecificData);
    }

    public void setRecorder(AudioRecorder2 recorder) {
        this.recorder = recorder;
    }

    /**
     * Creates and starts an AAC decoder from the current sampleRate, channelCount and
     * codecSpecificData, so setAudioParams must come first. It returns early only when a codec
     * already exists and the given mime type is AAC. A creation failure is logged and leaves codec
     * unchanged.
     */
    public void initCodec(String mimeType) {
        if (codec != null && mimeType.equals(mimeType2)) {
            return;
        }
        try {
            codec = MediaCodec.createDecoderByType(mimeType2);
            MediaFormat format = createFormat();
            codec.configure(format, null, null, 0);
            codec.start();
            Logger.debug("TVUDecoderAudio", "initCodec: " + codec.getName() + ",  " + format.toString());
        } catch (IOException e) {
            Logger.error("TVUDecoderAudio", "initCodec: " + e.getMessage());
        }
    }

    public void onAudioInfo(String mimeType, int sampleRate, int channelCount, byte[] codecSpecificData) {
        Logger.debug("TVUDecoderAudio", "onSetAudioInfo: " + sampleRate + ",   " + channelCount + ",    " + Arrays.toString(codecSpecificData));
        // Replaces packetQueue with a new 120-slot queue, dropping anything already queued; once
        // it is full, offer in queuePacket drops new packets.
        setQueueCapacity(120);
        setAudioParams(sampleRate, channelCount, codecSpecificData);
        initCodec(mimeType);
        // Copied into the shared struct, where other code reads the stream's parameters.
        struct.audioCodec = mimeType;
        struct.audioChannelCount = channelCount;
        struct.audioSampleRate = sampleRate;
    }

    /**
     * Only queues the packet, never decodes it, and the packet is dropped if the queue is full.
     */
    public void queuePacket(byte[] packet, int timestamp) {
        RawFrame frame = new RawFrame();
        struct.audioReceived = true;
        frame.inputBuff = packet;
        // Cast to long before multiplying so large values do not overflow int: 3000 becomes
        // 3,000,000,000, past int's maximum. The decode thread compares the result against
        // System.nanoTime offsets.
        frame.timestamp = (long) timestamp * 1000 * 1000;
        packetQueue.offer(frame);
    }

    MediaFormat createFormat() {
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(mimeType2, sampleRate, channelCount);
        if (codecSpecificData != null) {
            // csd-0 is set only when configuration bytes were supplied.
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(codecSpecificData));
        }
        return mediaFormat;
    }

    /**
     * running is set before the thread starts so its loop does not exit at once; an existing live
     * thread is reused, and the queue is cleared so packets from an earlier stream are not played.
     */
    public void startDecoding() {
        running = true;
        if (decodeThread == null)
            decodeThread = new AudioDecodeThread();
        packetQueue.clear();
        // Guards against calling start on a thread that is already running, which Thread forbids.
        if (!decodeThread.isAlive())
            decodeThread.start();
    }

    /**
     * Order matters: clearing running and the queue ends the loop, join waits for the thread, and
     * only then are the codec and resampler released, so the thread never touches them afterwards.
     */
    public void stopDecoding() {
        running = false;
        struct.audioReceived = false;
        packetQueue.clear();
        if (recorder != null) {
            recorder.clearEncodeQueue();
        }
        try {
            if (decodeThread != null) {
                decodeThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            decodeThread = null;
        }
        releaseCodec();
        // The flag is reset so the next session configures the resampler again for its own rates.
        if (resampleConfigured) {
            resampleConfigured = false;
            TVUEngine.getInstance().native_resample_close(resampleId);
            resampleId = 0;
        }
    }

    private class AudioDecodeThread extends Thread {
        public AudioDecodeThread() {
            super("AudioDecoderThread");
        }

        @Override
        public void run() {
            // running is checked on every pass, so stopDecoding takes effect within one sleep or
            // one dequeue timeout.
            while (running) {
                // Peek leaves the packet queued until it is due, which keeps packet order while
                // waiting.
                RawFrame frame = packetQueue.peek(); // no remove
                try {
                    long led = System.nanoTime();
                    // Waits while there is no packet, no video frame has been decoded yet
                    // (firstVideoTime is 0), or the packet is not due. A packet is due once
                    // firstVideoTime + timestamp + perFrameDuration * 1,000,000 is before now;
                    // with perFrameDuration 33, a packet at 40,000,000 is held until 73,000,000 ns
                    // after the first video frame.
                    if (frame == null || struct.firstVideoTime == 0L || struct.firstVideoTime + frame.timestamp + struct.perFrameDuration * 1000L * 1000L >= led) {
                        Thread.sleep(5);
                        continue;
                    }
                    // Removes the packet just checked; the timeout covers the queue being cleared
                    // in the meantime.
                    frame = packetQueue.poll(20, TimeUnit.MILLISECONDS);   // wait up to 20ms
                    // Align the audio timestamp with the first decoded video frame.
                    if (frame != null) {
                        frame.timestamp += struct.firstVideoTime;
                        decodePacket(frame);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
