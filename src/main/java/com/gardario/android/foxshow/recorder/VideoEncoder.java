/*
 * Encodes raw YUV frames into H.264 or H.265 with MediaCodec and passes each compressed buffer to
 * TVUEngine. The constructor picks the codec type and a color format from a per-model table or a
 * scan of the device's encoders, then configures one encoder. start() starts the codec and the
 * worker thread. setOutputListener() pushes frames into a five-slot queue, and the thread crops,
 * encodes and drains them, sending any new parameter-set header before its frame. setBitrate(),
 * requestKeyFrame() and a one-second 2 Mbps boost adjust the running codec, and setMuted() shuts
 * it down; static flags in TvuUtils and FramePreProcessor carry state between these parts.
 */
package com.gardario.android.foxshow.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.pipmode.PipMode;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Expected call order is constructor, then start(), then any number of setOutputListener() frames,
 * and finally setMuted(); every path reads the codec through encoders[codecIndex].
 */
public class VideoEncoder extends BaseVideoRecorder {
	/**
	 * Static, so the last value set by detectModelIndex() is shared by every instance; it stays 7
	 * when the model matches no branch.
	 */
	public static int modelIndex = 7;

	private String tag = "RecordWithCodec";

	/**
	 * Must be declared before encoders, because field initializers run in order and the array
	 * length is read from it.
	 */
	private int encoderCount = 1;
	private MediaCodec[] encoders = new MediaCodec[encoderCount];
	/**
	 * Index of the encoder in use; prepareEncoder() leaves it at the last slot it configured,
	 * which is 0 while encoderCount is 1.
	 */
	private int codecIndex = 0;

	private String avcMimeType = "video/avc"; // H.264 Advanced Video Coding
	private String hevcMimeType = "video/hevc"; // H.265 High Efficiency Video Coding
	/**
	 * Key-frame interval in seconds, used when REQUEST_IFRAME is off and by the pre-API-19 rebuild
	 * in setBitrate().
	 */
	private int iFrameInterval = 1;

	/**
	 * Static flag set true by start() and false by setMuted(); this class only writes it.
	 */
	public static boolean encoding = false;

	/**
	 * A zero-length array serves only as the monitor shared by setBitrate and dispatchFrame.
	 */
	private byte[] encoderLock = new byte[0];

	/**
	 * Negative means no format chosen yet; selectColorFormat() keeps scanning only while it stays
	 * below zero.
	 */
	private int colorFormat = -1;

	/**
	 * Read when frameQueue is built, so it must stay declared above that field.
	 */
	private int queueCapacity = 5;
	
	/**
	 * Last parameter-set buffer sent for each codec type, kept so an identical header is not
	 * forwarded twice.
	 */
	private byte[] avcParamSets, hevcParamSets;

	/**
	 * Stays null unless the camera source is used with crop mode on, or if building it throws;
	 * every use checks for null.
	 */
	private VideoCropper yuvCropper;

	/**
	 * Bounded queue between the producer calling setOutputListener() and the encoder thread;
	 * offer() never blocks, so a full queue drops the frame.
	 */
	private BlockingQueue<RawFrame> frameQueue = new LinkedBlockingQueue<RawFrame>(
			queueCapacity);

	/**
	 * Reused for every dequeueOutputBuffer() call; only the encoder thread touches it.
	 */
	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	/**
	 * Loop condition of EncoderThread; set true in start() and false in setMuted() before the
	 * join.
	 */
	private boolean threadRunning = false;
	private EncoderThread encoderThread = new EncoderThread();

	/**
	 * Maps a device model string, or one of two source names, to a raw color-format code; filled
	 * by initModelColorFormats() and read by getPredefinedColorFormat().
	 */
	private Hashtable<String, Integer> modelColorFormats = new Hashtable<String, Integer>();

	/**
	 * 1 selects H.264 and 0 selects H.265; setupCodecs() decides it, and encodeFrame() reads it to
	 * pick the header parser and the engine send call.
	 */
	public int codecType = 1;
	/**
	 * Presentation time in microseconds of the last output buffer; 0 means nothing has been output
	 * yet, which turns off the gap check for the first buffer.
	 */
	private long lastPresentationUs = 0;
	/**
	 * While true, setBitrate() ignores every call; encodeFrame() sets it during the 2 Mbps boost
	 * and the reset task clears it.
	 */
	private boolean bitrateLocked = false;

	/**
	 * Handler() binds to the looper of the thread that builds this object, so the bitrate reset
	 * task runs on that thread, not on the encoder thread.
	 */
	private Handler handler = new Handler();
	private Context context = TVUApplication.getAppContext();

