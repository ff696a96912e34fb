/*
 * Decodes AAC frames with a MediaCodec and plays the resulting 16-bit PCM through a streaming
 * AudioTrack. setAudioParams must be called first: it stores the sample rate and channel count,
 * builds the codec with a two-byte config as csd-0, and starts the track; until then decode
 * returns at once because no decoder exists. Each decode call queues one RawFrame and then drains
 * the available output buffers into a reused pcmBuffer, which is written to the track.
 * releaseCodec zeroes the stored parameters, so a later setAudioParams rebuilds both the codec and
 * the track.
 */
package com.gardario.android.foxshow.rvf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioDecoder {

	private int channelCount = 0;
	private int sampleRate = 0;
	private String mimeType = "audio/mp4a-latm";
	private MediaCodec decoder = null;
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private boolean configured = false;
	private AudioTrack audioTrack;
	private long lastRateTime = 0;

	private long lastOutputTime = 0;
	private int frameCount = 0;
	private byte[] pcmBuffer = null;
	private MediaFormat format;
	private volatile boolean ready;

	// AAC AudioSpecificConfig: object type, sample-rate index and channel configuration
	private byte[] buildAacConfig() {
		byte[] infoData = new byte[2];
		// Any rate other than 48000 keeps index 4. For 48000 stereo, freIndex 3 gives byte 0 =
		// 0x10 + 1 = 0x11 and byte 1 = (1 << 7) + (2 << 3) = 0x90.
		int freIndex = 4;
		if (sampleRate == 48000) {
			freIndex = 3;
		}
		// Any channel count other than 2 is encoded as configuration 1.
		int chanelConfig = channelCount == 2 ? 2 : 1;
		infoData[0] = (byte) ((0x10 + (freIndex >> 1)) & 0xff);
		infoData[1] = (byte) ((((freIndex & 0x01) << 7) + (chanelConfig << 3)) & 0xff);
		return infoData;
	}

	private void initDecoder() {
		try {
			decoder = MediaCodec.createDecoderByType(mimeType);
			format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
			byte[] infoData = buildAacConfig();
			Logger.debug("AudioDecoder", "initMediaCodec: " + Arrays.toString(infoData));
			ByteBuffer keyBuffer = ByteBuffer.wrap(infoData);
			format.setByteBuffer("csd-0", keyBuffer);
			decoder.configure(format, null, null, 0);
			decoder.start();
			// decode checks ready, so it is set only once the codec has started.
			ready = true;
			Logger.error("AudioDecoder", "initMediaCodeC: " + format);
			// 音频播放设置
			int channelConfig = (channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
			// The minimum buffer size reported for these settings is used directly as the track's
			// buffer size.
			int minBuffSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, minBuffSize, AudioTrack.MODE_STREAM);
			audioTrack.play();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setAudioParams(int sampleRate, int channelCount) {
		// Repeating the same values does nothing, so callers may call this for every frame.
		if (sampleRate != this.sampleRate || channelCount != this.channelCount) {
			this.channelCount = channelCount;
			this.sampleRate = sampleRate;

			Logger.debug("AudioDecoder", "setAudioParam: audio configuration changes!");
			if (configured) {
				configured = false;
				releaseCodec();
			}
			initDecoder();
			configured = true;
		}
	}

	protected void decode(RawFrame rawFrame) {
		if (decoder == null || !ready) {
			return;
		}
		// Dequeue timeouts are in microseconds, so both waits last at most 2 µs.
		Long timeout = 2L;
		try {
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			int inIndex = decoder.dequeueInputBuffer(timeout);
			if (inIndex >= 0) {
				ByteBuffer buffer = inputBuffers[inIndex];
				if (buffer != null) {
					buffer.put(rawFrame.inputBuff);
				}
				// The whole frame is queued with its timestamp as the presentation time. If no
				// input buffer is free, the frame is dropped and only logged.
				decoder.queueInputBuffer(inIndex, 0, rawFrame.inputBuff.length, rawFrame.timestamp, 0);
			} else {
				Logger.error("AudioDecoder", "Audio No avaliable input buffer");
			}
		} catch (IllegalStateException e) {
			Logger.error("AudioDecoder", "Audio decoder getInputBuffers:exception: " + e.getMessage());
		}

		try {

			ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
			int outIndex = decoder.dequeueOutputBuffer(bufferInfo, timeout);
			// The loop runs until dequeue returns a negative code, including the format-changed
			// and buffers-changed codes.
			while (outIndex >= 0) {
				ByteBuffer buffer = outputBuffers[outIndex];
				if (null != buffer) {
					buffer.position(bufferInfo.offset);
					buffer.limit(bufferInfo.size - bufferInfo.offset);
					// The array is reallocated only when the output size changes, so same-sized
					// outputs reuse it.
					if (null == pcmBuffer || pcmBuffer.length != (bufferInfo.size - bufferInfo.offset)) {
						pcmBuffer = new byte[bufferInfo.size - bufferInfo.offset];
					}
					buffer.get(pcmBuffer);
				}
				// Release the buffer without rendering
				decoder.releaseOutputBuffer(outIndex, false);
				outIndex = decoder.dequeueOutputBuffer(bufferInfo, timeout);

				// The first output seeds both clocks. Outputs inside a 1000 ms window increment
				// the count. The first output past the window publishes the count and restarts the
				// window without being counted, so 40 outputs in one second publish 40.
				if (0 == lastOutputTime) {
					lastOutputTime = System.currentTimeMillis();
					lastRateTime = lastOutputTime;
				}
				lastOutputTime = System.currentTimeMillis();
				if ((lastOutputTime - lastRateTime) < 1000) {
					frameCount++;
				} else {
					RvfVideoHelper.decodeLateFrames = frameCount;
					frameCount = 0;
					lastRateTime = lastOutputTime;
				}

				// audio play
				audioTrack.write(pcmBuffer, 0, pcmBuffer.length);

			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public boolean isConfigured() {
		return configured;
	}

	public void releaseCodec() {
		// Zeroing rate and channels forces the next setAudioParams call to reinitialize.
		configured = false;
		channelCount = 0;
		sampleRate = 0;
		if (decoder != null) {
			try {
				// If flush throws, the decoder reference is dropped and release is skipped.
				decoder.flush();
			} catch (Exception e) {
				Logger.error("AudioDecoder", "releaseCodec: flush codec error: " + e.getMessage());
				decoder = null;
			}

			try {
				if (decoder != null) {
					decoder.release();
				}
			} catch (Exception e) {
				Logger.error("AudioDecoder", "releaseCodec: close codec error: " + e.getMessage());
			} finally {
				decoder = null;
			}
		}

		// The track is flushed before release, and the reference is cleared so it is rebuilt on
		// the next init.
		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.release();
			audioTrack = null;
		}
	}
}
