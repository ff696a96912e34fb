/*
 * Moves video frames from the camera or an external source through a bounded pipeline into the
 * recorder, and writes JPEG thumbnails and snapshots on the side. enqueueFrame copies each
 * incoming frame's fields into one of five pooled RawFrames, smooths its timestamp and queues it;
 * PreProcessThread polls that queue, converts, rotates or crops the YUV data into the encoder's
 * layout, keeps a private copy as the last frame, checks for low frame rates and hands the frame
 * to the VideoRecorder before returning it to the pool. When a poll times out, the thread either
 * feeds a pre-converted background image (camera off) or repeats a dimmed copy of the last frame.
 * A second looper thread owns a Handler that receives NV21 copies as messages and writes them to
 * disk. start() must run after construction and stop() joins both threads; several public static
 * fields are shared with other classes.
 */
package com.gardario.android.foxshow.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.ExternalSdManager;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.localparse.LocalParseEventMsg;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.pipmode.PipMode;
import com.gardario.android.foxshow.recorder.FilterMode;
import com.gardario.android.foxshow.recorder.RotationMode;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.tvutalkshow.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FramePreProcessor {
	private static final String logTag = "f";

	public static boolean snapshotRequested = false;  // set by requestSnapshot() to trigger snapshot creation
	public static boolean thumbnailBusy = false;  // skips the periodic thumbnails while set
	public static boolean resolutionChangeRequested = false; // set once a lower resolution has been requested
	/**
	 * Only ever set to true in this class, by initImageQueue once the background-frame pool has
	 * been filled.
	 */
	public static boolean imageQueueReady = false;

	private SharedPreferences mSharePrefs;
	private Context mContext;

	//video resolution
	private int mPreviewWidth;
	private int mPreviewHeight;

	private int mOutputWidth;
	private int mOutputHeight;

	private int mThumbnailWidth = 320;
	private int mThumbnailHeight = 180;

	private long mLastCameraStatusTime = 0;
	/**
	 * Compared against MediaCodecInfo color-format constants to pick the layout frames are
	 * converted into; -1 until the constructor assigns it.
	 */
	private int mPixelFormat = -1;
	/**
	 * Milliseconds spent in encodeLastFrame that have not yet been turned into repeats; each real
	 * frame resets it to 0, and the padding loop converts it into extra repeated frames.
	 */
	public static long encodeTimeMs = 0L;
	/**
	 * Background image already scaled to output size and, for a semi-planar encoder, converted to
	 * NV12; null until the asynchronous load finishes, and feedFrame does nothing while it is
	 * null.
	 */
	private byte[] testImageYuv;
	private String backgroundImageName = "no_preview_background.png";

	private VideoRecorder mVideoRecorder;
	private int mTargetFps = 30;

	/**
	 * Pool of reusable frames: enqueueFrame takes one per incoming frame and the preprocess thread
	 * offers it back, so at most five frames are in flight.
	 */
	private BlockingQueue<RawFrame> mFreeFrameQueue;
	/**
	 * Hand-off from enqueueFrame (producer) to PreProcessThread (consumer).
	 */
	private BlockingQueue<RawFrame> mPreProcessQueue;
	/**
	 * Pool of frames used only for the background image; emptied whenever a real frame arrives and
	 * refilled lazily by initImageQueue.
	 */
	private BlockingQueue<RawFrame> mImageQueue;

	private PreProcessThread mPreProcessThread;
	private ThumbnailThread mThumbnailThread;
	/**
	 * Volatile because it is created on the thumbnail thread but read and cleared from the
	 * preprocess thread and from stop().
	 */
	private volatile ThumbnailHandler mThumbnailHandler;
	private volatile boolean mRunning = false;
	/**
	 * Owns its own buffer, copied from each processed frame, because pooled frames are reused; set
	 * to null by stop().
	 */
	private RawFrame mLastFrame;

	private YuvConverter mYuvConverter;
	private TvuUtils mTVUUtils;

	/**
	 * Capacity of all three queues and the number of frames created for each pool.
	 */
	private int mFreeQueueSize = 5;

	/**
	 * Frames counted and dropped in the current one-second window; the two fields are published to
	 * currentFps and currentDroppedFrames and reset when the window rolls.
	 */
	private long mUVFrameCount = 0;
	private long mUVDropCount = 0;
	/**
	 * Ring of the last four frame intervals in nanoseconds that updateTimestamp averages.
	 */
	private int[] mTimerDiff = new int[4];
	private long mLastTimer = 0;
	private int mTimerDiffIndex = 0;

	private long mTimestamp = 0;
	private long mLastTimestamp = 0;

	/**
	 * When true, frames are rotated and cropped to the output size; otherwise they are converted
	 * in place at their own size. It also decides the dimensions used for JPEG encoding.
	 */
	private boolean mScaledImage = false;

	public static long currentFps = 0;
	public static long currentDroppedFrames = 0;

	public static int lowFpsCount = 0;
	private long continuousLowFpsTime = 0;
	private long checkLowFpsStartTime = 0;

	/**
	 * Builds the three bounded queues and both threads but starts neither, so start() must follow.
	 * The recorder's frame rate sets the poll timeout, and the shared YuvConverter instance is
	 * sized for preview-to-output conversion.
	 */
	public FramePreProcessor(Context context, VideoRecorder recorder,
							 int previewWidth, int previewHeight,
							 int outputWidth, int outputHeight,
							 TvuUtils tvuUtils, boolean scaledImage) {
		mContext = context;
		mVideoRecorder = recorder;
		if (mVideoRecorder != null)
			mTargetFps = mVideoRecorder.getFrameRate();

		mFreeFrameQueue = new LinkedBlockingQueue<RawFrame>(mFreeQueueSize);
		mPreProcessQueue = new LinkedBlockingQueue<RawFrame>(mFreeQueueSize);
		mImageQueue = new LinkedBlockingQueue<RawFrame>(mFreeQueueSize);

		mPreProcessThread = new PreProcessThread();
		mThumbnailThread = new ThumbnailThread();

		mThumbnailHandler = null;

		mPreviewWidth = previewWidth;
		mPreviewHeight = previewHeight;

		mOutputWidth = outputWidth;
		mOutputHeight = outputHeight;

		mTVUUtils = tvuUtils;
		mScaledImage = scaledImage;

		mYuvConverter = YuvConverter.getInstance();
		mYuvConverter.setSize(previewWidth, previewHeight, mOutputWidth, mOutputHeight);

		mPixelFormat = mVideoRecorder.getBitrate();
		mSharePrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		for (int i = 0; i < mTimerDiff.length; ++i) {
			mTimerDiff[i] = (1 / mVideoRecorder.getFrameRate()) * 1000000000;
		}

		// Must come after the sizes and mScaledImage are assigned, since it sizes each pooled
		// frame's convertBuff from them.
		initFreeQueue();

		mLastFrame = new RawFrame();

		// Runs on its own executor thread, so testImageYuv may still be null when the first frames
		// arrive.
		loadTestImage();
	}

	public void start() {
		// Set before the threads start so neither loop sees false and exits immediately.
		mRunning = true;
		mPreProcessThread.start();
		mThumbnailThread.start();
	}

	/**
	 * Clearing mRunning ends the preprocess loop within one poll timeout; pending thumbnail and
	 * snapshot messages are discarded before the looper quits, then both threads are joined.
	 */
	public void stop() {
		mRunning = false;
		try {
			if (mThumbnailHandler != null) {
				mThumbnailHandler.removeCallbacksAndMessages(null);
				mThumbnailHandler.getLooper().quitSafely();
				mThumbnailHandler = null;
			}

			mPreProcessThread.join();
			mThumbnailThread.join();
		} catch (InterruptedException ex) {
			// Restores the interrupt status for the caller after an interrupted join.
			Thread.currentThread().interrupt();
		}

		// free memory
		mLastFrame = null;
	}

	/**
	 * Produces NV21 bytes for the JPEG writers. Format 3 (NV12) is copied and its chroma swapped,
	 * format 1 (I420) is converted by the native engine into a new array, and format 2 is already
	 * NV21 so the frame's own buffer is returned without a copy; any other format, including 0,
	 * yields null.
	 */
	public byte[] convertFrameToBytes(RawFrame frame) {
		if (frame == null)
			return null;
		byte[] data = frame.inUseBuff;
		int frame_width = frame.frameWidth;
		int frame_height = frame.frameHeight;
		byte[] i420 = new byte[data.length];
		if (frame.colorFormat == 3) {
			// NV12
			System.arraycopy(data, 0, i420, 0, data.length);
			mYuvConverter.nv12ToNv21(i420, frame_width, frame_height);
		} else if (frame.colorFormat == 1) {
			// I420
			TVUEngine.getInstance().ConvertFromI420(data, i420, frame_width, frame_height, ImageFormat.NV21);
		} else if (frame.colorFormat == 2) {
			// NV21
			i420 = data;
		} else {
			return null;
		}
		return i420;
	}

	/**
	 * Sends an NV21 copy as message 0, which the handler writes as the live image file; if the
	 * handler does not exist yet the message is simply not sent.
	 */
	private void sendThumbnailMessage(RawFrame rawFrame) {
		byte[] buffer = convertFrameToBytes(rawFrame);
		if (buffer == null || buffer.length == 0) {
			Logger.debug(logTag, "sendMessageToThumbnail: NV21 data not prepared well, so return!");
			return;
		}

		Message msg = Message.obtain();
		msg.what = 0;

		Bundle bundle = new Bundle();
		bundle.putByteArray("buffer_data", buffer);
		msg.setData(bundle);
		if (mThumbnailHandler != null) {
			mThumbnailHandler.sendMessage(msg);
		}
	}

	/**
	 * Waits one second on the thumbnail thread before converting, so the frame's contents at that
	 * moment are what gets saved; after saving it posts EXTERNAl_THUMBNAIL_CREATED on the event
	 * bus. Nothing happens when the handler is not ready.
	 */
	public void requestThumbnail(final RawFrame mainFrame) {

		if (mThumbnailHandler != null) {
			mThumbnailHandler.postDelayed(new Runnable() {
				public void run() {
					byte[] buffer = convertFrameToBytes(mainFrame);

					saveThumbnail(buffer, TvuUtils.cameraImageDirPath);
					if (EventBusHolder.getInstance().getEventBus()!= null) {
						EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.EXTERNAl_THUMBNAIL_CREATED);
					}
				}
			}, 1000);
		}
	}

	/**
	 * Encodes NV21 data as JPEG at quality 50 using getOutputSize dimensions, decodes it to a
	 * Bitmap, scales it to 320x240 and writes it again as JPEG 50 to dirPath. The data must match
	 * those dimensions; a rejected YuvImage ends the call without touching the file.
	 */
	public void saveThumbnail(byte[] data, String dirPath)
	{
		// convert YUV format to jpg
		Logger.debug(logTag, "Create thumbnail");

		ByteArrayOutputStream byteArrayOutputStream =
				new ByteArrayOutputStream();

		int[] outputSize = getOutputSize();
		int codecWidth = outputSize[0];
		int codecHeight = outputSize[1];

		YuvImage yuvImage;
		try {
			yuvImage = new YuvImage(data, ImageFormat.NV21,
					codecWidth, codecHeight, null);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			return;
		}

		// Every call resets the target size to 320x240, replacing the 180-pixel height set at
		// construction.
		mThumbnailWidth = 320;
		mThumbnailHeight = 240;

		yuvImage.compressToJpeg(new Rect(0, 0, (int) codecWidth,
				(int) codecHeight), 50, byteArrayOutputStream);

		byte[] thumbnailArr = byteArrayOutputStream.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailArr, 0, thumbnailArr.length);
		bitmap = Bitmap.createScaledBitmap(bitmap, mThumbnailWidth, mThumbnailHeight, true);

		// write to file
		File file = new File(dirPath);
		try {
			// A failure here is only printed; opening the stream below is still attempted.
			file.createNewFile();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fout);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fout != null) {
				try {
					fout.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses the same one-second stats window start as enqueueFrame and feedFrame, so the broadcast
	 * is sent only when that window has not been rolled for at least a second before this call.
	 */
	private void warnIfEncoderSlow(long timerNow) {
		if ((timerNow - mLastStatsTime) >= 1000000000) {
			Intent intent = new Intent("WARNING_ENCODER_SLOW");
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Replaces the frame's nanosecond timestamp with a smoothed microsecond one. The raw interval
	 * since the previous call goes into the oldest of four ring slots, the four are averaged, the
	 * mean is added to the previous smoothed timestamp, and the slot is then overwritten with the
	 * mean. Example: slots 33, 33, 33 ms and a raw 45 ms gap average to 36 ms, so the timestamp
	 * advances 36 ms instead of 45. The first call always takes the reset path because mLastTimer
	 * starts at 0.
	 */
	private RawFrame updateTimestamp(RawFrame rawFrame) {
		int diffIndex = 0;
		long currentTimer = rawFrame.timestamp;

		// sum of all the intervals should equal the total time duration
		long duration = 0;

		// the number of elements used to average the computation of timestamp
		int nTimer = mTimerDiff.length;

		// next operation will set the next index
		mTimerDiffIndex++;

		long diff = currentTimer - mLastTimer;
		// there is a warm-up period where there are no first couple frames of
		// video input, in this case, we reset the timer to the last 33ms.
		if (diff > 250000000) {
			// After a gap over 250 ms all slots become 33 ms and the interval written next is 0,
			// so the average is (3*33+0)/4 = 24.75 ms and the new timestamp lands 8.25 ms before
			// the raw one.
			Logger.error(logTag, "reset timestamp when frame interval exceed 250ms");
			mLastTimer = currentTimer;
			mLastTimestamp = mLastTimer - 33000000;

			for (diffIndex = 0; diffIndex < nTimer; ++diffIndex) {
				mTimerDiff[diffIndex] = 33000000;
			}
		}

		//find the oldest timestamp
		mTimerDiffIndex = mTimerDiffIndex % nTimer;
		// After the reset check the stored interval is at most 250 ms, which fits in an int.
		mTimerDiff[mTimerDiffIndex] = (int)(currentTimer - mLastTimer);

		//average all the timestamps and compute a current one
		for (diffIndex = 0; diffIndex < nTimer; ++diffIndex) {
			duration += mTimerDiff[diffIndex];
		}
		duration /= nTimer;

		mTimestamp = mLastTimestamp + (int)duration;

		// Logs only when the averaged interval lies outside 18 to 48 ms, roughly 55 to 21 frames
		// per second.
		if (duration > 48000000 || duration < 18000000) {
			Logger.debug(logTag, "curT: " + currentTimer
					+ " laT:" + mLastTimer
					+ " diff:" + (currentTimer - mLastTimer)/1000000
					+ " MT:" + mTimestamp
					+ " ltMT:" + mLastTimestamp
					+ " interval:" + (mTimestamp - mLastTimestamp)/1000000
					+ " offset:" + (mTimestamp- currentTimer)/1000000);
		}
		mLastTimer = currentTimer;
		mLastTimestamp = mTimestamp;

		// Storing the mean instead of the raw interval spreads a single late frame over the
		// following averages.
		mTimerDiff[mTimerDiffIndex] = (int)duration;

		// Nanoseconds become microseconds; later checks on frame timestamps (thumbnail interval,
		// camera status, padding) compare in microseconds.
		rawFrame.timestamp = mTimestamp/1000;

		return rawFrame;
	}

	/**
	 * Output size when frames are scaled, preview size otherwise; returned as {width, height} and
	 * used as the JPEG dimensions, so NV21 buffers passed to the writers must match it.
	 */
	private int[] getOutputSize(){
		int codecwidth;
		int codecheight;

		if(mScaledImage){
			codecwidth = mOutputWidth;
			codecheight = mOutputHeight;
		} else {
			codecwidth = mPreviewWidth;
			codecheight = mPreviewHeight;
		}
		return new int[]{codecwidth, codecheight};
	}

	/**
	 * Within each five-second window it takes at most one sample per second and counts samples
	 * where currentFps is between 1 and 23. When a window ends with three or more such samples,
	 * the stored resolution preference steps down one level (sixth to fourth, fourth to third,
	 * third to fifth) and a broadcast is sent. Example: samples of 20, 22, 30 and 21 fps give a
	 * count of 3 and trigger the change. Once resolutionChangeRequested is set, later calls return
	 * early while it stays set.
	 */
	private void checkLowFps() {
		if (!TvuUtils.lowFpsCheckEnabled || LocalParseUtil.getInstance().hasThreads()) {
		    return;
		}
		if (DjiStatusManager.getInstance().isProductReady()) {
			lowFpsCount = 0;
			return;
		}
		if (resolutionChangeRequested) {
			return;
		}
		// Zero means no window is open, so the current time starts one.
		if (checkLowFpsStartTime == 0) {
			checkLowFpsStartTime = System.currentTimeMillis();
		}
		long time = System.currentTimeMillis();
		if (time - checkLowFpsStartTime < 5 * 1000) {
			// Limits sampling to once per second regardless of how often frames arrive.
			if (time - continuousLowFpsTime > 1 * 1000) {

				continuousLowFpsTime = time;
				if (currentFps < 24 && currentFps != 0) {
					Logger.debug("low_fps_count", "current fps = " + currentFps);
					lowFpsCount ++;
				}
			}
		} else {
			checkLowFpsStartTime = time;
			if (lowFpsCount >= 3) {   // 5 second low_fps_count >= 3, drop resolution
				// Zeroed so the next call opens a fresh window after a change request.
				checkLowFpsStartTime = 0;
				Logger.debug(logTag, "low_fps_count = " + lowFpsCount + ". Need to change resolution");
				lowFpsCount = 0;
				// drop resolution every time low fps count >= 3
				String currentResolution = mSharePrefs.getString(mContext.getString(R.string.str_key_resolution_pref),
						mContext.getString(R.string.thrid_resolution));
				// Stays empty when the stored value matches none of the known levels, and the
				// broadcast below then carries an empty string.
				String lowResolution = "";
				if (currentResolution.equals(mContext.getString(R.string.fifth_resolution))) {
					Logger.debug(logTag, "have been lowest resolution now");
					return;
				} else if (currentResolution.equals(mContext.getString(R.string.thrid_resolution))) {
					mSharePrefs.edit().putString(mContext.getString(R.string.str_key_resolution_pref), mContext.getString(R.string.fifth_resolution)).apply();
					lowResolution = mContext.getString(R.string.fifth_resolution);
				} else if (currentResolution.equals(mContext.getString(R.string.fourth_resolution))) {
					mSharePrefs.edit().putString(mContext.getString(R.string.str_key_resolution_pref), mContext.getString(R.string.thrid_resolution)).apply();
					lowResolution = mContext.getString(R.string.thrid_resolution);
				} else if (currentResolution.equals(mContext.getString(R.string.sixth_resolution))) {
					mSharePrefs.edit().putString(mContext.getString(R.string.str_key_resolution_pref), mContext.getString(R.string.fourth_resolution)).apply();
					lowResolution = mContext.getString(R.string.fourth_resolution);
				}
				Logger.debug(logTag, "fps too low, now resolution is " + currentResolution + "change to lower resolution " + lowResolution);
				resolutionChangeRequested = true;


				Intent intent = new Intent("low_fps_change_resolution");
				intent.putExtra("low_fps_resolution", lowResolution);
				mContext.sendBroadcast(intent);
			}
			// The count restarts at every window end, whether or not a change was requested.
			lowFpsCount = 0;
		}
	}
	/**
	 * Consumer side of the pipeline. Each poll waits 1000/fps ms (33 ms at 30 fps); a frame found
	 * is processed and recycled, and a timeout leads either to the background image or to
	 * repeating the last frame.
	 */
	private class PreProcessThread extends Thread {
		public void run() {
			Thread.currentThread().setName("Frame-" + "PreProcess");
			int timeout = 1000/mTargetFps;
			RawFrame rawFrame = null;
			// number of consecutive polls without a camera frame
			int times = 0;
			try {
				while (mRunning) {
					try {
						rawFrame = mPreProcessQueue.poll(timeout, TimeUnit.MILLISECONDS);

						if(rawFrame != null){
							// The background pool is only needed while no camera frames arrive, so
							// it is dropped as soon as one does.
							clearImageQueue();
							// A real frame cancels any padding backlog built up while frames were
							// missing.
							encodeTimeMs = 0;
							resizeFrame(rawFrame);
							updateCameraOnAir(rawFrame);

							// Process YUV data format
							if (mScaledImage) {
								// Front camera frames are rotated 270 degrees, all others 90.
								RotationMode mode = CameraFacade.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT?
										RotationMode.Rotate270:RotationMode.Rotate90;

								// Width and height of the crop are swapped because a 90 or 270
								// degree rotation swaps the axes; the offsets centre it in the
								// preview. Example: preview 1280x720 and output 540x960 give a
								// 960x540 crop at x 160, y 90.
								mYuvConverter.convertToI420(rawFrame,
										(mPreviewWidth - mOutputHeight)/2,
										(mPreviewHeight - mOutputWidth)/2,
										mOutputHeight,mOutputWidth,
										mode.getRotation(), CameraFacade.getInstance().getPreviewFormat());

								if (mPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
									// encoder expects semi-planar data, convert it to NV12 from I420
									mYuvConverter.convertI420ToNV12(rawFrame);
								}
							}
							else
							{
								encodeFrameByFormat(rawFrame);
							}
							// The frame goes back to the pool below, so its pixels are copied into
							// mLastFrame's own buffer, which is reallocated only when the length
							// changes.
							if (mLastFrame != null) {
								if (mLastFrame.inUseBuff == null
										|| mLastFrame.inUseBuff.length != rawFrame.inUseBuff.length) {
									mLastFrame.inUseBuff = new byte[rawFrame.inUseBuff.length];
								}
								System.arraycopy(rawFrame.inUseBuff, 0, mLastFrame.inUseBuff, 0,
										rawFrame.inUseBuff.length);
								mLastFrame.frameWidth = rawFrame.frameWidth;
								mLastFrame.frameHeight = rawFrame.frameHeight;
								mLastFrame.timestamp = rawFrame.timestamp;
								mLastFrame.type = rawFrame.type;
								mLastFrame.colorFormat = rawFrame.colorFormat;
							}

							checkLowFps();
							createSnapshotIfRequested(rawFrame);
							sendThumbnailIfDue(rawFrame);

							if (mVideoRecorder != null)
								mVideoRecorder.setOutputListener(rawFrame);
							else
								Logger.error(logTag, "PreProcess: mVideoRecorder is null;");
							// Returning the frame lets enqueueFrame overwrite its fields with the
							// next incoming frame.
							mFreeFrameQueue.offer(rawFrame);
							times = 0;
							continue;
						}

						// no camera: feed the background image instead
						if(!RecorderActivity.cameraOn) {
							feedFrame();
						}else{
							// Counts consecutive timed-out polls while the camera is on; reset to
							// 0 by every real frame.
							times++;
							boolean openGLActive = false;

							if(TvuUtils.useNewRecorder)
								openGLActive = (RecorderActivity.activityState < 5 && RecorderActivity.activityState != 1);
							else
								openGLActive = (OldRecorderActivity.lifecycleState < 5 && OldRecorderActivity.lifecycleState != 1);

							// Padding is wanted only while the last frame's smoothed microsecond
							// timestamp is behind the current monotonic time in microseconds.
							boolean needPadding = (mLastFrame!=null) &&(mLastFrame.timestamp < (System.nanoTime()/1000));
							// Padding starts at the second consecutive empty poll, about 66 ms
							// without a frame at 30 fps.
							if(times>1 && openGLActive && TvuUtils.framePaddingEnabled && needPadding){
								if(times==2){
									encodeLastFrame();
								}
								int max_rep = 10;
								// Turns accumulated encode time into extra repeats. Example:
								// timeout 33 ms and a backlog of 80 ms run the loop twice (80, 47,
								// 14) before the final repeat.
								while(encodeTimeMs >= timeout && --max_rep > 0){  // at most 9 extra repeats
									encodeTimeMs -= timeout;
									encodeLastFrame();
								}
								encodeLastFrame();

								// The remaining backlog is kept only when beauty processing is off
								// and keeping it is enabled; in every other case it is cleared.
								if(!BeautyProcessor.getInstance().isRunning() && TvuUtils.keepEncodeTimeBacklog){
									continue;
								}else{
									encodeTimeMs=0;
								}
							}
						}
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						// Restores the interrupt status and leaves the loop so the thread ends.
						Thread.currentThread().interrupt();
						break;
					}
				}
			} finally {
				Logger.debug(logTag, "exit Frame-" + "PreProcess" + " thread");
			}
		}
	}


	/**
	 * Start of the current one-second stats window in System.nanoTime units, shared by
	 * enqueueFrame, feedFrame and warnIfEncoderSlow.
	 */
	private long mLastStatsTime = 0;

	/**
	 * The next processed or background frame is turned into a snapshot by
	 * createSnapshotIfRequested.
	 */
	public static void requestSnapshot() {
		snapshotRequested = true;
	}

	/**
	 * Microsecond frame timestamp of the last live thumbnail.
	 */
	private long lastThumbnailTime = 0;
	private int thumbnailIntervalSec = 2;

	/**
	 * Sends a live thumbnail when more than two seconds of frame time have passed, e.g. after one
	 * at 10,000,000 us the next goes out once a timestamp exceeds 12,000,000 us. It is skipped
	 * while a snapshot is pending so that frame is used for the snapshot.
	 */
	private void sendThumbnailIfDue(RawFrame rawFrame) {
		if (thumbnailBusy) {
			return;
		}
		if (snapshotRequested) {
			return;
		}
		long timeNowUs = rawFrame.timestamp;
		if (timeNowUs - lastThumbnailTime > thumbnailIntervalSec * 1000000) {
			lastThumbnailTime = timeNowUs;

			sendThumbnailMessage(rawFrame);
		}
	}

	/**
	 * Runs at background priority and creates the thumbnail handler on its own looper, so all JPEG
	 * writing happens off the preprocess thread.
	 */
	private class ThumbnailThread extends Thread {
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Looper.prepare();

			// Set thread name
			if (TextUtils.isEmpty(Thread.currentThread().getName())) {
				Thread.currentThread().setName("Thread-ThumbnailThread");
			}
			if (mThumbnailHandler == null) {
				mThumbnailHandler = new ThumbnailHandler(Looper.myLooper());
			}
			// A stop() that came before the handler existed could not quit this looper.
			if (mRunning) {
				Looper.loop();
			}
		}
	}

	/**
	 * Message 0 writes the live thumbnail file under the app directory; message 1 writes a
	 * full-quality snapshot. Both read the NV21 bytes from the "buffer_data" bundle entry.
	 */
	private class ThumbnailHandler extends Handler {

		ThumbnailHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			byte[] buffer;
			switch (msg.what) {
				case 0: {
					buffer = (byte[]) msg.getData().getByteArray("buffer_data");
					saveThumbnail(buffer, TvuUtils.appDirPath + "/live_image_link");
					break;
				}
				case 1: {
					buffer = (byte[]) msg.getData().getByteArray("buffer_data");
					saveSnapshot(buffer);
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}


	/**
	 * Writes the NV21 data as a quality 100 JPEG named after the current date-time string, on
	 * external SD when enabled and otherwise in the app folder of external storage, then adds it
	 * to the gallery and broadcasts its path. Any exception is only printed, and then neither the
	 * gallery entry nor the broadcast happen.
	 */
	private void saveSnapshot(byte[] data) {
		String dir = "";
		if (ExternalSdManager.externalSdEnabled) {
			dir = ExternalSdManager.getExternalSdPath();
		} else {
			dir = TvuUtils.getExternalStoragePath() + "/" + TvuUtils.appFolderName;
		}
		String filename = dir + "/" + mTVUUtils.getCurrentDateTimeString() + ".jpg";

		// convert YUV format to jpg
		Logger.debug(logTag, "Create snapshot:" + filename);

		File file = new File(filename);
		try {
			file.createNewFile();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		FileOutputStream fout = null;
		int[] outputSize = getOutputSize();
		int codecWidth = outputSize[0];
		int codecHeight = outputSize[1];

		try {
			fout = new FileOutputStream(file);
			// best quality
			YuvImage mYuvImage = new YuvImage(data, ImageFormat.NV21, codecWidth, codecHeight, null);
			mYuvImage.compressToJpeg(new Rect(0, 0, codecWidth, codecHeight), 100, fout);

			if (mTVUUtils != null) {
				mTVUUtils.addToGallery(filename);
			} else {
				Logger.debug(logTag, "Oject mTVUUtils is null, coding error");
			}

			broadcastThumbnailPath(filename);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fout != null){
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receivers get the written snapshot path in the "THUMBNAIL_PATH" extra.
	 */
	private void broadcastThumbnailPath(String path) {
		Intent intent = new Intent("SHOW_THUMBNAIL_ACTION");
		intent.putExtra("THUMBNAIL_PATH", path);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Consumes the snapshot request by sending an NV21 copy as message 1. When conversion fails
	 * the flag stays set so a later frame retries; when the handler is missing the flag is still
	 * cleared and no snapshot is written.
	 */
	private void createSnapshotIfRequested(RawFrame rawFrame) {
		if (!snapshotRequested) {
			return;
		}

		byte[] buffer = convertFrameToBytes(rawFrame);
		if (buffer == null || buffer.length == 0) {
			Logger.debug(logTag, "createSnapShot: NV21 data not prepared well, so return!");
			return;
		}
		Message msg = Message.obtain();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putByteArray("buffer_data", buffer);
		msg.setData(bundle);
		if (mThumbnailHandler != null) {
			mThumbnailHandler.sendMessage(msg);
		}
		snapshotRequested = false;
	}
	/**
	 * At most once per five seconds of frame time (microseconds) it passes status value 1 to the
	 * native engine.
	 */
	private void updateCameraOnAir(RawFrame rawFrame)
	{
		if (rawFrame.timestamp - mLastCameraStatusTime > 5000000) {
			mLastCameraStatusTime = rawFrame.timestamp;

			TVUEngine.getInstance().native_set_camera_status(1);
			Logger.debug(logTag, "set Camera to OnAir");
		}
	}

	/**
	 * Producer side, called for each incoming frame on the caller's thread. It rolls the
	 * one-second stats window (the frame that rolls it is not counted), waits up to 20 ms for a
	 * pooled frame, and drops and counts the frame if none frees up. For main frames without
	 * beauty processing the camera buffer is handed back to the camera even when the frame is
	 * dropped.
	 */
	public void enqueueFrame(RawFrame rawFrame) {
		long current_ts = System.nanoTime();
		if ((current_ts - mLastStatsTime) >= 1000000000) {

			// Logs when the last window delivered at least three frames fewer than the target
			// rate.
			if ((mVideoRecorder.getFrameRate() - mUVFrameCount) >= 3) {
				Logger.error(logTag, "Video FPS:" + mUVFrameCount + ":"
						+ mUVDropCount);
			}

			if (mUVDropCount > 25) {
				Logger.debug(logTag, "StackTraces:" + TvuUtils.getStackTraceString(mPreProcessThread));
			}

			mLastStatsTime = current_ts;
			currentFps = mUVFrameCount;
			currentDroppedFrames = mUVDropCount;
			mUVFrameCount = 0;
			mUVDropCount = 0;
		} else {
			mUVFrameCount++;
		}

		RawFrame freeFrame = null;
		byte[] frameBuff = rawFrame.inUseBuff;
		try {
			freeFrame = mFreeFrameQueue.poll(20, TimeUnit.MILLISECONDS);

			// hand the camera buffer back to the camera
			if(rawFrame.type == PipMode.MAIN && !BeautyProcessor.getInstance().isRunning())
			{
				// the queued frame keeps its own copy of the pixels (Camera2 posts copies already)
				if (freeFrame != null && !CameraFacade.getInstance().isCamera2())
					frameBuff = rawFrame.inUseBuff.clone();
				CameraFacade.getInstance().addCallbackBuffer(rawFrame.inUseBuff);
			}

			if (freeFrame == null) {
				// Ignore frames until we can spare some time
				Logger.debug(logTag, "pre process too slow, drop frame");
				mUVDropCount++;
				return;
			}
		} catch (Exception ex) {
			Logger.error(logTag, "Got interrupts during free queue polling");
			ex.printStackTrace();
			return;
		}

		// Only fields are copied. The pool frame refers to the same buffers as rawFrame, except a
		// camera buffer handed back above, whose pixels were copied.
		freeFrame.inputBuff = (rawFrame.inputBuff == rawFrame.inUseBuff) ? frameBuff : rawFrame.inputBuff;
		freeFrame.type = rawFrame.type;
		freeFrame.colorFormat = rawFrame.colorFormat;
		freeFrame.frameWidth = rawFrame.frameWidth;
		freeFrame.frameHeight = rawFrame.frameHeight;
		freeFrame.timestamp = rawFrame.timestamp;
		freeFrame.inUseBuff = frameBuff;

		// Smoothing happens on the producer side so timestamps follow arrival order.
		updateTimestamp(freeFrame);
		mPreProcessQueue.offer(freeFrame);

		// Two or more waiting frames mean the preprocess thread is falling behind.
		if (mPreProcessQueue.size() >= 2) {
			warnIfEncoderSlow(current_ts);
		}
	}
	/**
	 * Converts the frame in place into the layout chosen by mPixelFormat, going by its colorFormat
	 * code: 0 YV12, 1 I420, 2 NV21, and 3 handled as YUV_420_888 input. For a planar encoder with
	 * NV21 input, main frames and secondary frames use different converters and other types are
	 * left alone; every unmatched combination leaves the frame unchanged.
	 */
	private void encodeFrameByFormat(RawFrame rawFrame)
	{
		// Process YUV data format
		switch (mPixelFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				if (rawFrame.colorFormat == 0) {
					// YV12
					mYuvConverter.convertYV12ToYUV420Planar(rawFrame);
				} else if (rawFrame.colorFormat == 2) {
					// NV21
					if(rawFrame.type == PipMode.MAIN)
						mYuvConverter.convertNV21ToI420(rawFrame);
					else if(rawFrame.type == PipMode.SECONDARY)
						mYuvConverter.convertNV21ToYUV420Planar(rawFrame);
				} else if(rawFrame.colorFormat == 3) {
					RotationMode mode = RotationMode.Rotate0;

					mYuvConverter.convertToI420(rawFrame,  0, 0,
							rawFrame.frameWidth, rawFrame.frameHeight,
							mode.getRotation(), ImageFormat.YUV_420_888);

				}

				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				if (rawFrame.colorFormat == 2) {
					// NV21
					mYuvConverter.convertNV21ToNV12(rawFrame);
				} else if (rawFrame.colorFormat == 1) {
					// I420
					mYuvConverter.convertI420ToNV12(rawFrame);
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Only external frames whose size differs from the preview are changed: they are first brought
	 * to I420 (from NV21 or format 3) and then scaled into a new preview-sized buffer that
	 * replaces both buffers. Example: a 1920x1080 frame becomes 1280x720 in a new 1,382,400-byte
	 * array.
	 */
	public void resizeFrame(RawFrame rawFrame){
		if(rawFrame.type!=PipMode.EXTERNAL){
			return;
		}
		if( mPreviewWidth != rawFrame.frameWidth || mPreviewHeight != rawFrame.frameHeight) {
			if (rawFrame.colorFormat == 2) {
				YuvConverter.getInstance().convertNV21ToI420(rawFrame);
			} else if (rawFrame.colorFormat == 3) {

				RotationMode mode = RotationMode.Rotate0;
				YuvConverter.getInstance().convertToI420(rawFrame,  0, 0,
						rawFrame.frameWidth, rawFrame.frameHeight,
						mode.getRotation(), ImageFormat.YUV_420_888);

			}

			byte[] i420 = new byte[mPreviewHeight * mPreviewWidth * 3 / 2];

			TVUEngine.getInstance().ScaleI420(rawFrame.inUseBuff, i420, rawFrame.frameWidth, rawFrame.frameHeight, mPreviewWidth, mPreviewHeight, FilterMode.Filter0.getFilterMode());
			rawFrame.frameWidth = mPreviewWidth;
			rawFrame.frameHeight = mPreviewHeight;

			rawFrame.inputBuff = i420;
			rawFrame.inUseBuff = i420;
		}
	}

	/**
	 * Builds a new frame sharing mLastFrame's buffer, tagged REPEATED, with a fresh smoothed
	 * timestamp, and sends it to the recorder and the renderer. Frames not at preview size are
	 * skipped. Because the buffer is shared, each repeat darkens the stored last frame further;
	 * the time taken is added to encodeTimeMs.
	 */
	private void encodeLastFrame()
	{
		if(mLastFrame==null)
			return ;

		if(mLastFrame.frameHeight != mPreviewHeight || mLastFrame.frameWidth != mPreviewWidth){
			return ;
		}

		long time = System.nanoTime();
		RawFrame rawFrame = new RawFrame();
		rawFrame.inUseBuff = mLastFrame.inUseBuff;
		rawFrame.frameWidth = mLastFrame.frameWidth;
		rawFrame.frameHeight = mLastFrame.frameHeight;
		rawFrame.type = PipMode.REPEATED;
		rawFrame.colorFormat = mLastFrame.colorFormat;
		rawFrame.timestamp = System.nanoTime();

		// Only the luma plane is checked, since reduceBrightness touches just the first
		// width*height bytes.
		if(rawFrame.frameWidth*rawFrame.frameHeight>rawFrame.inUseBuff.length){
			Logger.error(logTag, "encodeLastFrame: frame width * height is larger than frame buffer size, so return!");
			return ;
		}

		updateTimestamp(rawFrame);

		reduceBrightness(rawFrame);
		if (mVideoRecorder != null)
			mVideoRecorder.setOutputListener(rawFrame);
		else Logger.error(logTag, "PreProcess: mVideoRecorder is null;");

		if (FrameRenderManager.getInstance()!=null)
			FrameRenderManager.getInstance().queueFrame(rawFrame);


		// Feeds the backlog that the padding loop turns into extra repeats.
		encodeTimeMs += (System.nanoTime() - time)/1000000;
	}


	/**
	 * Scales each luma byte by 0.98 and truncates, leaving chroma untouched; a value of 200 falls
	 * by 4 per call and reaches 160 after ten repeats.
	 */
	private void reduceBrightness(RawFrame rawFrame) {
		int s = rawFrame.frameWidth*rawFrame.frameHeight;
		for ( int i = 0; i < s; i++ ) {
			rawFrame.inUseBuff[i] = (byte) ((rawFrame.inUseBuff[i]&0xFF)*0.98);
		}
	}

	/**
	 * Fills the background pool with empty frames only when it is empty; feedFrame allocates their
	 * buffers on first use.
	 */
	private void initImageQueue() {
		if (!mImageQueue.isEmpty()) {
			return;
		}
		for (int c = 0; c < mFreeQueueSize; c ++) {
			RawFrame mainFrame = new RawFrame();
			mImageQueue.offer(mainFrame);
		}
		imageQueueReady = true;
		Logger.debug(logTag, "Image queue size:" + mImageQueue.size());
	}

	/**
	 * convertBuff is preview-sized when cropModeEnabled is set or padding is off, output-sized
	 * when scaling, and null otherwise.
	 */
	private void initFreeQueue() {
		for(int i = 0; i < mFreeQueueSize; i++) {
			RawFrame rawFrame = new RawFrame();
			if (SettingPanelView.cropModeEnabled || !TvuUtils.framePaddingEnabled) {
				rawFrame.convertBuff = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
			} else if (mScaledImage){
				rawFrame.convertBuff = new byte[mOutputWidth * mOutputHeight * 3 / 2];
			}
			mFreeFrameQueue.offer(rawFrame);
		}
		Logger.debug(logTag, "Free queue size:" + mFreeFrameQueue.size());
	}

	/**
	 * Called for every real frame, so it returns early to avoid clearing and logging an already
	 * empty pool.
	 */
	private void clearImageQueue() {
		if (mImageQueue.isEmpty()) {
			return;
		}
		mImageQueue.clear();

		Logger.debug(logTag, "deInitImageQueue queue size:" + mImageQueue.size());
	}

	/**
	 * Called by the preprocess thread when a poll times out with the camera off. It keeps the same
	 * one-second stats as enqueueFrame, copies the background image into a pooled output-sized
	 * frame (1280x720 needs 1,382,400 bytes), smooths its timestamp, serves snapshot and thumbnail
	 * requests, sends it to the recorder and returns it to the pool.
	 */
	private void feedFrame()
	{
		if(testImageYuv==null)
			return;

		long currentTime = System.nanoTime();

		if ((currentTime - mLastStatsTime) >= 1000000000) {
			if ((mVideoRecorder.getFrameRate() - mUVFrameCount) >= 3) {
				Logger.error(logTag, "sendImageData Video FPS:" + mUVFrameCount + ":"
						+ mUVDropCount);
			}

			if (mUVDropCount > 25) {
				Logger.debug(logTag, "sendImageData StackTraces:" + TvuUtils.getStackTraceString(mPreProcessThread));
			}

			mLastStatsTime = currentTime;
			currentFps = mUVFrameCount;
			currentDroppedFrames = mUVDropCount;
			mUVFrameCount = 0;
			mUVDropCount = 0;
		} else {
			mUVFrameCount++;
		}

		initImageQueue();

		RawFrame rawFrame = mImageQueue.poll();
		if (rawFrame == null) {
			rawFrame = new RawFrame();
			rawFrame.inUseBuff = new byte[mOutputWidth * mOutputHeight * 3 >> 1];
		} else {
			// The buffer is replaced when missing or when the output size no longer matches its
			// length.
			if ((rawFrame.inUseBuff == null || rawFrame.inUseBuff.length != ((mOutputWidth * mOutputHeight) * 3) >> 1)) {
				rawFrame.inUseBuff = new byte[mOutputWidth * mOutputHeight * 3 >> 1];
			}
		}
		rawFrame.timestamp = System.nanoTime();
		rawFrame.frameWidth = mOutputWidth;
		rawFrame.frameHeight = mOutputHeight;
		System.arraycopy(testImageYuv, 0, rawFrame.inUseBuff, 0, testImageYuv.length);
		// The colorFormat code depends only on whether the encoder is semi-planar, and downstream
		// converters act on that code.
		rawFrame.colorFormat = (mPixelFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)? 3 : 1;
		rawFrame.type = PipMode.BACKGROUND;

		updateTimestamp(rawFrame);

		createSnapshotIfRequested(rawFrame);
		sendThumbnailIfDue(rawFrame);

		if (mVideoRecorder != null)
			mVideoRecorder.setOutputListener(rawFrame);

		mImageQueue.offer(rawFrame);
	}
	/**
	 * Decodes the background asset on a single-thread executor, converts it from ARGB to I420,
	 * scales it to the output size when the dimensions differ and converts it to NV12 for a
	 * semi-planar encoder. Any exception is only printed.
	 */
	private void loadTestImage()
	{
		Logger.debug(logTag, "transYuv ");
		ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
		singleThreadExecutor.submit(new Runnable() {
			public void run() {
				try{
					Bitmap bitmap = BitmapFactory.decodeStream(mContext.getAssets().open(backgroundImageName), null, null);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					Logger.debug(logTag, "transYuv image width =  " + width + ",  height = " + height);
					int[] pixelRgb = new int[width * height];
					bitmap.getPixels(pixelRgb, 0, width, 0, 0, width, height);
					byte[] i420Image = new byte[(width * height * 3) >> 1];
					convertArgbToI420(i420Image, pixelRgb, width, height);
					Logger.debug(logTag, "transYuv image to yuv success, yuv length =  " + i420Image.length);
					testImageYuv = i420Image;

					if(width!=mOutputWidth || height != mOutputHeight){
						Logger.debug(logTag, "scale image data");
						byte[] outImageYuv = new byte[(mOutputWidth * mOutputHeight * 3) >> 1];
						TVUEngine.getInstance().ScaleI420(testImageYuv, outImageYuv, width, height, mOutputWidth, mOutputHeight, FilterMode.Filter3.getFilterMode());
						testImageYuv = outImageYuv;
					}
					if(mPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){
						byte[] outImageYuv = new byte[testImageYuv.length];
						TVUEngine.getInstance().ConvertI420ToNV12(testImageYuv, outImageYuv, mOutputWidth, mOutputHeight);
						testImageYuv = outImageYuv;
					}
					Logger.debug(logTag, "transYuv finally yuv length: " + testImageYuv.length);
				}catch (Exception e){e.printStackTrace();}
			}
		});
	}

	/**
	 * Writes a planar I420 image with the integer BT.601 limited-range formulas: Y at offset 0, U
	 * at width*height and V at width*height*5/4. Chroma comes from the top-left pixel of each 2x2
	 * block rather than an average. Example: a white pixel gives Y = ((220*255+128)>>8)+16 = 235
	 * and U = V = 128; black gives Y = 16.
	 */
	public static void convertArgbToI420(byte[] i420, int[] argb, int width, int height) {
		final int frameSize = width * height;

		int yIndex = 0;
		int uIndex = frameSize;
		int vIndex = frameSize*5/4;

		int R, G, B, Y, U, V;
		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff) >> 0;

				Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
				U = ( ( -38 * R +  -74 * G + 112 * B + 128) >> 8) + 128;
				V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

				// Clamps each sample to 0..255 before narrowing to a byte.
				i420[yIndex++] = (byte)((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
				// one U and one V sample per 2x2 block
				if ( j % 2 == 0 && i % 2 == 0 ) {
					i420[uIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
					i420[vIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
				}

				index ++;
			}
		}
	}
}
