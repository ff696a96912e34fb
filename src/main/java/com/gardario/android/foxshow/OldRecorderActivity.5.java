package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewMask;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.RectangleView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.pipmode.PipModeFlags;
import com.gardario.android.foxshow.recorder.AudioPlayer;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.RecorderStatusListener;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.rvf.VideoDecoderView;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.FrameDispatcher;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.tvutalkshow.R;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, CancelAdapt
{
	public static final String TAG = "TVURecorderActivity";

	private static final String PREF_KEY_UVC_SWITCH = "upload_info_switch";

	private static final String KEY_LOW_FPS_CHANGE_RESOLUTION = "low_fps_change_resolution";

	private static final String KEY_WARNING_SLOW_ENCODER = "WARNING_ENCODER_SLOW";

	private static final String KEY_ENCODER_REQUEST_IFRAME = "encoder_request_iframe";

	private static final int MESSAGE_UPDATE_TIME = 7;

	private static final int MESSAGE_RESTART_RECORDING = 9;

	private static final int MSG_ON_BEAUTY_FRAME = 27;

	private static final int MSG_STOP_RECORDING = 30;

	private RectangleView cropRectView;

	private View mainLayout;

	private String loginToken;

	private SavePowerPopView savePowerPopView;

	private Handler uiHandler;

	private ImageView cameraSwitch;

	private ImageView djiIcon;

	private Button accountButton;

	private Button exitButton;

	private TextView liveStatusText;

	private ImageView flashButtonImage;

	private WaitingDialog loadingDialog;

	public int exposureLevel;

	private DrawLine drawLine;

	private TextView batteryText2;

	private Timer pollTimer = null;

	private Timer sessionTimer = null;

	private AudioPlayer audioPlayer = null;

	private LocationThread gpsTracker = null;

	private TextView bitrateText2;

	private ImageView audioIconView;

	private TextView accountText;

	private TextView phoneBatteryParamText;

	private TextView controlBatteryText;

	private TextView controlSignalText;

	private TextView highText;

	private TextView distanceText;

	private TextView aircraftBatteryText;

	private TextView aircraftSignalText;

	private AudioProgressBar audioProgressBar2;

	private FrameLayout previewContainer;

	private OldRecorderActivity selfActivity;

	private VideoDecoderView rvfView;

	private boolean switchPending = false;

	private ImageView beautyButton;

	private CameraMenuList cameraMenuList;

	private DrawPreviewMask drawPreviewMask;

	private ImageView logoShowImage2;

	private CameraScale cameraScale;

	private TextView headerText;

	private TextView labelText;

	public TvuUtils tvuUtils = null;

	public boolean landscape = false;

	private TextView bitrateTotalText;

	private ShakeDetector backgroundCoordinator;

	private FrameProcessor detectProcessor = null;

	private FrameDispatcher frameDispatcher;

	private String recordType;

	private PopMessageView popMessageView;

	private AudioRecorder2 recorderController;

	private int batteryLevel;

	private float touchX;

	private float touchY;

	private int previewWidth = SettingPanelView.defaultPreviewWidth;

	private int previewHeight = SettingPanelView.defaultPreviewHeight;

	private int cameraFacing = 0;

	private int frameRate = SettingPanelView.defaultFrameRate;

	private int encoderIndex = 0;

	private int recordState = 0;

	/** RVF接收消息处理 */
	private RvfVideoHelper messageSender = new RvfVideoHelper();

	private VideoRecorder bitrateListener;

	private DisplayMetrics displayMetrics = new DisplayMetrics();

	/**
	 * Counts ticks from 0 and hands each count to the UI handler in arg1, so one tick must equal
	 * one second for the elapsed time to be right.
	 */
	public class CounterTask extends TimerTask {

		private int tickCount = 0;

		public void run() {
			final Message msg = Message.obtain();
			msg.what = MESSAGE_UPDATE_TIME;
			msg.arg1 = tickCount++;

			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Handler on the local thread which restarts or stops the recorder and
	 * hands beauty frames on to the frame consumers.
	 */
	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case MESSAGE_RESTART_RECORDING: {
					Logger.debug(TAG, "receive restart_recorder\n");
					restartEncoder(msg.arg1);
					break;
				}

				case MSG_STOP_RECORDING:
					stopRecording(true, 0);
					break;

				// The same array reaches every consumer in this order. None of them gets a copy,
				// and only extraFrameSink may be absent.
				case MSG_ON_BEAUTY_FRAME:
					frameDispatcher.dispatchFrame((byte[])msg.obj);
					detectProcessor.onFrame((byte[])msg.obj);
					objectTracker.onFrame((byte[])msg.obj);
					if (extraFrameSink != null) {
						extraFrameSink.offerFrame((byte[])msg.obj);
					}
					break;

				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	class LooperThread extends Thread {

		public void run() {

			// Sets the priority before the looper starts, so every message on this thread runs at
			// urgent-audio priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			Looper.prepare();

			Thread.currentThread().setName("Thread-LocalThread");
			// Keeps the first handler if the thread is started again; it stays bound to the first
			// thread's looper.
			if (cropHandler == null) {
				cropHandler = new MessageHandler(Looper.myLooper());
			}

			// Blocks for the rest of the thread's life.
			Looper.loop();
		}
	};

	private void showDjiInfo(Intent intent) {
		// Updated in portrait only. Missing extras show as 0, and height and distance are cut to
		// whole numbers, so 12.7 shows as 12.
		if (intent != null && !TvuUtils.isLandscape) {
			float height = intent.getFloatExtra("dji_info_high", 0);
			double distanceToHandsets = intent.getDoubleExtra("dji_info_distance", 0);
			int signalQuality = intent.getIntExtra("dji_info_signal", 0);
			int battery = intent.getIntExtra("dji_info_battery", 0);

			int controlSignalQuality = intent.getIntExtra("dji_info_control_signal", 0);
			int controlBattery = intent.getIntExtra("dji_info_control_battery", 0);

			highText.setText(String.format(getString(R.string.dji_info_high), ":", (int) height));
			distanceText.setText(String.format(getString(R.string.dji_info_distance), ":", (int) distanceToHandsets));

			aircraftSignalText.setText(String.format(getString(R.string.dji_info_signal), ":", signalQuality));
			aircraftBatteryText.setText(String.format(getString(R.string.dji_info_battery_old), ":", battery));

			controlSignalText.setText(String.format(getString(R.string.dji_info_signal), ":", controlSignalQuality));
			controlBatteryText.setText(String.format(getString(R.string.dji_info_battery_old), ":", controlBattery));

			phoneBatteryParamText.setText(String.format(getString(R.string.dji_info_battery_old), ":", batteryLevel));
		}
	}

	/**
	 * Stops the capture pipeline under the shared mutex, which the finally block always releases,
	 * including on every early return. macAudio true leaves the audio recorder, audio player and
	 * GPS thread running, so restartEncoder passes true. Example: option 5 sets dual and audio
	 * only, so the method returns right after the camera is closed.
	 */
	private void stopRecording(boolean macAudio, int option) {
		Logger.debug(TAG, "begin to stop media record");
		// option is a bit set: 1 dual, 2 pip, 4 audio only, 8 video only
		boolean dual = (option & 1) == 1;
		boolean pip = (option & 2) == 2;
		boolean audioOnly = (option & 4) == 4;
		boolean videoOnly = (option & 8) == 8;


		tvuUtils.lockMutex();

		try {
			FramePreProcessor.lowFpsCount = 0;
			// stop video recorder
			if (TvuUtils.recordMode == 1 && !TvuUtils.recordingSuspended && !TvuUtils.recordingBlocked && recordType.equalsIgnoreCase(getString(R.string.recordtype_options_mp4_av))) {
				if (TvuUtils.manualRecording) {
					// Posted to the UI thread, so toggleRecording can run after this method has
					// already released the mutex.
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toggleRecording();
						}
					});
				} else if (TvuUtils.switchingMode) {
					TVUEngine.getInstance().native_recording_stop();
				} else if (!dual) {
					TVUEngine.getInstance().native_recording_split();
				}
			}

			if (null != cameraScale) {
				cameraScale = null;
			}

			if (pip) {
				PipModeFlags.enabled = true;
				frameDispatcher.pause();
			}
			// The camera is closed before the video recorder is released, for every option.
			CameraFacade.getInstance().closeCamera();

			Logger.debug(TAG, "begin to stop VideoRecorder");
			// switchingMode is cleared here, so only the first stop after switchToMode takes this
			// path because of it.
			if ((videoOnly || TvuUtils.switchingMode) && bitrateListener != null) {
				BeautyProcessor.getInstance().release();
				bitrateListener.setMuted(macAudio);
				TvuUtils.switchingMode = false;
				bitrateListener = null;
				frameDispatcher.release();
				frameDispatcher.setRecorder((VideoRecorder) null);
			}

			// Each of the three returns below keeps the audio recorder, player, GPS thread and
			// both frame processors running.
			if (dual) {
				return;
			}

			if (audioOnly || FrameDispatcher.paused) {
				return;
			}

			if (macAudio) {
				return;
			}
			Logger.debug(TAG, "begin to stop AudioRecorder");
			if (recorderController != null) {
				recorderController.unregisterReceivers();
				recorderController.stop(false);
				recorderController.setLevelListener((RecorderStatusListener) null);
				recorderController = null;
			}

			Logger.debug(TAG, "begin to stop AudioPlayer");
			if (audioPlayer != null) {
				audioPlayer.stop(false);
				audioPlayer = null;
			}

			Logger.debug(TAG, "begin to stop gps");
			if (gpsTracker != null) {
				gpsTracker.stopThread();
				gpsTracker = null;
			}
			detectProcessor.stop();
			BeautyProcessor.getInstance().stop();
		} finally {
			tvuUtils.unlockMutex();
		}
		Logger.debug(TAG, "end to stop media record");
	}

	private void setupRvfPreview() {
		int width = DensityUtil.dpToPx(OldRecorderActivity.this, 200);
		int height = DensityUtil.dpToPx(OldRecorderActivity.this, 120);

		rvfView = new VideoDecoderView(OldRecorderActivity.this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
		params.leftMargin = 20;
		params.bottomMargin = 20;
		rvfView.setOnClickListener(smallPreviewClickListener);
		// Index 3 needs at least three children already in previewContainer, or addView throws.
		previewContainer.addView(rvfView, 3, params);

		bitrateText2 = new TextView(OldRecorderActivity.this);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
		textParams.leftMargin = 20;
		textParams.bottomMargin = 20;

		bitrateText2.setBackgroundColor(Color.BLACK);
		bitrateText2.setTextColor(Color.WHITE);
		bitrateText2.setGravity(Gravity.CENTER);
		bitrateText2.setText(R.string.tvu_rvf_preview_tip);
		// Added after rvfView with the same 200x120 dp bounds, so the tip text sits on top of the
		// video view.
		previewContainer.addView(bitrateText2, params);

		messageSender.setRenderer(rvfView);
		TVUEngine.getInstance().setNativeRVFReceiveListener(messageSender);
	}

	private void switchToMode(int flags) {
		// Acts once per pending request; clearing the flag first makes repeated calls do nothing.
		if (!switchPending) {
			return;
		}
		// flags equal to 1 selects landscape; any other value selects portrait.
		boolean mode = (1 == flags);
		switchPending = false;
		// Tells the next stopRecording to stop native recording and release the video recorder.
		TvuUtils.switchingMode = true;

		sendPanRefresh();
		TvuUtils.isLandscape = mode;
		landscape = mode;
		drawPreviewMask.show(0, 0, Color.BLACK);
		previewContainer.removeView(mainLayout);
		// The layout is inflated again for the new orientation, so initViews must bind every
		// widget field again.
		mainLayout = LayoutInflater.from(OldRecorderActivity.this).inflate(R.layout.record_activity_main, null);
		previewContainer.addView(mainLayout);
		initViews();
		refreshSignState();
		updateRecordButton();

		sendRecorderMessage(new Integer[0]);
	}

	private void showCropRect(int offsetX, int offsetY) {
		if (isFocusEnabled() && SettingPanelView.advancedOptionB) {

			bitrateListener.setPreviewSize(offsetX, offsetY);

			// Maps capture coordinates to screen pixels. With a 1920 px screen width and a 1280 px
			// capture width the ratio is 1.5, so an offset of 160 becomes a left edge of 240.
			float captureWidth = bitrateListener.getCaptureWidth() / 1.0f;
			float captureHeight = bitrateListener.getCaptureHeight() / 1.0f;

			final float widthRatio = tvuUtils.screenWidth / captureWidth;
			final float heightRatio = tvuUtils.screenHeight / captureHeight;

			final float rectLeft = offsetX * widthRatio;
			final float rectTop = offsetY * heightRatio;

			Logger.debug(TAG, "showCropRectView (rectLeft * rectTop) = "
				+ rectLeft + " * " + rectTop + ",widthRatio=" + widthRatio
				+ ",heightRatio=" + heightRatio);

			// Posted because callers may be off the UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeGestureOverlay();
					cropRectView = new RectangleView(selfActivity);
					cropRectView.setRectangle(new Rect((int) rectLeft, (int) rectTop, (int) (rectLeft + previewWidth * widthRatio), (int) (rectTop + previewHeight * heightRatio)));
					previewContainer.addView(cropRectView);
				}
			});
		}

	}

	private void applyFocusArea(Rect touchArea) {
		Rect focusArea = touchArea;
		// Drops the tap if the mutex is not free within 2000 ms.
		if (!tvuUtils.tryLockWithTimeout(2000)) {
			return;
		}
		try {
			focusArea = showFocusRect(focusArea);
			// Camera2 takes the raw touch area; showFocusRect still runs for both APIs.
			if (CameraFacade.getInstance().isCamera2()) {
				focusArea = touchArea;
			}
			if (!CameraFacade.getInstance().submitFocusArea(focusArea)) {
				return;
			}
			final Message msg = Message.obtain();
			// Sent only when the camera accepted the area.
			msg.what = 10;
			uiHandler.sendMessage(msg);
		} finally {
			tvuUtils.unlockMutex();
		}
	}

	private void showTokenDialog(final String token, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setNegativeButton(R.string.dialog_cancel, null)
			.setPositiveButton(R.string.dialog_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (token.contains("###")) {
						// Keeps the part after the first "###": "a###b" gives "b". The full token
						// is still passed to SetTokenStatus.
						loginToken = token.split("###")[1];
					}
					String deviceName = SettingPanelView.deviceName(OldRecorderActivity.this.selfActivity);
					TVUEngine.getInstance().native_set_token_name(deviceName);
					Logger.debug(TAG, "tokenStatus:" + TVUEngine.getInstance().SetTokenStatus(token) + ",descInfo:" + message);
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
		// The message view exists only after show(), so the text size is set afterwards.
		TextView msg = (TextView) dialog.findViewById(android.R.id.message);
		msg.setTextSize(14);
	}

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.TVU_R_STATUS");
		filter.addAction("android.intent.action.BITRATE_UPDATE");
		filter.addAction("android.intent.action.TVU_FRESH_G_GALLARY");
		filter.addAction("android.intent.action.TVU_T_WARNING");
		filter.addAction("android.intent.action.TVU_T_NAME");
		filter.addAction("android.net.wifi.p2p.STATE_CHANGED");
		filter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
		filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
		filter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
		filter.addAction("android.intent.action.TVU_DISCOV_PEERS");
		filter.addAction("TVU_RESET_P2P_SERVICE");
		filter.addAction("r_send_message_action");
		filter.addAction("r_send_message_from_native");
		filter.addAction("android.intent.action.LOGIN.SUCCEED");
		filter.addAction("key_dji_sdk_connection_change");
		filter.addAction("SHOW_THUMBNAIL_ACTION");
		filter.addAction("unsupported_dji_model");
		filter.addAction("DELAY_RESTART_APP");
		filter.addAction("KEY_UVCCAMERA_CONNECT_CHANGE");
		filter.addAction(KEY_LOW_FPS_CHANGE_RESOLUTION);
		filter.addAction(KEY_WARNING_SLOW_ENCODER);
		filter.addAction(KEY_ENCODER_REQUEST_IFRAME);
		filter.addAction("disconnect_tvu_voice");
		filter.addAction("decline_ifb");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("key_dji_info_change");
		filter.addAction("dji_mode_status_changed");
		filter.addAction("key_scale_reach_the_critical");

		// Every action is delivered to the same statusReceiver, which has to tell them apart.
		registerReceiver(statusReceiver, filter);
	}

	private void restartEncoder(int option) {
		Logger.debug(TAG, "Restart encoder");
		// Applies the camera config before the stop; macAudio true keeps the audio side alive
		// across the restart.
		applyCameraConfig();
		stopRecording(true, option);
		startRecording(encoderIndex, true, option);
	}

	private void enableUploadInfo() {
		// The flag is stored in the "flashlight_control" file. apply() writes it asynchronously.
		final SharedPreferences mSettings = getSharedPreferences("flashlight_control", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt(PREF_KEY_UVC_SWITCH, 1);
		editor.apply();
	}

	private void resetCameraState() {
		float maxZoom = CameraFacade.getInstance().getMaxZoom();
		float minZoom = CameraFacade.getInstance().getMinZoom();
		backgroundCoordinator.stop();
		CameraFacade.getInstance().setExposureCompensation(0);
		CameraFacade.getInstance().setZoom(maxZoom, minZoom, minZoom);
		// Centres the crop: a 1920 capture width with a 1280 preview width gives an x offset of
		// 320.
		showCropRect((bitrateListener.getCaptureWidth() - bitrateListener.getPreviewWidth()) / 2, (bitrateListener.getCaptureHeight() - bitrateListener.getPreviewHeight()) / 2);
	}

	StringBuilder formatBuilder;
	Formatter formatter;

	/**
	 * Both branches print hours: 3725 gives 01:02:05 and 125 gives 00:02:05. Hours do not wrap at
	 * a day, so 90000 gives 25:00:00. The shared builder makes this unsafe to call from two
	 * threads at once.
	 */
	private String formatDuration(int duration) {
		int seconds = duration % 60;
		int minutes = (duration / 60) % 60;
		int hours = duration / 3600;
		formatBuilder.setLength(0);
		String timeText;
		if (hours > 0) {
			timeText = formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			timeText = formatter.format("%02d:%02d:%02d", 0, minutes, seconds).toString();
		}
		return timeText;
	}

	private void onConnectionChanged(final String action) {
		// In landscape, external devices only raise a tip and no camera switch happens.
		if (TvuUtils.isLandscape) {
			if (DjiStatusManager.getInstance().isProductReady() || UvcCameraManager.getInstance().isConnected()) {
				popMessageView.showMessageRes(R.string.str_unsupported_mode_tip);
			}
			return;
		}

		switch (action) {
			case "key_dji_sdk_connection_change":
				// An uncalibrated lens, the listed phone and aircraft pair, or advancedOptionB
				// each stop here with a message, before the menu line is changed.
				if (!DjiStatusManager.getInstance().isLensCalibrated()) {
					popMessageView.showMessage(String.format(getString(R.string.str_unsupport_dji_calibration_needed), DjiStatusManager.getInstance().getProductModelName()));
					return;
				} else if ("VTR-AL00".equals(Build.MODEL) && "INSPIRE 1".equals(DjiStatusManager.getInstance().getProductModelName())) {
					popMessageView.showMessage(String.format(getString(R.string.str_unsupport_dji_on_p10), DjiStatusManager.getInstance().getProductModelName()));
					return;
				} else if (SettingPanelView.advancedOptionB) {
					popMessageView.showMessageRes(R.string.str_not_support_external_device_tip);
					return;
				}

				if (DjiStatusManager.getInstance().isProductReady()) {
					DjiStatusManager.getInstance().setupHandheldListener();
					cameraMenuList.setCameraLineVisible(true);
					if (LocalParseUtil.getInstance().hasThreads()) {
						LocalParseUtil.getInstance().reset();
					}
				} else {
					cameraMenuList.setCameraLineVisible(false);
					hideThumbnailViews();
				}
				break;

			case "KEY_UVCCAMERA_CONNECT_CHANGE":
				if (SettingPanelView.advancedOptionB) {
					popMessageView.showMessageRes(R.string.str_not_support_external_device_tip);
					return;
				}

				if (UvcCameraManager.getInstance().isConnected()) {
					cameraMenuList.setCameraLineVisible(true);
				} else {
					cameraMenuList.setCameraLineVisible(false);
				}
				break;
			default:
				break;
		}

		// Does not switch cameras while live with a live or record mode set, except for the OSMO
		// MOBILE 2.
		if (TvuUtils.liveStarted && (TvuUtils.liveMode != 0 || TvuUtils.recordMode != 0) && !DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")) {
			return;
		}
		updateBeautyButton(false);
		// A zero delay still defers the switch until the current message has finished.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String logMsg;
				if ("key_dji_sdk_connection_change".equals(action)) {
					Logger.error(TAG, "run: dji is connect = " + DjiStatusManager.getInstance().isProductReady() + "--produce name = " + DjiStatusManager.getInstance().getProductModelName());
					if (!isDjiShotSupported()) {
						if (null != djiIcon) {
							djiIcon.setVisibility(View.VISIBLE);
						}
						return;
					}
					if (isDjiEnabled()) {
						popMessageView.showMessageRes(R.string.str_enable_dji_need_login_first);
					} else {
						switchToOsmoOrCamera();
					}
					logMsg = "DJI connection changed: ";
				} else {
					if (!"KEY_UVCCAMERA_CONNECT_CHANGE".equals(action)) {
						return;
					}
					switchToNativeCamera();
					logMsg = "UVCCamera device connect changed";
				}
				Logger.debug(TAG, logMsg);
			}
		}, 0);
	}
}
