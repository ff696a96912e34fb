package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewMask;
import com.gardario.android.foxshow.component.DrawPreviewRect;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.recorder.VideoEncoder;
import com.gardario.android.foxshow.rvf.VideoDecoderView;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.tvutalkshow.R;

import dji.common.product.Model;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, CancelAdapt {
	public static boolean recordingEnabled;

	private int lastBatteryLevel;
	private boolean flagEnabled = false;

	private int bottomMargin = 0;
	public TvuUtils cameraConfig = null;

	private TextView fpsTextView;
	private TextView accountText;
	private TextView labelText;
	private TextView batteryText;
	private TextView recordingIndicator;
	private TextView connectingText;
	private TextView bitrateTotalText;
	private TextView batteryText2;
	private TextView bitrateInText;
	private TextView liveResolutionText;
	private TextView distanceText;
	private TextView altitudeText;
	private TextView aircraftBatteryText;
	private TextView aircraftSignalText;
	private TextView controlBatteryText;
	public TextView batteryText3;
	private TextView controlSignalText;
	private TextView phoneBatteryParamText;
	private TextView batteryPercentView;
	private TextView debugLeftText;
	private TextView debugInfoView;
	private TextView bitrateText;

	private PopupWindow leftPopupWindow;
	private PopupWindow popupWindow;

	private Button liveToggleButton;
	private Button recordButton;
	private Button snapshotButton;
	private Button accountButton;
	private Button modeButton;
	private Button accountButton2;
	private Button exitButton;

	private ImageView logoView;
	private ImageView pipSwitchImage;
	private ImageView flashButtonImage;
	private ImageView exposurePanelView;
	private ImageView ledIconView;
	private ImageView micImage;
	private ImageView audioIconView;
	private ImageView beautyButton;
	private ImageView audioChannelAnchor;
	private ImageView djiIcon;
	private ImageView cameraPreviewView;
	private ImageView cameraSwitch;
	private ImageView aesBadge;
	private ImageView batteryImageView;
	private ImageView cpuTemperatureIconView;

	private View topStatusView;
	public View liveInfoView;
	public View liveDjiStatusInfoView;
	private View bottomBarView;
	private View bottomOverlayView;
	private View cameraOverlayView;
	private View popupAnchorView;

	public static SelectRView sSelectRView;
	private SettingPanelView cameraSettingsPanel;
	private CameraMenuList cameraMenuList;
	private SavePowerPopView savePowerPopView;

	private WaitingDialog loadingDialog;
	private OldRecorderActivity selfActivity;
	private PopMessageView popMessageView;
	private FrameLayout previewContainer;
	private ImagePopup imagePopup;
	private AudioProgressBar audioProgressBar;
	private AudioProgressBar audioProgressBar2;
	private BeautySeekbar beautySeekbar;

	private DrawPreviewMask drawPreviewMask;
	private DrawPreviewRect drawPreviewRect;

	private TemperatureMonitor cpuTemperatureHelper;

	public GLSurfaceView glSurfaceView;
	private VideoDecoderView rvfView;
	private FrameProcessor objectTracker = null;
	private FrameProcessor detectProcessor = null;

	private SharedPreferences appPrefs;
	private SharedPreferences appPrefs2;
	private DrawLine drawLine;
	private float touchStartX;
	private float touchStartY;
	private GestureDetector gestureDetector;

	private TextView topStatusText;

	// Applies the pending choice, then closes the choice popup
	private View.OnClickListener choiceClickListener = view -> {
		if (TvuUtils.useDefaultChoice) {
			applyDefaultChoice();
		} else {
			applyChoice(pendingChoice);
		}
		// The popup is dismissed after either branch applies its choice.
		choicePopup.dismiss();
	};

	private void initViews() {
		// cameraConfig, previewContainer, selfActivity, detectProcessor and objectTracker must
		// already be assigned before initViews runs. They are used here without null checks.
		cameraConfig.updateScreenSize();
		bottomMargin = getResources().getDimensionPixelSize(R.dimen.MENU_MARGIN_BOTTOM_HEIGHT);
		// Storage is checked once here. The static flag is shared by every instance and drives the
		// grey record button below.
		recordingEnabled = VideoEncoder.hasFreeStorage();
		batteryText3 = (TextView) findViewById(R.id.live_push_stream_info);
		topStatusText = (TextView) findViewById(R.id.r_info);
		bitrateTextView = (TextView) findViewById(R.id.live_time);

		liveStatusText = (TextView) findViewById(R.id.live_status);
		// Each initViews starts the status in standby, with matching color and background.
		liveStatusText.setText(getText(R.string.live_status_standby));
		liveStatusText.setTextColor(getResources().getColor(R.color.light_grey_2));
		liveStatusText.setBackgroundResource(R.drawable.live_info_bg_standby);

		recordingIndicator = (TextView) findViewById(R.id.recording_status);
		connectingText = (TextView) findViewById(R.id.voip_status);
		bitrateTotalText = (TextView) findViewById(R.id.live_bitrate);
		batteryText2 = (TextView) findViewById(R.id.live_wifi_bitrate);
		bitrateInText = (TextView) findViewById(R.id.live_4g_bitrate);
		liveResolutionText = (TextView) findViewById(R.id.live_resolution);

		distanceText = (TextView) findViewById(R.id.aircraft_parameter_distance);
		altitudeText = (TextView) findViewById(R.id.aircraft_parameter_high);
		aircraftBatteryText = (TextView) findViewById(R.id.aircraft_parameter_battery);
		aircraftSignalText = (TextView) findViewById(R.id.aircraft_parameter_signal);
		controlBatteryText = (TextView) findViewById(R.id.control_parameter_battery);
		controlSignalText = (TextView) findViewById(R.id.control_parameter_signal);
		phoneBatteryParamText = (TextView) findViewById(R.id.phone_parameter_battery);

		batteryPercentView = (TextView) findViewById(R.id.tv_phone_battery);
		batteryImageView = (ImageView) findViewById(R.id.image_phone_battery);

		bitrateText = (TextView) findViewById(R.id.tv_image_cpu_temperature);
		cpuTemperatureIconView = (ImageView) findViewById(R.id.image_cpu_temperature);

		fpsTextView = (TextView) findViewById(R.id.buttonStartRText);
		accountText = (TextView) findViewById(R.id.buttonAccountText);
		labelText = (TextView) findViewById(R.id.buttonSelectRText);
		batteryText = (TextView) findViewById(R.id.buttonSettingText);

		debugLeftText = (TextView) findViewById(R.id.tv_show_debug_left);
		// Lets the debug text scroll when it overflows its view.
		debugLeftText.setMovementMethod(ScrollingMovementMethod.getInstance());
		debugInfoView = (TextView) findViewById(R.id.tv_show_debug_right);
		debugInfoView.setMovementMethod(ScrollingMovementMethod.getInstance());

		logoView = (ImageView) findViewById(R.id.buttonSelectR_arrow);
		pipSwitchImage = (ImageView) findViewById(R.id.buttonSetting_arrow);
		aesBadge = (ImageView) findViewById(R.id.image_encrypt_lock);

		flashButtonImage = (ImageView) findViewById(R.id.img_switch_orientation);
		flashButtonImage.setOnClickListener(this);

		liveToggleButton = (Button) findViewById(R.id.buttonStartR);
		liveToggleButton.setOnClickListener(this);
		recordButton = (Button) findViewById(R.id.buttonRecord);
		recordButton.setOnClickListener(this);
		if (!recordingEnabled) {
			recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
		}
		snapshotButton = (Button) findViewById(R.id.buttonSelectR);
		snapshotButton.setOnClickListener(this);
		accountButton = (Button) findViewById(R.id.buttonUpload);
		accountButton.setOnClickListener(this);
		modeButton = (Button) findViewById(R.id.buttonScanBarcode);
		modeButton.setOnClickListener(this);
		accountButton2 = (Button) findViewById(R.id.buttonAccount);
		accountButton2.setOnClickListener(this);
		exitButton = (Button) findViewById(R.id.buttonSetting);
		exitButton.setOnClickListener(this);
		topStatusView = findViewById(R.id.top_status_view);
		liveInfoView = findViewById(R.id.live_info);
		liveDjiStatusInfoView = findViewById(R.id.live_dji_status_info);
		bottomBarView = findViewById(R.id.menu_l);
		bottomOverlayView = findViewById(R.id.right_menu_list);

		cameraMenuList = (CameraMenuList) findViewById(R.id.camera_menu_list);
		if (cameraMenuList.getPan_off_imageview() != null) {
			cameraMenuList.getPan_off_imageview().setOnClickListener(cropClickListener);
		}

		ledIconView = cameraMenuList.getImageButton_pip();
		ledIconView.setVisibility(View.INVISIBLE);
		if (ledIconView != null) {
			ledIconView.setOnClickListener(this);
		}

		micImage  = cameraMenuList.getImageButton_rvf();

		if (cameraMenuList.getExternalCamera_imgview() != null) {
			cameraMenuList.getExternalCamera_imgview().setOnClickListener(this);
		}

		audioIconView = (ImageView) findViewById(R.id.end_voip_imgview);
		audioIconView.setOnClickListener(this);

		exposurePanelView = (ImageView) findViewById(R.id.exposurePanel);
		exposurePanelView.setOnClickListener(this);

		cameraOverlayView = findViewById(R.id.dji_ux_layout);

		cameraSettingsPanel = new SettingPanelView(this, null, this);
		// The static sSelectRView is replaced on every call, so it always refers to the view built
		// by the latest initViews.
		sSelectRView = new SelectRView(this, null);
		// Because this activity also implements OnDoubleTapListener, GestureDetector uses it for
		// double-tap events as well.
		this.gestureDetector = new GestureDetector(this,this);
		cameraSettingsPanel.setOnSettingButtonListener(viewClickListener);
		sSelectRView.setOnReceiverSelectListener(receiver -> onReceiverSelected());

		leftPopupWindow = new PopupWindow(sSelectRView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		leftPopupWindow.setOutsideTouchable(true);
		leftPopupWindow.setFocusable(true);
		leftPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// INVISIBLE keeps the arrow's layout space in landscape, while GONE collapses it
				// in portrait. Other orientation values leave the arrow as it is.
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					logoView.setVisibility(View.INVISIBLE);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					logoView.setVisibility(View.GONE);
				}
			}
		});
		// A non-null background lets outside touches dismiss the popup on older Android versions.
		// The same applies to the settings popup below.
		leftPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		popupWindow = new PopupWindow(cameraSettingsPanel, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					pipSwitchImage.setVisibility(View.INVISIBLE);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					pipSwitchImage.setVisibility(View.GONE);
				}
			}
		});
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// If a loading dialog is already up, its prompt is read before dismissing so the same
		// message is shown again. Otherwise a fresh dialog replaces the old reference.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new WaitingDialog(this);
		} else {
			String promptText = loadingDialog.getPromptText();
			loadingDialog.dismissIfShowing();
			loadingDialog.showWithMessage(promptText);
		}

		popMessageView = new PopMessageView(this, null);
		previewContainer.addView(popMessageView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		drawPreviewMask = (DrawPreviewMask) findViewById(R.id.surface_mask);
		drawPreviewRect = (DrawPreviewRect) findViewById(R.id.preview_rect);

		beautyButton = (ImageView) findViewById(R.id.img_mic);
		audioChannelAnchor = (ImageView) findViewById(R.id.img_audio_channel);
		cameraSwitch = (ImageView) findViewById(R.id.img_saveEnergy);
		beautyButton.setOnClickListener(this);
		cameraSwitch.setOnClickListener(this);
		if (audioChannelAnchor != null) {
			audioChannelAnchor.setOnClickListener(this);
		}

		// isDjiShotSupported reads the visibility of djiIcon and cameraPreviewView and may show a
		// message through popMessageView. All three must be assigned before the call below.
		djiIcon = (ImageView) findViewById(R.id.object_track_mode_off);
		cameraPreviewView = (ImageView) findViewById(R.id.object_track_mode_on);
		if (cameraPreviewView != null && djiIcon != null) {
			if (!isDjiShotSupported()) {
				djiIcon.setVisibility(View.VISIBLE);
			}
			djiIcon.setOnClickListener(this);
			cameraPreviewView.setOnClickListener(this);
		}

		popupAnchorView = findViewById(R.id.vision_overlay);
		// Both processors draw onto the same overlay view.
		detectProcessor.attachView(popupAnchorView);
		objectTracker.attachView(popupAnchorView);

		cameraMenuList.showPhoneBattery(lastBatteryLevel, batteryPercentView,
				batteryImageView, flagEnabled);
		if (cpuTemperatureHelper != null) {
			cpuTemperatureHelper.setIconView(cpuTemperatureIconView);
			cpuTemperatureHelper.setTextView(bitrateText);
		}

		beautySeekbar = (BeautySeekbar) findViewById(R.id.adjust_beauty_bar);
		audioProgressBar = (AudioProgressBar) findViewById(R.id.audio_bar_left);
		audioProgressBar2 = (AudioProgressBar) findViewById(R.id.audio_bar_right);

		savePowerPopView = new SavePowerPopView(selfActivity);
		savePowerPopView.setListener(new SavePowerPopView.SavePowerListener() {
			@Override
			public void onAdjustLightChanged(boolean flag) {
				// The preview is made visible whichever way the light setting goes. The flag only
				// selects which tip is shown.
				glSurfaceView.setVisibility(View.VISIBLE);
				if (!flag) {
					popMessageView.showMessageRes(R.string.str_adjust_screen_dark_tip);
				} else {
					popMessageView.showMessageRes(R.string.str_adjust_screen_light_tip);
				}
				updateBeautyButton((TvuUtils.beautyEnabled && !SettingPanelView.advancedOptionB));
			}

			@Override
			public void onPreviewChanged(boolean flag) {
				glSurfaceView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
				if (rvfView != null) {
					rvfView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
				}
				if (flag) {
					popMessageView.showMessageRes(R.string.str_show_preview_tip);
				} else {
					popMessageView.showMessageRes(R.string.str_hide_preview_tip);
				}
				// Unlike the light callback, the beauty button here also requires the preview to
				// be shown.
				updateBeautyButton(flag && TvuUtils.beautyEnabled && !SettingPanelView.advancedOptionB);
			}
		});
	}

	private TextView bitrateTextView;
	private TextView liveStatusText;

	public class RecordTimerTask extends TimerTask {
		private int tickCount = 0;

		@Override
		public void run() {
			// TimerTask runs on the timer's background thread, so the tick is posted to uiHandler
			// instead of touching views here. arg1 starts at 0, so the first run sends 0, then 1,
			// 2 and so on.
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = tickCount;
			tickCount++;
			uiHandler.sendMessage(msg);
		}
	}

	public class CounterTask extends TimerTask {
		private int tickCount = 0;

		@Override
		public void run() {
			Message msg = Message.obtain();
			// what = 7 tells the handler this came from CounterTask rather than RecordTimerTask
			// (what = 1). Each task keeps its own tick count.
			msg.what = 7;
			msg.arg1 = tickCount;
			tickCount++;
			uiHandler.sendMessage(msg);
		}
	}

	// Counts ticks; on the third one sets the flag and notifies the handler
	public class FocusFlashTask extends TimerTask {
		@Override
		public void run() {
			focusTickCount++;
			// Uses == so only the tick that brings the counter to 3 posts message 8. Later ticks
			// keep incrementing but send nothing unless focusTickCount is set back below 3.
			if (focusTickCount == 3) {
				focusFlashActive = true;
				Message msg = Message.obtain();
				msg.what = 8;
				msg.arg1 = focusTickCount;
				uiHandler.sendMessage(msg);
			}
		}
	}

	private boolean hasEncryptionKey() {
		String encryptionKey = TvuUtils.readFileContent("encryption.conf");
		// Only logs whether the key is present, never the key text itself.
		Logger.debug("TVURecorderActivity", "encryption key values :"
				+ (TextUtils.isEmpty(encryptionKey) ? "empty" : "set"));
		// Counts as a key only when the file content is non-empty and does not begin with "0"; a
		// missing or empty file means no encryption.
		return !TextUtils.isEmpty(encryptionKey) && !encryptionKey.startsWith("0");
	}


	private boolean isDjiEnabled() {
		// Short-circuits on the preference, which defaults to false, so DjiStatusManager is not
		// queried when the option is off. All three status checks must also pass.
		return (appPrefs2.getBoolean(getString(R.string.str_key_enable_dji_pref), false) && DjiStatusManager.getInstance().isProductReady() && DjiStatusManager.getInstance().isAircraftConnected() && DjiStatusManager.getInstance().isUserLoggedOut());
	}

	private boolean isDjiShotSupported() {
		if (DjiStatusManager.getInstance().isProductReady()) {
			// Exact, case-sensitive model match, while the unknown-aircraft check below ignores
			// case. When the product is not ready the method returns true.
			if (DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2") && DjiStatusManager.getInstance().isGimbalAdjustable()) {
				return false;
			} else if (DjiStatusManager.getInstance().getProductModelName().equalsIgnoreCase(Model.UNKNOWN_AIRCRAFT.getDisplayName())) {
				// Unknown model while a tracking button is already shown
				if (djiIcon.getVisibility() == View.VISIBLE || cameraPreviewView.getVisibility() == View.VISIBLE) {

					Logger.error("TVURecorderActivity", "isSwitchToDjiShot: bug occur----");
					popMessageView.showMessageRes(R.string.osmo_switch_frequently_error_tip);
					return false;
				}
			}
		}
		return true;
	}
}
