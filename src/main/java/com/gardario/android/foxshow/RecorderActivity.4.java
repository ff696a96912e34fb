package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewMask;
import com.gardario.android.foxshow.component.RectangleView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.pipmode.PipModeFlags;
import com.gardario.android.foxshow.recorder.AudioPlayer;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.RecorderFactory;
import com.gardario.android.foxshow.recorder.RecorderStatusListener;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.vision.FrameProcessor;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter,
		RequestIFrameCallback, FoxShowView, CustomAdapt {

	private static WebView webView;
	public static int maskTop;
	public static int maskBottom;
	private FrameLayout rootLayout;
	private DrawPreviewMask previewMask;
	private CameraInterface cameraHelper;
	private int currentOrientation;
	private PlaybackState encoderHelper;
	private SavePowerPopView savePowerPopView;
	private TextView statusText;
	private TextView infoText;
	private TextView fpsTextView;
	private boolean previewShown;
	private TextView batteryText;
	private TextView cropRectLabel;
	private RecorderActivity activityContext;
	private TextView bitrateText;
	private TextView hintText;
	private ImageView dockImageView;
	private ImageView mediaPlayButton;
	private ImageView audioChannelIcon;
	private String recordType;
	private ImageView callIcon;
	private ImageView arrowImage;
	private float lastTouchX;
	private ImageView statusIcon;
	private float lastTouchY;
	private WaitingDialog loadingView;
	private ImageView batteryIcon;
	private MainViewControlPanel adjustPanel;
	private CameraScale cameraScale;
	private ShakeDetector shakeDetector;
	private TopInfoPanel mainViewController;
	private DrawLine drawLine;
	private String tokenSuffix;
	private Button actionButton;
	private TextView callText;
	public View cameraView;
	public GLSurfaceView glSurfaceView;
	private Handler uiHandler;
	private View bottomPanel1;
	private RectangleView cropRectView;
	StringBuilder logBuilder;
	private View controlsView;
	private LocalParseManager localParseHelper;
	private View mainLayout;
	private VideoRecorder recorderEngine;
	private View bottomPanel2;
	private AudioRecorder2 audioRecorder;
	private View mainPanelView;
	private ImageView overlayIcon;
	private TextView titleText;
	private AudioProgressBar leftAudioBar;
	private ImageView soundIcon;
	private AudioProgressBar rightAudioBar;
	private RadioGroup radioGroup;
	private Timer timer = null;
	private Timer sessionTimer = null;
	private AudioPlayer audioPlayer = null;
	private LocationThread gpsTracker = null;
	private int videoWidth = SettingPanelView.defaultWidth;
	private int videoHeight = SettingPanelView.defaultHeight;
	/**
	 * Also passed as the encoder bitrate in startRecord; 5 * 1024 * 1024 = 5242880.
	 */
	private int maxFileSize = 5 * 1024 * 1024;
	private int captureMode = 0;
	private DrawFocusRect focusRect = null;
	private LocalHandler localHandler = null;
	private boolean dialogShown = false;
	public TvuUtils displayController = null;
	private boolean tokenRequested = false;
	private boolean sessionStarted = false;
	public boolean recordMuted = false;
	private FrameProcessor objectTracker = null;
	private FrameProcessor backVision = null;

	public class CounterTimerTask extends TimerTask {
		private int count = 0;

		@Override
		public void run() {
			// Sends what=1 with the run count, which starts at 0 and belongs to this task
			// instance.
			Message message = Message.obtain();
			message.what = 1;
			message.arg1 = count;
			count++;

			uiHandler.sendMessage(message);
		}
	}

	/*
	 * flags bit 0 (value 1): open the camera with the resolution scaled by the
	 * encoder helper
	 */
	private void startRecord(int cameraId, boolean isScreen, int flags) {
		Logger.debug("TVURecorderActivity", "startRecord: " + flags);

		// Every path out of the try block, including exceptions, releases this mutex in the
		// finally block.
		displayController.lockMutex();
		try {

			// The low-fps counter is reset at both start and stop, so it counts only within one
			// run.
			FramePreProcessor.lowFpsCount = 0;

			VideoRecorder.RecorderConfig config = new VideoRecorder.RecorderConfig();
			config.previewWidth = videoWidth;
			config.previewHeight = videoHeight;
			if (recordMuted) {
				config.muted = true;
			}
			if (isModeZeroActive()
					&& SettingPanelView.largeCapture) {
				// The 2560x1440 capture is used only on device models whose name starts with
				// "SM-G93" and when qhdCapture is set. All other large captures use 1920x1080.
				if (SettingPanelView.qhdCapture
						&& Build.MODEL.startsWith("SM-G93")) {
					config.captureWidth = 2560;
					config.captureHeight = 1440;
				} else {
					config.captureWidth = 1920;
					config.captureHeight = 1080;
				}

				sendUpdateUiMessage();
			} else {
				// Outside large capture, the camera helper is stopped before the capture size is
				// taken from videoWidth/videoHeight. In landscape that size is first reset to the
				// defaults.
				if (TvuUtils.isLandscape) {
					videoWidth = SettingPanelView.defaultWidth;
					videoHeight = SettingPanelView.defaultHeight;
				}

				sendRecordingStopMessage();
				cameraHelper.stop();
				config.captureWidth = videoWidth;
				config.captureHeight = videoHeight;
			}

			config.frameRate = 30;
			config.bitrate = maxFileSize;
			config.listener = displayController;

			// Bit 0, or playback that is playing or paused, opens the camera at the encoder
			// helper's scaled size. Otherwise the camera opens only when cameraEnabled is set, and
			// if neither holds it is not opened here at all.
			if ((flags & 1) == 1 || PlaybackState.isPlaying
					|| PlaybackState.isPaused()) {
				CameraFacade.getInstance().openDriver(this,
						localHandler, cameraId,
						encoderHelper.scaleWidth(config.captureWidth),
						encoderHelper.scaleHeight(config.captureHeight),
						config.frameRate, 27, glSurfaceView);
			} else if (TvuUtils.cameraEnabled) {

				CameraFacade.getInstance().openDriver(this,
						localHandler, cameraId, config.captureWidth,
						config.captureHeight, config.frameRate, 27, glSurfaceView);
				fallbackToDefaultResolution();
			}

			// Both blocks can run. When sendPreviewFormat is also set, the second format sent to
			// the engine (videoWidth x videoHeight) replaces the 640x480 one.
			if (TvuUtils.isLandscape) {
				config.previewWidth = 640;
				config.previewHeight = 480;
				TVUEngine.getInstance().native_send_formatInput(
						config.previewWidth, config.previewHeight,
						config.frameRate);
			}

			if (TvuUtils.sendPreviewFormat) {
				config.previewWidth = videoWidth;
				config.previewHeight = videoHeight;
				TVUEngine.getInstance().native_send_formatInput(
						config.previewWidth, config.previewHeight,
						config.frameRate);
			}

			if (!TvuUtils.skipCaptureSizeMessage) {
				postArgsMessage(config.captureWidth, config.captureHeight);
			}

			/*
			 * audio
			 */
			if (audioRecorder == null) {
				Logger.debug("TVURecorderActivity", "start TVUAudioRecorder");
				audioRecorder = new AudioRecorder2(this);

				audioRecorder.registerReceivers();
				audioRecorder.start(isScreen);

				audioRecorder.setLevelListener(new RecorderStatusListener() {
					@Override
					public void onStatusChanged(int status) {
						leftAudioBar.animateProgress(status);
						rightAudioBar.animateProgress(status);
					}
				});
				localParseHelper.setRecorder(audioRecorder);
				uiHandler.sendEmptyMessage(35);
			}

			if (recorderEngine == null) {
				Logger.debug("TVURecorderActivity", "start mVideoRecorder");

				recorderEngine = RecorderFactory
						.create(config);
				recorderEngine.start();
				encoderHelper.setRecorder(recorderEngine);
				encoderHelper.attachSurface(glSurfaceView, config.captureWidth,
						config.captureHeight, config.previewWidth,
						config.previewHeight, TvuUtils.isLandscape);

			}

			if (audioPlayer == null) {
				audioPlayer = new AudioPlayer(this);
				audioPlayer.start(isScreen);
			}
			/*
			 * audio end
			 */

			if (gpsTracker == null) {
				gpsTracker = new LocationThread(this);

				gpsTracker.start();
			}
			objectTracker.setRotation(config.captureWidth);
			objectTracker.setFrameFormat(config.captureHeight);

			sendResolutionInfo();

			if (cameraScale == null) {
				cameraScale = new CameraScale(this);
			}

			previewMask.hide();
			if (!TvuUtils.isLandscape) {
				// center the preview area inside the captured frame
				int rectLeft = (config.captureWidth - config.previewWidth) / 2;
				int rectTop = (config.captureHeight - config.previewHeight) / 2;

				showCropRect(rectLeft, rectTop);
			} else {
				// Integer arithmetic runs left to right, so each division truncates. For example,
				// with captureWidth 640, previewHeight 480, a 1280 px surface and a 1920 px
				// screen: (640 - 480) / 2 = 80, then 80 * 1280 / 640 = 160, then 160 + (1920 -
				// 1280) / 2 = 480.
				maskTop = (config.captureWidth - config.previewHeight) / 2
						* glSurfaceView.getHeight() / config.captureWidth
						+ (displayController.screenHeight - glSurfaceView.getHeight())
						/ 2;
				// Same mapping for the lower edge. With the same numbers: (640 + 480) / 2 = 560,
				// then 560 * 1280 / 640 = 1120, then 1120 + 320 = 1440.
				maskBottom = (config.captureWidth + config.previewHeight) / 2
						* glSurfaceView.getHeight() / config.captureWidth
						+ (displayController.screenHeight - glSurfaceView.getHeight())
						/ 2;
				previewMask.showDefault(maskTop, maskBottom);
				Logger.debug("TVURecorderActivity", "portraitPreviewMask width * height = "
						+ maskTop + " * " + maskBottom);
				// Posted so the controls have been measured before their height is used. This
				// places their bottom edge at maskTop, less the layout's top padding.
				controlsView.post(new Runnable() {
					@Override
					public void run() {
						controlsView.setTranslationY(maskTop
								- controlsView.getMeasuredHeight()
								- mainLayout.getPaddingTop());
						controlsView.setVisibility(View.VISIBLE);
					}
				});
			}

			sendRefreshMessage();

			updateAutoPan();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The beauty button is enabled only in portrait with the camera enabled, no
					// large capture, and beauty available.
					updateBeautyButton(!TvuUtils.isLandscape && (TvuUtils.cameraEnabled
							&& !SettingPanelView.largeCapture && TvuUtils.beautyAvailable));

				}
			});
		} finally {
			displayController.unlockMutex();
		}

	}

	private void startSessionTimer(long delay, long period) {
		clearSessionTimer();
		// A new timer is scheduled only if sessionTimer is still null after the clear.
		if (sessionTimer == null) {

			sessionTimer = new Timer("Timer-getSessionTimer");
			sessionTimer.schedule(new ChatSessionTask(), delay, period);
		}

	}

	private void updateBattery(Intent intent) {
		// Neither a null intent nor landscape mode changes the battery display.
		if (intent == null || TvuUtils.isLandscape) {
			return;
		}

		int battery = intent.getIntExtra("dji_info_control_battery", 0);
		// A missing extra reads as 0, so it is shown with the low-battery color and icon.
		if (battery < 40) {
			batteryText.setTextColor(getResources().getColor(
					com.gardario.android.tvutalkshow.R.color.dji_remote_control_low_battery));
			batteryIcon
					.setImageResource(com.gardario.android.tvutalkshow.R.drawable.dji_status_flight_control_battery_lower);
		} else {
			batteryText
					.setTextColor(getResources()
							.getColor(
									com.gardario.android.tvutalkshow.R.color.dji_remote_control_normal_battery));
			batteryIcon
					.setImageResource(com.gardario.android.tvutalkshow.R.drawable.dji_status_flight_control_battery_normal);
		}
		batteryText.setText(String.format(
				getString(com.gardario.android.tvutalkshow.R.string.dji_info_battery), battery));

	}

	/*
	 * flags bit 0 (value 1): keep the session, bit 1 (value 2): switch to pip
	 * mode, bit 2 (value 4): keep the audio, bit 3 (value 8): stop the video
	 * recorder
	 */
	private void stopRecord(boolean isScreen, int flags) {
		Logger.debug("TVURecorderActivity", "begin to stop media record");
		boolean keepSession = (flags & 1) == 1;
		boolean keepAudio = (flags & 4) == 4;
		boolean enterPip = (flags & 2) == 2;
		boolean stopVideo = (flags & 8) == 8;

		displayController.lockMutex();
		try {
			FramePreProcessor.lowFpsCount = 0;

			// Engine stop and split happen only in record mode 1, when not suspended or blocked,
			// and for the MP4 A/V type, compared ignoring case. sendPreviewFormat takes precedence
			// over a full stop, which takes precedence over a split.
			if (TvuUtils.recordMode == 1
					&& !TvuUtils.recordingSuspended
					&& !TvuUtils.recordingBlocked
					&& recordType
							.equalsIgnoreCase(getString(com.gardario.android.tvutalkshow.R.string.recordtype_options_mp4_av))) {
				if (TvuUtils.sendPreviewFormat) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toggleRecording();
						}
					});
				} else if (TvuUtils.fullStopRequested) {
					TVUEngine.getInstance().native_recording_stop();
				} else if (!keepSession) {
					TVUEngine.getInstance().native_recording_split();
				}

			}

			if (cameraScale != null) {
				cameraScale = null;
			}

			if (enterPip) {
				PipModeFlags.enabled = true;
				encoderHelper.enterPipMode();
			}

			CameraFacade.getInstance().closeCamera();

			BeautyProcessor.getInstance().stop();

			adjustPanel.dismissSlider();
			Logger.debug("TVURecorderActivity", "begin to stop VideoRecorder");
			// fullStopRequested is read above to pick a full stop over a split, and is cleared
			// only here. It therefore stays set if no recorder is active.
			if ((stopVideo || TvuUtils.fullStopRequested) && recorderEngine != null) {
				BeautyProcessor.getInstance().release();

				recorderEngine.setMuted(isScreen);

				TvuUtils.fullStopRequested = false;

				recorderEngine = null;
				encoderHelper.stopRendering();
				encoderHelper.setRecorder(null);
			}

			// This return skips stopping audio, the player, GPS and backVision, and skips the
			// closing log line. The finally block still releases the mutex.
			if (keepSession || keepAudio || PlaybackState.isPlaying
					|| isScreen) {
				return;
			}

			Logger.debug("TVURecorderActivity", "begin to stop AudioRecorder");

			if (audioRecorder != null) {
				audioRecorder.unregisterReceivers();
				audioRecorder.stop(false);
				audioRecorder.setLevelListener(null);
				audioRecorder = null;
			}

			Logger.debug("TVURecorderActivity", "begin to stop AudioPlayer");

			if (audioPlayer != null) {
				audioPlayer.stop(false);
				audioPlayer = null;
			}

			Logger.debug("TVURecorderActivity", "begin to stop gps");

			if (gpsTracker != null) {
				gpsTracker.stopThread();
				gpsTracker = null;
			}

			backVision.stop();
		} finally {
			displayController.unlockMutex();
		}
		Logger.debug("TVURecorderActivity", "end to stop media record");

	}

	private void clearCropRect() {
		loadingView.dismissIfShowing();

		if (cropRectLabel != null) {
			rootLayout.removeView(cropRectLabel);
			// Set to null so a repeat call does not remove the view twice.
			cropRectLabel = null;
		}

	}

	private void showCropRect(final int rectLeft, final int rectTop) {
		// Does nothing unless mode zero and large capture are both active. Called from the
		// portrait path of startRecord, it is therefore a no-op for normal capture.
		if (isModeZeroActive()
				&& SettingPanelView.largeCapture) {
			recorderEngine.setPreviewSize(rectLeft, rectTop);
			float captureWidth = recorderEngine.getCaptureWidth();
			float captureHeight = recorderEngine.getCaptureHeight();

			// map capture coordinates to screen coordinates
			final float widthRatio = displayController.screenWidth / captureWidth;
			final float heightRatio = displayController.screenHeight
					/ captureHeight;
			final float cropLeft = rectLeft * widthRatio;
			final float cropTop = rectTop * heightRatio;

			Logger.debug(
					"TVURecorderActivity",
					"showCropRectView (rectLeft * rectTop) = "
							+ cropLeft
							+ " * "
							+ cropTop
							+ ",widthRatio="
							+ widthRatio
							+ ",heightRatio="
							+ heightRatio);

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The old overlay is removed first, so repeated calls leave only one rectangle
					// on screen.
					removeOverlayView();

					cropRectView = new RectangleView(RecorderActivity.this);
					cropRectView
							.setRectangle(new Rect((int) cropLeft,
									(int) cropTop, (int) (cropLeft + videoWidth
											* widthRatio), (int) (cropTop + videoHeight
											* heightRatio)));
					rootLayout.addView(cropRectView);
				}
			});
		}
	}

	private void focusAt(Rect rect) {
		// If the mutex is not taken within 2000 ms, the focus request is dropped without any
		// message.
		boolean tryLock = displayController.tryLockWithTimeout(2000);
		if (tryLock) {
			try {
				Rect focusArea = showFocusRect(rect);
				// showFocusRect still draws the indicator, but Camera2 is given the raw touch
				// rectangle instead of its result.
				if (CameraFacade.getInstance().isCamera2()) {
					focusArea = rect;
				}
				if (CameraFacade.getInstance().submitFocusArea(focusArea)) {
					Message message = Message.obtain();
					message.what = 10;
					uiHandler.sendMessage(message);
				}
			} finally {
				displayController.unlockMutex();
			}
		}
	}

	private void showTokenDialog(final String token, final String desc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(desc).setNegativeButton(
				com.gardario.android.tvutalkshow.R.string.dialog_cancel, null).setPositiveButton(
				com.gardario.android.tvutalkshow.R.string.dialog_accept,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (token.contains("###")) {
							// Keeps only the segment between the first and second "###". For
							// example, "a###b###c" gives "b".
							tokenSuffix = token.split("###")[1];
						}
						String deviceName = SettingPanelView
								.deviceName(activityContext);

						TVUEngine.getInstance().native_set_token_name(
								deviceName);
						Logger.debug("TVURecorderActivity", "tokenStatus:"
								+ TVUEngine.getInstance().SetTokenStatus(token)
								+ ",descInfo:" + desc);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		// The message view exists only after show(), so this lookup must stay after it.
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setTextSize(14.0F);
	}

	private void hideOverlayIcon() {
		if (soundIcon == null) {
			return;
		}
		soundIcon.setVisibility(View.GONE);
	}

}