	/**
	 * Static count of key frames requested from output gaps or output exceptions; setupCodecs()
	 * resets it to 0.
	 */
	public static int iFrameRequestCount = 0;

	/**
	 * initModelColorFormats() must run before setupCodecs(), because setupCodecs() reaches
	 * getPredefinedColorFormat(), which reads the model table.
	 */
	public VideoEncoder(RecorderConfig config) {
		super(config);
		initModelColorFormats();
		setupCodecs();
	}

	/**
	 * Compares Build.MODEL exactly against known model strings and stores the matching index in
	 * the static field; an unknown model keeps the earlier value.
	 */
	private int detectModelIndex() {
		if (Build.MODEL.compareTo("Nexus 5") == 0) {
			modelIndex = 7;
		} else if (Build.MODEL.compareTo("GT-I9300") == 0) {
			modelIndex = 0;
		} else if (Build.MODEL.compareTo("MI 2") == 0) {
			modelIndex = 1;
		} else if (Build.MODEL.compareTo("GT-N7100") == 0) {
			modelIndex = 3;
		} else if (Build.MODEL.compareTo("GT-I9500") == 0) {
			modelIndex = 4;
		} else if (Build.MODEL.compareTo("Nexus 7") == 0) {
			modelIndex = 5;
		} else if (Build.MODEL.compareTo("Nexus S") == 0) {
			modelIndex = 6;
		} else if (Build.MODEL.compareTo("Nexus 5") == 0) {
			modelIndex = 7;
		} else if (Build.MODEL.compareTo("Nexus 4") == 0) {
			modelIndex = 8;
		} else if (Build.MODEL.compareTo("LG-D802") == 0) {
			modelIndex = 9;
		} else if (Build.MODEL.compareTo("SM-G9008V") == 0) {
			modelIndex = 10;
		}else if (Build.MODEL.compareTo("LG-F400K") == 0) {
			modelIndex = 11;
		}		

		return modelIndex;
	}


