package com.gardario.android.foxshow;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.ConfigurationView;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.foxshowcore.FoxShowPresenter;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.mainview.SliderMenuMessageType;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindEventMsg;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCTokenInfo;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.recorder.AudioChannelEvent;
import com.gardario.android.foxshow.rvf.RvfMessage;
import com.gardario.android.foxshow.rvf.RvfTextureView;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnClickListener,
		MediaMindPresenter, RequestIFrameCallback,
		FoxShowView, CustomAdapt {

	/**
	 * Static fields are shared by every instance of this activity in the process.
	 */
	private static WebView webView;
	public static NetworkLinkManager mediaEngineController = null;
	// 4 = ready, 2 = started, 5 = stopped
	public static int activityState = 0;
	// Remaining number of times the slide tip is shown
	private static int sharedLevel = 3;

	private PopMessageView popMessageView;
	private PlaybackState encoderHelper;
	private CameraMenuList cameraMenuList;
	private SavePowerPopView savePowerPopView;
	private TextView fpsTextView;
	private TextView infoTextView;
	private RecorderActivity activityContext;
	private String landscapeValue;
	private FoxShowPresenter coreController;
	private boolean startBackgroundMode;
	private ImageView iconView2;
	private SharedPreferences settingsPrefs;
	private SharedPreferences configPrefs;
	private RvfTextureView previewTextureView;
	private String recordType;
	private String storagePosition;
	private float lastTouchX;
	private ImageView audioChannelIcon;
	private float lastTouchY;
	private WaitingDialog loadingView;
	private MainViewControlPanel adjustPanel;
	private Button recordButton;
	private AppBackgroundMonitor mainController;
	private TopInfoPanel mainViewController;
	private DrawLine drawLine;
	private Button actionButton;
	private VoiceCallManager voiceCallManager;
	private View controlsView;
	public GLSurfaceView glSurfaceView;
	private View overlayView;
	private EditText editText;
	private TextView bottomBar;
	private Timer timer = null;
	private DrawFocusRect focusRect = null;
	private boolean skipNextTap = false;
	private boolean orientationChanged = false;
	public TvuUtils displayController = null;
	private boolean secondaryFlag = false;
	private int gestureCounter = 0;
	private boolean skipMultiLinkToggle = false;
	private FrameProcessor objectTracker = null;
	private AutoPanMode cameraSensorManager = null;
	// If true, behave as though the app is leaving the foreground.
	private boolean exitingToBackground = false;
	private RvfVideoHelper backgroundMonitor = new RvfVideoHelper();
	long startTime = -1;

	// Posts message 7 with an increasing counter in arg1 on each run
	public class CountTimerTask extends TimerTask {
		private int count = 0;

		@Override
		public void run() {
			Message message = Message.obtain();
			message.what = 7;
			// Post-increment: the first message carries 0, then 1, 2, …
			message.arg1 = count++;
			uiHandler.sendMessage(message);
		}
	}

	class LooperThread extends Thread {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			Looper.prepare();
			Thread.currentThread().setName("Thread-LocalThread");
			// The handler is created only once, so a second run of this thread does not replace
			// the one other code already posts to.
			if(localHandler == null){
				localHandler = new RecorderHandler(Looper.myLooper());
			}
			// Blocks this thread until its looper is quit.
			Looper.loop();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRVFMessage(RvfMessage msg) {
		switch (msg.getType()) {
			case RVF_MSG_START_FAIL: {
				// Start and stop failures both close the loading view and enable the controls
				// again so the user can retry.
				loadingView.dismissIfShowing();
				appendLog("VFB Start Error MSG: " + getString(R.string.tvu_rvf_request_fail_tip) + ":" + msg.getMessage());
				popMessageView.showMessage(getString(R.string.tvu_rvf_request_fail_tip) + ":" + msg.getMessage());
				setControlsEnabled(true);
				break;
			}
			case RVF_MSG_STOP_FAIL: {
				loadingView.dismissIfShowing();
				appendLog("VFB Stop Error MSG: " + getString(R.string.tvu_rvf_request_fail_tip) + ":" + msg.getMessage());
				popMessageView.showMessage(getString(R.string.tvu_rvf_request_fail_tip) + ":" + msg.getMessage());
				setControlsEnabled(true);
				break;
			}
			case RVF_MSG_HTTP_REQUEST_DEBUG_INFO: {
				appendLog(msg.getMessage());
				break;
			}
			default:
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveAudioMessage(AudioChannelEvent audioEvent) {
		switch (audioEvent.getType()) {

			case AUDIO_MESSAGE_TYPE_CHANGE_AUDIO_CHANNEL_ICON: {
				if (audioChannelIcon != null) {
					audioChannelIcon.setImageResource(audioEvent.getIconResId());
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("TVURecorderActivity", "onResume");
		startBackgroundMode = false;
		WebRtcAudioTrack.setSpeakerMute(false);
		// The config flags are read again on every resume, so changes made in settings apply
		// without a restart.
		TvuUtils.useH265 = configPrefs.getBoolean("USE_H265", false);
		TvuUtils.recordWithH265 = configPrefs.getBoolean("RECORD_WITH_H265", false);
		TvuUtils.enableQcomMtkH265 = configPrefs.getBoolean("ENABLE_QCOM_MTK_H265", false);
		TvuUtils.checkFps = configPrefs.getBoolean("CHECK_FPS", true);
		TvuUtils.scaleWindow = configPrefs.getBoolean("SCALE_WINDOW", true);
		SettingPanelView.camera2Enabled = configPrefs.getBoolean("TVU_ENABLE_CAMERA2", true);
		// Must follow the read above so the engine gets the current value.
		TVUEngine.getInstance().native_control_h265_record(TvuUtils.recordWithH265);
		String orientationSetting = settingsPrefs.getString(getString(R.string.str_key_orientation_pref), getString(R.string.str_orientation_landscape_value));
		if (!orientationSetting.equals(landscapeValue)) {
			orientationChanged = true;
			landscapeValue = orientationSetting;
			if (getString(R.string.str_orientation_landscape_value).equals(orientationSetting)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				// Asking for portrait while the configuration already reports portrait is refused:
				// the preference is reset to landscape and saved, and the early return skips every
				// remaining step of onResume, including setting activityState to 4.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					popMessageView.showMessageRes(R.string.str_switch_orientation_error);
					landscapeValue = getString(R.string.str_orientation_landscape_value);
					settingsPrefs.edit().putString(getString(R.string.str_key_orientation_pref), landscapeValue).apply();
					return;
				}
				// The preview is made visible before the switch to portrait.
				if (!TvuUtils.previewVisible) {
					TvuUtils.previewVisible = true;
					glSurfaceView.setVisibility(View.VISIBLE);
					if (savePowerPopView != null) {
						savePowerPopView.dismissTipPopup();
					}
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			// Runs only when the orientation setting is unchanged.
			sendFlags(new Integer[0]);
			refreshUiState();
		}
		activityState = 4;
		recordType = settingsPrefs.getString(
				getString(R.string.str_key_recordtype_pref),
				getString(R.string.recordtype_options_mp4_av));
		if (recordType
				.equalsIgnoreCase(getString(R.string.recordtype_options_mp4_av))) {
			TvuUtils.tempCounter = 1;
		}
		storagePosition = settingsPrefs.getString(
				getString(R.string.str_key_storageposition_pref),
				getString(R.string.internal_storage_entry_value));
		Logger.debug("TVURecorderActivity", "storage_pos = " + storagePosition);


		if (storagePosition
				.equals(getString(R.string.internal_storage_entry_value))) {
			Logger.debug("TVURecorderActivity", "select  internal sdcard to save");
			ExternalSdManager.setMediaFileToSd(false);
		} else {
			//this suggests you've selected external sdcard
			if (TextUtils.isEmpty(ExternalSdManager.getExternalSdPath())) {
				//no external SD card is available, so fall back to internal storage
				settingsPrefs.edit().putString(
						getString(R.string.str_key_storageposition_pref),
						getString(R.string.internal_storage_entry_value)).
						apply();
			} else {
				Logger.debug("TVURecorderActivity", "select external sdcard to save");
				ExternalSdManager.setMediaFileToSd(true);
			}
		}

        
        if (TvuUtils.recordingState == 0) {
			recordButton.setVisibility(View.INVISIBLE);
			recordButton.setEnabled(false);
			recordButton.setBackgroundResource(R.drawable.button_record_bg_style);
			recordButton.setVisibility(View.VISIBLE);
			recordButton.setEnabled(true);
			fpsTextView.setVisibility(View.INVISIBLE);
		}
        
        voiceCallManager.registerLogin();
		voiceCallManager.startSendAudio();


		if (ConfigurationView.tvuFpsEnabled) {
			ConfigSyncManager.getInstance().start();
		}
		if (SessionManager.isLoggedIn()) {
			StreamManager.getInstance().fetchDestinationList();
		}
		updateRecordButton();
		if (coreController != null) {
			coreController.playRingtone();
		}
	}


	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float distanceX, float distanceY) {
		if (focusRect != null && focusRect.getVisibility() == View.VISIBLE) {
			if (distanceY != 0 && activityState == 4) {
				// Any vertical movement resets the counter, even when the drag is too small or too
				// sideways to adjust exposure.
				gestureCounter = 0;
				// Only a mostly vertical drag (more than 10 px vertically, under 8 px sideways)
				// changes exposure, and only while the focus rect is shown and the activity is in
				// state 4.
				if (Math.abs(distanceY) > 10 && Math.abs(distanceX) < 8) {
					CameraFacade.getInstance().adjustExposureBy(distanceY);
					AnalyticsTracker.getInstance().logClick("TapAdjustExposure");
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) { }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		// Object tracking takes every single tap while it is enabled; focus and exposure are not
		// touched.
		if (TvuUtils.objectTrackingEnabled) {
			objectTracker.onTouch(event);
			AnalyticsTracker.getInstance().logClick("TapObjectTrackFocus");
			return true;
		}

		CameraFacade.getInstance().reset();
		// reset() runs before this check, so a skipped tap still resets the camera facade.
		if (skipNextTap) {
			skipNextTap = false;
			return false;
		}
		if (isReadyState() && activityState == 4) {
			float x = event.getX();
			float y = event.getY();
			float touchMajor = event.getTouchMajor();
			float touchMinor = event.getTouchMinor();
			// Some devices report a touch size of 0.0, use a default size instead
			if (touchMajor == 0.0) {
				Logger.error("TVURecorderActivity",
						"huawei mate 7 touchMajor always return 0.0, fix it");
				touchMajor = 155.0f;
			}
			if (touchMinor == 0.0) {
				Logger.error("TVURecorderActivity",
						"huawei mate 7 touchMajor always return 0.0, fix it");
				touchMinor = 155.0f;
			}
			Rect targetFocusRect = new Rect(
					(int) (x - touchMajor / 2), (int) (y - touchMinor / 2),
					(int) (x + touchMajor / 2), (int) (y + touchMinor / 2));

			// The DJI camera wants the point as fractions of the surface: x = 480 on a 1920 px
			// wide surface gives 0.25.
			if (DjiStatusManager.getInstance().isProductReady() && !TvuUtils.useLocalCamera) {
				PointF djiFocusPoint = new PointF();
				djiFocusPoint.x = x / displayController.surfaceWidth;
				djiFocusPoint.y = y / displayController.surfaceHeight;
				DjiStatusManager.getInstance().focusCameraAt(djiFocusPoint);
				showFocusRect(targetFocusRect);
				AnalyticsTracker.getInstance().logClick("TapSetDJICameraFocus");
			}

			// This and the DJI branch above never both run, since one needs useLocalCamera false
			// and this one needs it true.
			if (TvuUtils.useLocalCamera) {
				focusAt(targetFocusRect);
				CameraFacade.getInstance().setExposureCompensation(0.0f);
				// sharedLevel is static, so the slide tip shows at most three times per process,
				// not per activity instance.
				if (sharedLevel > 0) {
					popMessageView.showMessageRes(R.string.str_slide_tip);
					sharedLevel--;
				}
				AnalyticsTracker.getInstance().logClick("TapSetCameraFocus");
			}
		}
		// Returns false even after focusing.
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSlideMenuMessage(SliderMenuMessageType messageType) {
		switch (messageType) {
			case MESSAGE_TYPE_TURN_ON_SCREEN: {
				// Each case returns early when the preview is already in the requested state, so
				// repeated messages do not repeat the tip or popup.
				if (TvuUtils.previewVisible) {
					return;
				}
				glSurfaceView.setVisibility(View.VISIBLE);
				if (previewTextureView != null) {
					previewTextureView.setVisibility(View.VISIBLE);
				}
				popMessageView.showMessageRes(R.string.str_show_preview_tip);
				if (savePowerPopView != null) {
					savePowerPopView.dismissTipPopup();
				}
				// The flag changes only after the views, so it matches what is shown.
				TvuUtils.previewVisible = true;
				break;
			}
			case MESSAGE_TYPE_TURN_OFF_SCREEN: {
				if (!TvuUtils.previewVisible) {
					return;
				}
				glSurfaceView.setVisibility(View.INVISIBLE);
				if (previewTextureView != null) {
					previewTextureView.setVisibility(View.INVISIBLE);
				}
				popMessageView.showMessageRes(R.string.str_hide_preview_tip);
				TvuUtils.restoreScreenBrightness(activityContext);

				if (savePowerPopView != null) {
					savePowerPopView.showTipPopup();
				}
				// The beauty filter is stopped while the preview is hidden.
				if (BeautyProcessor.getInstance().isRunning()) {
					BeautyProcessor.getInstance().stop();
				}
				TvuUtils.previewVisible = false;
				break;
			}

			case MESSAGE_TYPE_SHOW_MENU: {
				adjustPanel.showSlider();
				break;
			}

			case MESSAGE_TYPE_HIDE_MENU: {
				adjustPanel.hideSlider();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug("TVURecorderActivity", "onStart");
		backgroundMonitor.setPaused(false);
		exitingToBackground = false;
		TvuUtils.cancelNotification(this, 18);
        
        // Registered here and unregistered in onStop, so bus events arrive only while the activity
        // is started.
        EventBusHolder.getInstance().registerEventBus(this);

			Intent intent = getIntent();
			if (intent != null
					&& !TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_PATH"))
					&& !TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_INFO"))) {
				// Without a URL the info is used as a pair code; with a URL it asks that address
				// for config info.
				if (TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_URL"))) {
					TVUCCTokenInfo.doPairCodeTask(activityContext, SettingPanelView.ccBaseUrl(configPrefs),
							SettingPanelView.buildDeviceInfoJson(this), intent.getStringExtra("INTENT_EXTRA_INFO"),
							configPrefs.getString("TVUCC_PHONE", null), configPrefs.getString("TVUCC_DESCRIPTION", null));
				} else {
					TVUCCTokenInfo.doRequestConfigInfoTask(activityContext, configPrefs, intent.getStringExtra("INTENT_EXTRA_INFO"),
							intent.getStringExtra("INTENT_EXTRA_URL"));
				}
				// The extras are blanked on the activity's own intent, so a later onStart with the
				// same intent does not run the pairing or config request twice.
				intent.putExtra("INTENT_EXTRA_PATH", "").putExtra("INTENT_EXTRA_INFO", "").putExtra("INTENT_EXTRA_URL", "");
			}
			if (intent != null) {
				String storyId = intent.getStringExtra("media_mind_offline_story");
				// storyId may be null when the intent has no such extra; it is passed on as is.
				MediaMindController.getInstance().onStoryTagScanned(storyId);
				Logger.error("TVURecorderActivity", "onStart: offlineStoryId=" + storyId);
			}
		// State 2 here, 4 in onResume, 5 in onStop. Taps and scrolls act only in state 4.
		activityState = 2;
		autoLoginIfNeeded();
		mainController.stopMonitoring();
		if (!skipMultiLinkToggle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaEngineController.startMultiLink();
			mediaEngineController.scheduleCheck();
		}
		// skipMultiLinkToggle covers only one start/stop pass; it is cleared here and checked
		// again in onStop.
		skipMultiLinkToggle = false;
		FrameRenderManager.getInstance().onResume();
		// 1 here and 0 in onStop mark the camera as in use only between start and stop.
		TVUEngine.getInstance().native_set_camera_status(1);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStartCheck(MediaMindEventMsg msg) {
		switch (msg.getType()) {
			case MEDIA_MIND_MSG_TYPE_TRANSLATE_R_NAME: {
				String receiverName = msg.getText();
				Logger.error("TVURecorderActivity", "onStartCheck: name = " + receiverName);
				popMessageView.showMessage(String.format(getString(R.string.media_mind_try_live_msg), receiverName));
				break;
			}
			case MEDIA_MIND_MSG_TYPE_GET_RECEIVER_NAME_FAIL: {
				String errorCode = msg.getText();
				popMessageView.showMessage(String.format(getString(R.string.media_mind_not_get_receiver_name), errorCode));
				// A missing receiver name also closes dialog 16 and stops posting location.
				dismissDialog(16);
				MediaMindController.getInstance().stopPostLocation();
				break;
			}
			case MEDIA_MIND_MSG_TYPE_GET_STORY_LIST_REQUEST_ERROR: {
				String requestFuncName = msg.getText();
				popMessageView.showMessage(String.format(getString(R.string.media_mind_get_story_list_request_error), requestFuncName));
				break;
			}
			case MEDIA_MIND_MSG_TYPE_GET_STORY_LIST_SERVER_ERROR: {
				String requestFuncName = msg.getText();
				popMessageView.showMessage(String.format(getString(R.string.media_mind_get_story_list_server_error), requestFuncName));
				break;
			}
			case MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_REQUEST_ERROR: {
				String requestFuncName = msg.getText();
				popMessageView.showMessage(String.format(getString(R.string.media_mind_story_bind_request_error), requestFuncName));
				// The story pair is saved only while live.
				if (TvuUtils.liveState != 0) {
					MediaMindController.getInstance().saveStoryPair();
				}
				break;
			}
			case MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_SERVER_ERROR: {
				String requestFuncName = msg.getText();
				popMessageView.showMessage(String.format(getString(R.string.media_mind_story_bind_server_error), requestFuncName));
				if (TvuUtils.liveState != 0) {
					MediaMindController.getInstance().saveStoryPair();
				}
				break;
			}
			case MEDIA_MIND_MSG_TYPE_LIVE_ERROR: {
				popMessageView.showMessage(msg.getText());
				break;
			}
			case MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO: {
				appendLog(msg.getText());
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug("TVURecorderActivity", "onStop");
		backgroundMonitor.setPaused(true);
		activityState = 5;

		TVUEngine.getInstance().native_set_camera_status(0);
		EventBusHolder.getInstance().unregisterEventBus(this);
		stopObjectTracking();
		
		if (cameraSensorManager != null) {
			cameraSensorManager.stop();
			// Set to null after stopping so a later stop does not repeat it.
			cameraSensorManager = null;
		}
		if (PlaybackState.active) {
			encoderHelper.stop();
		}
		FrameRenderManager.getInstance().onPause();
		mainController.startMonitoring();
		if (!skipMultiLinkToggle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaEngineController.stopMultiLink(false);
		}
		removeOverlayView();
		stopRecord(false, 0);
		WebRtcAudioTrack.setSpeakerMute(true);

		if (ConfigurationView.tvuFpsEnabled) {
			ConfigSyncManager.getInstance().stop();
		}

		UvcCameraManager.getInstance().stopPreview();
		if (coreController != null) {
			coreController.stopRingtone();
		}

		// determine if backgrounding mode should start
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.M) {
			final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			final List<ActivityManager.AppTask> runningAppProcesses = activityManager.getAppTasks();
			// Background mode starts only when this activity is still the top activity of the
			// first app task, so stopping because another of the app's activities came on top does
			// not count. onResume always clears the flag again.
			startBackgroundMode = new ComponentName(this, RecorderActivity.class).equals(runningAppProcesses.get(0).getTaskInfo().topActivity);
			Logger.debug("TVURecorderActivity", "onStop: startBackgroundMode = " + startBackgroundMode);
		}
	}

}