	/**
	 * find an encoder for the mime type that accepts planar or semi-planar
	 * YUV input, falling back to the Google H.264 software encoder
	 * 
	 * @param mimeType the video mime type to encode
	 * @return null if no codec matched
	 */
	private MediaCodecInfo findEncoder(String mimeType) {
		// Remembers the named software encoder as a fallback while the scan goes on looking for a
		// hardware match.
		MediaCodecInfo result = null;
		// get the list of available codecs
		final int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			// The named software encoder is taken without checking its supported types; any other
			// encoder must list the mime type and offer planar or semi-planar input.
			if (codecInfo.isEncoder()) { // skip decoders
				if (codecInfo.getName().equals("OMX.google.h264.encoder")) {
					result = codecInfo;
				} else {
					final String[] types = codecInfo.getSupportedTypes();
					for (int j = 0; j < types.length; j++) {
						if (types[j].equalsIgnoreCase(mimeType)) {
							final MediaCodecInfo.CodecCapabilities caps = codecInfo
									.getCapabilitiesForType(mimeType);
							int[] formats = caps.colorFormats;
							// The first planar or semi-planar entry in the encoder's own list
							// wins, so the encoder's ordering decides which of the two is used.
							for (int color_Format : formats) {
								if (color_Format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
									colorFormat = color_Format;
									return codecInfo;
								}else if(color_Format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){
									colorFormat = color_Format;
									return codecInfo;
								}
							}

						}
					}
				}
			}
		}
		// Only reached when no other encoder matched; the fallback is given planar input.
		if (result != null) {
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			return result;
		} else
			return null;
	}
	/**
	 * Detects a parameter-set header by reading the NAL type in the byte after a four-byte start
	 * code, where H.264 type 7 is a sequence parameter set; a buffer shorter than five bytes
	 * throws, and encodeFrame's catch turns that into a key-frame request.
	 */
	private void sendAvcParamSets(byte[] data) {
		if ((data[4] & 0x1F) == 7) {
			if (Arrays.equals(avcParamSets, data)) {
				return;
			} else {
				if (avcParamSets == null) {
					avcParamSets = new byte[data.length];
				}
				// The stored reference becomes the new buffer itself, so a later identical header
				// is caught by Arrays.equals and not sent again.
				avcParamSets = data;
				Logger.debug(tag,
						"H.264:find new sps pps head, send width*height to JNI MUX layer with type 2");
				// Type 2 marks a header, and the preview width and height go where frames carry
				// their length and timestamp; ordinary frames use type 1.
				TVUEngine.getInstance().sendH264Frame(data, previewWidth,
						previewHeight, 2);
				// Native recording starts only after a new header has been sent and while both
				// TvuUtils counters equal 1, so the recording begins with a header.
				if ((TvuUtils.recordState == 1) && (TvuUtils.tempCounter == 1)) {
					TVUEngine.getInstance().native_recording_start();
				}
			}

		}
	}

	/**
	 * Returns true only if the encoder lists the chosen colorFormat for this mime type; a value of
	 * -1 never matches.
	 */
	private boolean supportsColorFormat(MediaCodec encoder, String mime) {
		MediaCodecInfo info = encoder.getCodecInfo();
		final MediaCodecInfo.CodecCapabilities caps = info
				.getCapabilitiesForType(mime);
		int[] formats = caps.colorFormats;
		for (int color_Format : formats) {
			if (color_Format == colorFormat) {
				return true;
			}

		}
		return false;
	}
	

	/**
	 * Creates and configures the encoder but does not start it; start() does that. The same format
	 * settings are applied to each slot.
	 */
	private void prepareEncoder(int codecType) {
		boolean isHEVC = (codecType == 0);
		MediaCodecInfo encoderInfo;
		MediaFormat encoderFormat;
		String mime = avcMimeType;

		if (isHEVC) {
			mime = hevcMimeType;
		}

		Logger.debug(tag, "Prepare encoder:");
		// keep all encoder have same MediaFormat
		for (int i = 0; i < encoderCount; i++) {
			// When not muted the codec is made by type, or by the named software encoder on models
			// whose name starts with the checked prefix; when muted, findEncoder() picks it and
			// also sets colorFormat.
			if (!muted)
				if (Build.MODEL.startsWith("Pixel")) {
					encoders[i] = TvuUtils
							.createEncoderByName("OMX.google.h264.encoder");
				} else {
					encoders[i] = TvuUtils.createEncoderByType(mime);
				}
			else {
				encoderInfo = findEncoder(mime);
				if (encoderInfo != null) {
					encoders[i] = TvuUtils.createEncoderByName(encoderInfo.getName());
				} else {
					// With no matching encoder from findEncoder(), the color format is scanned
					// again before the encoder is created by type.
					selectColorFormat(codecType);
					encoders[i] = TvuUtils.createEncoderByType(mime);
				}
			}
			
			Logger.debug(tag, " " + i + "  "
					+ encoders[i].getName());
			encoderFormat = MediaFormat.createVideoFormat(mime, previewWidth,
					previewHeight);
			encoderFormat.setString(MediaFormat.KEY_MIME, mime);
			// Constant bitrate mode is set only on API 21 and later, where the key and constant
			// exist.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				encoderFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
						MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			}
			encoderFormat.setInteger(MediaFormat.KEY_WIDTH, previewWidth);
			encoderFormat.setInteger(MediaFormat.KEY_HEIGHT, previewHeight);
			// Largest input is one YUV 4:2:0 frame of width times height times 3/2 bytes, e.g.
			// 1280 x 720 gives 1,382,400.
			encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, previewWidth
					* previewHeight * 3 / 2);
			encoderFormat
					.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			// With useCameraSource the cropper output is switched to match the encoder input layout.
			// Otherwise a format the encoder does not list, including -1, falls back to
			// semi-planar.
			if(TvuUtils.useCameraSource){
				// The cropper's output layout is changed to match the encoder input, so cropped
				// frames stay valid for the chosen format.
				if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){
					if(yuvCropper != null){
						yuvCropper.setFormat(VideoCropper.FORMAT_NV21);
					}
				}else if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar){
					if(yuvCropper != null){
						yuvCropper.setFormat(VideoCropper.FORMAT_I420);
					}
				}
			}else{

			if (!supportsColorFormat(encoders[i], mime)) {
				colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			}
			}
			encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			// Reads REQUEST_IFRAME from the CONFIGURATION preferences, defaulting to true when it
			// is absent.
			SharedPreferences settings = context.getSharedPreferences(
                    "CONFIGURATION", Context.MODE_PRIVATE);
			boolean request_iframe = settings.getBoolean("REQUEST_IFRAME",
                    true);
			Logger.debug(tag, "request_iframe enable is " + request_iframe);
			// With REQUEST_IFRAME on, the interval is 1800 seconds, so key frames come mostly from
			// explicit requests through requestKeyFrame.
			encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, request_iframe?1800:iFrameInterval);
			encoders[i].configure(encoderFormat, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			// Records the slot just configured; with one encoder this is slot 0, the one every
			// other method uses.
			codecIndex = i;
			Logger.debug(tag, "configure encoder:" + encoderFormat);
		}
	}

	/**
	 * Converts free space on external storage to MiB with integer division and needs strictly more
	 * than 200; e.g. 1,000,000 blocks of 4096 bytes gives 3906 MiB, so it returns true.
	 */
	public static boolean hasFreeStorage() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long lngAvailableBlocks = fs.getAvailableBlocksLong();
		long lngBlockSize = fs.getBlockSizeLong();
		long lng_Size = ((lngAvailableBlocks * lngBlockSize) / (1024 * 1024));
		if (lng_Size > 200)
			return true;
		else
			return false;
	}

	@Override
	public void setBitrate(int bitrate) {
		// The early return means a call made during the 2 Mbps boost is not saved, and the reset
		// task later restores the rate saved when the boost started.
		if(bitrateLocked){
			return;
		}
		// Saved before the codec is updated, so the boost logic in encodeFrame and its reset task
		// can read the last requested rate.
		requestedBitrate = bitrate;
		// From API 19 the running codec takes a new bitrate through setParameters; a failure is
		// logged and the old rate stays.
		if (Build.VERSION.SDK_INT >= 19) {
			Bundle params = new Bundle();
			params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
			try {
				encoders[codecIndex].setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug(tag,
						"Exception occur in setBitrate:" + e.getMessage());
			}
		} else {
			// older devices cannot change the bitrate on the fly, so the encoder is rebuilt
			synchronized (encoderLock) {
				// The rebuild always uses the H.264 type and the colorFormat and iFrameInterval
				// already chosen; frames wait on encoderLock in dispatchFrame until it is started
				// again.
				encoders[codecIndex].stop();
				encoders[codecIndex].release();
				encoders[codecIndex] = TvuUtils.createEncoderByType(avcMimeType);
				MediaFormat encoderFormat = MediaFormat.createVideoFormat(
						avcMimeType, previewWidth, previewHeight);
				encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);		
				encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
				encoderFormat
						.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
				encoders[codecIndex].configure(encoderFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
				encoders[codecIndex].start();
				Logger.debug(tag, "bitrate changed:" + bitrate);
			}
		}
	}

	@Override
	public void setPreviewSize(int width, int height) {
		if (yuvCropper != null) {
			if ((width % 2) != 0) {// crop command does not accept odd value
				yuvCropper.setCropX(width + 1);
			} else {
				yuvCropper.setCropX(width);
			}
			if ((height % 2) != 0) {
				yuvCropper.setCropY(height + 1);
			} else {
				yuvCropper.setCropY(height);
			}
		}
	}

	@Override
	public void setOutputListener(RawFrame frame) {
		if (encoders[codecIndex] == null) {
			Logger.error(tag, "onReceivedFrame: codec is null.");
			return;
		}

		// offer() fails only when all five slots are full, and that drop is counted in
		// currentDroppedFrames.
		if (!frameQueue.offer(frame)) {
			Logger.error(tag, "encode too slow");
			FramePreProcessor.currentDroppedFrames += 1;
		}
	}

	@Override
	public void setMuted(boolean b) {
		encoding = false;
		encoders[codecIndex].stop();
		threadRunning = false;
		try {
			encoderThread.join();
			Logger.debug(tag, "wait video encoder exit successfully");
		} catch (InterruptedException e) {
			e.printStackTrace();
			// The interrupt flag is set again so callers can still see the interruption, and the
			// codec is released anyway.
			Thread.currentThread().interrupt();
		}
		encoders[codecIndex].release();
		Logger.debug(tag, "set Camera to OffAir");
	}
	
	/**
	 * Built once on first use and reused, so removeCallbacks() can cancel a pending reset before a
	 * new one is posted.
	 */
	private Runnable bitrateResetTask;
	/**
	 * Volatile because it is written on the encoder thread and read by the reset task on the
	 * handler's thread.
	 */
	private volatile int requestedBitrate;
	

	/**
	 * Runs on the encoder thread: crops the frame if needed, queues it into the codec, then drains
	 * every ready output buffer to the engine. Input and output errors are handled apart, so a
	 * failed input step still lets the output be drained.
	 */
	private void encodeFrame(RawFrame input) {
		byte[] outData = input.inUseBuff;
		if (yuvCropper != null) {
			// A null result from the cropper drops this frame before any codec buffer is taken.
			outData = yuvCropper.crop(outData);
			if (outData == null) {
				return;
			}
		}
		
		MediaCodec encoder = encoders[codecIndex];
		// MediaCodec dequeue timeouts are in microseconds, so each wait is at most 2 ms.
		Long timeout = (long) 2000;
		try {
			ByteBuffer[] inputBuffers = encoder.getInputBuffers();
			int inputBufferIndex = encoder.dequeueInputBuffer(timeout);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer;
				// Before API 21 the shared buffer array is indexed and must be cleared; later the
				// codec returns a buffer already prepared for the index.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					inputBuffer = encoder.getInputBuffer(inputBufferIndex);
				} else {
					inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
				}
				if (inputBuffer != null) {
					inputBuffer.rewind();
					inputBuffer.put(outData);
				}
				// imageQueueReady is raised by requestKeyFrame() when the camera is off; the first
				// frame of the pip type after that starts a one-second bitrate boost.
				if(FramePreProcessor.imageQueueReady) {
					if (input.type == PipMode.pipType) {
						FramePreProcessor.imageQueueReady = false;
						int bitRate = requestedBitrate;
						// hold a bitrate of at least 2 Mbps for one second, then restore the previous one
						if (bitRate < 2000000) {
							if (bitrateResetTask == null) {
								bitrateResetTask = new Runnable() {
									public void run() {
										Logger.debug(tag, "postDelayed bitRate = " + requestedBitrate);
										// Unlock first, or the restoring call to setBitrate
										// would return without doing anything.
										bitrateLocked = false;
										setBitrate(requestedBitrate);
									}
								};
							}
							// This must run before bitrateLocked is set, since setBitrate
							// returns early while locked. setBitrate overwrites requestedBitrate with
							// 2000000, so the saved rate is written back just after for the reset
							// task to restore.
							setBitrate(2000000);
							bitrateLocked = true;
							requestedBitrate = bitRate;
							Logger.debug(tag, "bitRate = " + bitRate);
							// A second boost within the window reposts the task, so the full
							// second starts again; setBitrate(2000000) returns early then, since
							// the lock is already held.
							handler.removeCallbacks(bitrateResetTask);
							handler.postDelayed(bitrateResetTask, 1000);
						}
					}
				}
				// The frame's timestamp is passed as the presentation time, which the codec treats
				// as microseconds and returns in bufferInfo.
				encoder.queueInputBuffer(inputBufferIndex, 0, outData.length,
						input.timestamp, 0);
			} else {
				Logger.debug(tag, "No avaliable input buffer");
			}
		} catch (Exception e) {
			Logger.error(tag, "video encoder getInputBuffers:exception "
					+ e.getMessage());
		}

		try {
			ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

			int outputBufferIndex = encoder
					.dequeueOutputBuffer(bufferInfo, timeout);
			do {
				if (outputBufferIndex < 0) {
					break;
				} else {
					ByteBuffer outputBuffer;
					if (Build.VERSION.SDK_INT >= 21) {
						outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
					} else {
						outputBuffer = outputBuffers[outputBufferIndex];
					}
					// Integer math gives twice the frame interval rounded down to 10 ms, e.g. 30
					// fps: 1000/30 = 33, /10 = 3, *10 = 30, *2 = 60 ms, so a gap of 60000 us or
					// more requests a key frame.
					int mFrameInterval = 1000 / frameRate / 10 * 10 * 2;
					// a gap of about two frame intervals requests a new key frame
					if ((lastPresentationUs != 0) && (bufferInfo.presentationTimeUs - lastPresentationUs >= mFrameInterval*1000)){
						Logger.error(tag, "encode: timeUs = " + bufferInfo.presentationTimeUs / 1000 + ", last time = " + lastPresentationUs / 1000);
						requestKeyFrame();
						iFrameRequestCount += 1;
					}
					lastPresentationUs = bufferInfo.presentationTimeUs;
					byte[] outData1 = new byte[bufferInfo.size];
					if (outputBuffer != null) {
						outputBuffer.get(outData1);
					}
					// The header check runs before the frame is sent, so a new parameter set
					// reaches the engine ahead of the data it belongs to.
					if (codecType == 0) {
						sendHevcParamSets(outData1);
						TVUEngine.getInstance().sendH265Frame(outData1,
								outData1.length, bufferInfo.presentationTimeUs/1000, 1);
					} else {
						sendAvcParamSets(outData1);
						// The timestamp is converted from microseconds to milliseconds, and type 1
						// marks an ordinary frame.
						TVUEngine.getInstance().sendH264Frame(outData1,
								outData1.length, bufferInfo.presentationTimeUs/1000, 1);
					}

					int flag = bufferInfo.flags;
					encoder.releaseOutputBuffer(outputBufferIndex, false);
					outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo,
							timeout);
				}
			} while (outputBufferIndex >= 0);

		} catch (Exception e) {
			// Any failure while draining asks for a key frame, so the stream can recover from the
			// next sync frame.
			requestKeyFrame();
			iFrameRequestCount += 1;
			Logger.error(tag, "video encoder getOutputBuffers:exception "
					+ e.getMessage());
		}
	}
	

	/**
	 * Detects an H.265 parameter-set header: the NAL type is bits 1 to 6 of the byte after a
	 * four-byte start code, and type 32 is a video parameter set. Otherwise it works like
	 * sendAvcParamSets.
	 */
	private void sendHevcParamSets(byte[] data) {
		if (((data[4] >> 1) & 0x3f) == 32) {
			if (Arrays.equals(hevcParamSets, data)) {
				return;
			} else {
				if (hevcParamSets == null) {
					hevcParamSets = new byte[data.length];
				}
				hevcParamSets = data;
				Logger.debug(tag,
						"HEVC:find new vps sps pps head, send width*height to JNI MUX layer with type 2");
				TVUEngine.getInstance().sendH265Frame(data, previewWidth,
						previewHeight, 2);
				if ((TvuUtils.recordState == 1) && (TvuUtils.tempCounter == 1)) {
					TVUEngine.getInstance().native_recording_start();
				}
			}

		}
	}


	/**
	 * The worker started by start(); it is the only thread that calls dispatchFrame and so the
	 * only user of bufferInfo and lastPresentationUs.
	 */
	private class EncoderThread extends Thread {
		public EncoderThread() {
			super("encoder-thread");
		}

		@Override
		public void run() {
			while (threadRunning) {
				try {
					// The 20 ms poll limit means threadRunning is checked again at least that
					// often while the queue is empty, so setMuted's join returns soon after.
					RawFrame frame = frameQueue.poll(20, TimeUnit.MILLISECONDS);
					if (frame != null) {
						dispatchFrame(frame);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void dispatchFrame(RawFrame frame) {
		// From API 19 the bitrate changes live through setParameters, so no lock is taken. Below
		// that, setBitrate rebuilds the encoder under the same lock, and a frame must not be
		// encoded during the rebuild.
		if (Build.VERSION.SDK_INT >= 19) {
			encodeFrame(frame);
		} else {
			synchronized (encoderLock) {
				encodeFrame(frame);
			}
		}
	}

	/**
	 * Picks colorFormat for the mime type: a predefined value from the model table wins; otherwise
	 * encoders are scanned, preferring semi-planar, then planar, then the first of four packed or
	 * vendor formats in the encoder's own order.
	 */
	private void selectColorFormat(int codecType) {
		boolean isHEVC = codecType == 0;
		// we choose h264 codec
		String mime = avcMimeType;
		if (isHEVC) {
			mime = hevcMimeType;
		}
		final int numCodecs = MediaCodecList.getCodecCount();
		colorFormat = getPredefinedColorFormat();
		// The loop runs only while no format is chosen, so a predefined value skips the scan
		// entirely.
		for (int i = 0; i < numCodecs && colorFormat < 0; i++) {
			Logger.debug(tag, "codec index:" + i);
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			
			if (!codecInfo.isEncoder()) {
				continue;
			}
			String codecName = codecInfo.getName();
			Logger.debug(tag, "get codec name:" + codecName);
			boolean found = false;
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime)) {
					Logger.debug(tag, "Found codec:" + mime);
					found = true;
					break;
				}
			}
			if (!found)
				continue;
			MediaCodecInfo.CodecCapabilities caps = codecInfo
					.getCapabilitiesForType(mime);
			for (int j = 0; j < caps.colorFormats.length; j++) {
				Logger.info(
						tag,
						"dump supported CodecCapabilities.colorFormats:"
								+ caps.colorFormats[j]);
			}
			for (int k = 0; k < caps.colorFormats.length; k++) {
				if (caps.colorFormats[k] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
					Logger.debug(
							tag,
							"found colorformat:"
									+ "color_formatyuv420semiplanar");
					return;
				}
			}
			for (int k = 0; k < caps.colorFormats.length; k++) {
				if (caps.colorFormats[k] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
					Logger.debug(tag, "found colorformat:"
							+ "color_formatyuv420planar");
					return;
				}
			}
			for (int j = 0; j < caps.colorFormats.length; j++) {
				Logger.debug(tag, "CodecCapabilities.colorFormats:"
						+ caps.colorFormats[j]);
				if (caps.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
					colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
					break;
				} else if (caps.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar) {
					colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
					break;
				} else if (caps.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
					colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
					break;
				} else if (caps.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
					colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
					break;
				}
			}
			// A vendor format found in this encoder ends the scan; otherwise the next encoder of
			// the type is tried.
			if (colorFormat > 0) {
				Logger.debug(tag, "Found colorFormats:" + colorFormat);
				break;
			}

		}
		// colorFormat then stays -1, and prepareEncoder falls back to semi-planar when the camera
		// source is off.
		if (colorFormat < 0) {
			Logger.error(tag, "Not Found support colorFormats");
		}
	}

	/**
	 * Keys are model strings or source names, and the values are raw color-format codes that
	 * getPredefinedColorFormat() returns unchanged.
	 */
	public void initModelColorFormats() {
		this.modelColorFormats.put("GT-I9300", new Integer(21));
		this.modelColorFormats.put("MI 2", new Integer(21));
		this.modelColorFormats.put("GT-N7100", new Integer(21));
		this.modelColorFormats.put("GT-I9500", new Integer(21));
		this.modelColorFormats.put("Nexus 7", new Integer(21));
		this.modelColorFormats.put("Nexus S", new Integer(19));
		this.modelColorFormats.put("Nexus 5", new Integer(21));
		this.modelColorFormats.put("Nexus 4", new Integer(21));//return 21 for Nexus 4
		this.modelColorFormats.put("LG-D802", new Integer(21));
		this.modelColorFormats.put("SM-G9008V", new Integer(21));
		this.modelColorFormats.put("SM-G9006V", new Integer(21));
        this.modelColorFormats.put("SM-G9009D", new Integer(21));
        this.modelColorFormats.put("SM-G900A", new Integer(21));
        this.modelColorFormats.put("SM-G900D", new Integer(21));
        this.modelColorFormats.put("SM-G900F", new Integer(21));
        this.modelColorFormats.put("SM-G900H", new Integer(21));
        this.modelColorFormats.put("SM-G900I", new Integer(21));
        this.modelColorFormats.put("SM-G900J", new Integer(21));
        this.modelColorFormats.put("SM-G900K", new Integer(21));
        this.modelColorFormats.put("SM-G900M", new Integer(21));
        this.modelColorFormats.put("SM-G900P", new Integer(21));
        this.modelColorFormats.put("SM-G900R4", new Integer(21));
        this.modelColorFormats.put("SM-G900S", new Integer(21));
        this.modelColorFormats.put("SM-G900T", new Integer(21));
        this.modelColorFormats.put("SM-G900V", new Integer(21));
        this.modelColorFormats.put("SM-G900W8", new Integer(21));
        this.modelColorFormats.put("SM-G920F", new Integer(21));
        this.modelColorFormats.put("SM-G920T", new Integer(21));
        this.modelColorFormats.put("SM-G925F", new Integer(21));
        this.modelColorFormats.put("SM-G925I", new Integer(21));
        this.modelColorFormats.put("SM-N9005", new Integer(21));
        this.modelColorFormats.put("SM-N916L", new Integer(21));
		this.modelColorFormats.put("SM-G906S", new Integer(21));        
        this.modelColorFormats.put("LG-F400K", new Integer(21));
        this.modelColorFormats.put("Amazon Tate", new Integer(2130708361));
		this.modelColorFormats.put("H60-L11", new Integer(21));
		this.modelColorFormats.put("HM 2A", new Integer(21));
		this.modelColorFormats.put("GLXSS ONE", new Integer(19));
		this.modelColorFormats.put("OPPO R9tm",new Integer((19)));
		this.modelColorFormats.put("OPPO R9m",new Integer((19)));
		this.modelColorFormats.put("Osmo +",new Integer((19)));
		// "UVCCamera" and "Osmo +" are looked up by name when useCameraSource is off, not matched against
		// Build.MODEL.
		this.modelColorFormats.put("UVCCamera",new Integer((19)));
	}

	@Override
	public void start() {
		Logger.debug(tag, "set Camera to OnAir");
		Logger.debug(tag, "get codec index :" + codecIndex);
		encoders[codecIndex].start();
		threadRunning = true;
		encoderThread.start();
		encoding = true;
	}

	@Override
	public void requestKeyFrame() {
		try {
			Logger.debug(tag, "setIFrameRequest: ");
			Bundle parameters = new Bundle();
			parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);

			encoders[codecIndex].setParameters(parameters);
			// With the camera off, a key-frame request also arms the 2 Mbps boost in encodeFrame
			// for the next pip-type frame.
			if(RecorderActivity.cameraOn == false) {
				FramePreProcessor.imageQueueReady = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(
					tag,
					"Exception occur in triggerIframe:"
							+ e.getMessage());
		}
	}


	@Override
	public int getFrameRate() {
		return frameRate;
	}

	@Override
	public int getBitrate() {
		return colorFormat;
	}

	/**
	 * With the camera source the table is looked up by Build.MODEL; with local-parse threads there
	 * is no predefined value; otherwise the UVC or Osmo entry is chosen by uvcSourceActive. A
	 * missing entry gives -1.
	 */
	public int getPredefinedColorFormat() {

		Logger.debug(tag, "Phone model:[" + Build.MODEL + "]");

		Integer pCF = null;

		if (TvuUtils.useCameraSource) {
			pCF = this.modelColorFormats.get(Build.MODEL);
		} else if (LocalParseUtil.getInstance().hasThreads()) {
			// no predefined color format
		} else {
			if(TvuUtils.uvcSourceActive){
				pCF = this.modelColorFormats.get("UVCCamera");
			}else{
				pCF = this.modelColorFormats.get("Osmo +");
			}
		}

		int predefinedColorFormat = -1;

		if (pCF != null) {
			predefinedColorFormat = pCF.intValue();
		}

		Logger.debug(tag, "Get predefined support color format:" + pCF + " for phone model:" + Build.MODEL);

		return predefinedColorFormat;
	}

	/**
	 * Runs once from the constructor: detects the model, chooses the codec type, builds the
	 * cropper, picks a color format and configures the encoder. The cropper is built before
	 * prepareEncoder so its output format can be switched there.
	 */
	public void setupCodecs() {

		this.detectModelIndex();

		iFrameRequestCount = 0;

		boolean defaultCodecType; // true if an H.264 encoder is available
		codecType = 1;
		// The H.264 result is only logged; codecType stays 1 unless the H.265 conditions below
		// hold.
		defaultCodecType = this.checkEncoderSupport(1);
		if (defaultCodecType) {
			Logger.debug(tag, "support H.264");
		}

		// The H.265 check runs after the H.264 one and may set qcomMtkHevcEncoderSeen as a side effect.
		TvuUtils.hevcEncoderAvailable = this.checkEncoderSupport(0);

		// H.265 is chosen only when useH265 is set and either a usable H.265 encoder exists or both
		// qcomMtkHevcEncoderSeen and enableQcomMtkH265 are set.
		if ((TvuUtils.hevcEncoderAvailable || (TvuUtils.qcomMtkHevcEncoderSeen && TvuUtils.enableQcomMtkH265))
				&& TvuUtils.useH265) {
			Logger.debug(tag,
					"The Device support H.265 or enable QCOM And MTK");
			codecType = 0; //HEVC
		}


		Logger.debug(tag, "Codec Type is " + String.valueOf(codecType));

		int inputFrameSize = captureWidth * captureHeight * 3 / 2;
		if (TvuUtils.useCameraSource) {
			if (SettingPanelView.cropModeEnabled) {
				try {
					yuvCropper = new VideoCropper(VideoCropper.FORMAT_NV21,
							captureWidth, captureHeight, rotation, offset, previewWidth, previewHeight);
				} catch (Exception e) {
					Logger.error(tag,
							"init YuvCroper in prepare: " + e.getMessage());
				}
			}
		}

		// When muted, the color format is chosen inside prepareEncoder through findEncoder
		// instead.
		if (!muted) {
			selectColorFormat(codecType);
		}
		prepareEncoder(codecType);

		// With TvuUtils.flagS set, a pending resolution change is treated as done once the encoder
		// is rebuilt.
		if (TvuUtils.flagS) {
			FramePreProcessor.resolutionChangeRequested = false;
		}
	}

	/**
	 * Counts encoder entries that list the mime type and returns true if there is at least one;
	 * codec names are compared with case-sensitive contains().
	 */
	private boolean checkEncoderSupport(int codecType) {
		boolean isHEVC = (codecType == 0);
		// we choose h264 codec
		String mime = avcMimeType;
		if (isHEVC) {
			mime = hevcMimeType;
		}

		int counter = 0;
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime)) {
					MediaCodecInfo.CodecCapabilities caps = codecInfo
							.getCapabilitiesForType(mime);
					Logger.debug(
							tag,
							"dumpSupportedCodecCapabilities: "
									+ codecInfo.getName() + ", "
									+ Arrays.toString(caps.colorFormats));

					String codecName = codecInfo.getName();
					// For H.265, an encoder name containing "qcom" or "MTK" (case-sensitive) sets
					// qcomMtkHevcEncoderSeen. Without enableQcomMtkH265 the check fails at once, even if other encoders match.
					if ((codecName.contains("qcom") || codecName
							.contains("MTK")) && (codecType == 0)) {
						TvuUtils.qcomMtkHevcEncoderSeen = true;

						if (!TvuUtils.enableQcomMtkH265) {
							return false;
						}
					}
					counter += 1;
				}
			}

		}

		return (counter != 0);
	}
}
