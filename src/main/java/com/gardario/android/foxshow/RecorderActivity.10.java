package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.foxshowcore.FoxShowPresenter;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.ActivityTracker;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCRemoteInfo;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.FeatureNotice;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.vision.TrackerFactory;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity
		implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener,
		View.OnClickListener,
		MediaMindPresenter,
		RequestIFrameCallback,
		FoxShowView,
		CustomAdapt {
	private static WebView webView;
	public static List<Map<String, Object>> recordList = new ArrayList<>();
	public static NetworkLinkManager mediaEngineController = null;
	/**
	 * Static fields keep their values across activity instances. onCreate sets activityState to 3.
	 */
	public static int activityState = 0;
	public static boolean vfbSoundOn = false;
	public static boolean cameraOn = true;

	public int screenWidth, screenHeight;
	private P2pService broadcastDispatcher = null;
	private TextView statusText;
	private TextView statusTextView;
	private TextView hintText2;
	private TextView elapsedText;
	private TextView infoText;
	private TextView timerText;
	private RecorderHandler localHandler = null;
	private PopupWindow popupMenu;
	private FoxShowPresenter coreController;
	private View controlPanel;
	private boolean autoPanEnabled = false;
	private ShakeDetector cameraHelper;
	private boolean orientationSwitched = false;
	public TvuUtils displayController = null;
	private LocalParseManager localParseHelper;
	private int videoHeight = SettingPanelView.defaultHeight;
	private PlaybackState encoderHelper;
	private AppBackgroundMonitor mainController;
	private FrameProcessor objectTracker = null;
	private FrameProcessor backVision = null;
	private TemperatureMonitor deviceInfo;
	private RecorderActivity activityContext;
	private int layoutMode;
	private int lastWidth = 0;
	private int cameraId = 1;
	private int switchCounter = 0;
	private float lastTouchX;
	private float lastTouchY;
	private DrawFocusRect focusRect = null;
	private DrawLine drawLine;
	private VoiceCallManager voiceCallManager;
	private ChatEngine loginManager;
	private SavePowerPopView savePowerPopView;
	private BeautySeekbar beautySeekbar;
	private ImagePopup imagePopup;
	private PopMessageView popMessageView;
	private BottomPanelController bottomPanel;

	private ImageView leftButton, actionButton, focusIcon, exposureIcon, flashImageView;
	private View cameraMenu;
	private AppCompatImageView appCompatImage;
	private ImageView cameraIcon, soundIcon;
	private TextView callText;
	private Button leftKey, leftButton2;
	private View callButton;
	private EditText editText;
	private Handler uiHandler;
	private FrameLayout rootLayout;
	private View mainRecordView;
	public View cameraView;
	public GLSurfaceView glSurfaceView;
	private Timer timer = null;
	private Timer sessionTimer = null;
	private String landscapeValue;
	private String cameraId2;
	private View nicknameLayout;
	private View mainLayout;
	private ImageView audioChannelIcon;
	private View noCameraBackground;
	StringBuilder logBuilder;
	Formatter formatter;

	private SharedPreferences loginPrefs;
	private SharedPreferences avConfigPrefs;
	private SharedPreferences settingsPrefs;
	private SharedPreferences configPrefs;

	private boolean focusFlashReady = false;
	private boolean iframeRequested = false;
	private boolean aesEnabled = false;
	private int focusFlashCount = 0;

	private String nickName = "";
	private String keyNickName = "key_nick_name";

	long lastScanTime = 0L;

	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											  String key) {
			Logger.debug("TVURecorderActivity", "changed:key:" + key);
		}
	};

	// Signals the UI handler once the third tick has been reached
	public class FocusFlashTask extends TimerTask {
		@Override
		public void run() {
			focusFlashCount++;
			// Uses == rather than >=, so the message goes out exactly once, on the third tick.
			// Later ticks keep raising the count but never send again, and nothing here resets it.
			if (focusFlashCount == 3) {
				focusFlashReady = true;
				Message msg = Message.obtain();
				msg.what = 8;
				msg.arg1 = focusFlashCount;
				uiHandler.sendMessage(msg);
			}
		}
	}

	class RecorderHandler extends Handler {

		public RecorderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 9:
					Logger.debug("TVURecorderActivity", "receive restart_recorder\n");
					restartEncoder(msg.arg1);
					break;
				case 30:
					stopRecord(true, 0);
					break;
				// Frame messages come from the beauty seekbar, which is bound to this handler with
				// what 27. The same byte array goes to every consumer in turn on this looper
				// thread. The two vision processors are created in onCreate, so a frame arriving
				// before that would fail here.
				case 27:
					encoderHelper.onFrame((byte[]) msg.obj);
					backVision.onFrame((byte[]) msg.obj);
					objectTracker.onFrame((byte[]) msg.obj);
					if (cameraSensorManager != null) {
						cameraSensorManager.offerFrame((byte[]) msg.obj);
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}

	}

	class LooperThread extends Thread {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			Looper.prepare();
			Thread.currentThread().setName("Thread-LocalThread");
			// localHandler is assigned on this background thread, so it stays null until the
			// thread has run Looper.prepare. Code on the UI thread that reads it straight after
			// startLocalThread may still see null.
			if (localHandler == null) {
				localHandler = new RecorderHandler(Looper.myLooper());
			}
			Looper.loop();
		}
	}

	@Override
	public void onClick(View v) {
		AnalyticsTracker.getInstance().logClick(Integer.valueOf(v.getId()));
		int id = v.getId();
		switch (id) {
			case R.id.img_scan:
				long currentClickTime = System.currentTimeMillis();
				long interval = currentClickTime - lastScanTime;
				// The timestamp is updated even for ignored clicks. Steady tapping therefore keeps
				// extending the two-second window. Because lastScanTime starts at 0, the first
				// click always passes.
				lastScanTime = currentClickTime;
				// ignore repeated clicks within two seconds
				if (interval < 2000L) {
					return;
				}
				// mediaEngineController is only created on API 21 and above (see onCreate). Below
				// that it stays null, so this guard is required.
				if (Build.VERSION.SDK_INT >= 21) {
					mediaEngineController.stopMultiLink(true);
				}
				Intent i = new Intent("com.android.TALK_SHOW_SCAN");
				i.putExtra("SCAN_WIDTH", 800);
				i.putExtra("SCAN_HEIGHT", 800);
				i.putExtra("REQUEST_URL", SettingPanelView.ccBaseUrl(configPrefs));
				i.putExtra("REQUEST_PARAMS", SettingPanelView.buildDeviceInfoJson(this));
				i.putExtra("ENABLE_GROUP_TOKEN", SettingPanelView.advancedOptionA);
				startActivityForResult(i, 291);
				break;

			case R.id.input_nickname_close:
				String e = editText.getText().toString();
				if (!e.equals(nickName)) {
					// Whitespace-only input is stored as an empty nickname. The preference is
					// written only when the text actually changed.
					if ("".equals(e.trim())) {
						nickName = "";
					} else {
						nickName = e;
					}
					settingsPrefs.edit().putString(keyNickName, nickName).apply();
					// With no nickname, the peer ID is shown with its first two characters
					// dropped.
					elapsedText.setText("".equals(nickName.trim()) ?
                            TVUEngine.getInstance().native_get_peerID().substring(2)
                            : nickName);
				}
				rootLayout.removeView(nicknameLayout);
				displayController.hideSystemUi();
				break;

			case R.id.img_switch_orientation:
				orientationSwitched = true;
				int screenOrientation = getResources().getConfiguration().orientation;
				Logger.debug("TVURecorderActivity", "onClick: current screen orientation is : " + screenOrientation);
				// Only portrait and landscape are flipped. Any other orientation value leaves the
				// request unchanged, although orientationSwitched is still set.
				switch (screenOrientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
				}

				break;
			case R.id.edit_nick_name:
				initNicknameView();
				break;
			case R.id.img_mic:

				if (null == beautySeekbar) {
					break;
				}
				// While beauty is running, a tap with the seekbar hidden only reveals it. A second
				// tap turns beauty off.
				if (BeautyProcessor.getInstance().isRunning()) {
					if (!beautySeekbar.isShown()) {
						beautySeekbar.show();
						break;
					}
					actionButton.setImageResource(R.drawable.icon_beauty_off);
					popMessageView.showMessageRes(R.string.str_close_beauty);
					beautySeekbar.hide();
					beautySeekbar.release();
				} else {
					actionButton.setImageResource(R.drawable.icon_beauty_on);
					leftButton.setEnabled(false);
					popMessageView.showMessageRes(R.string.str_open_beauty);
					beautySeekbar.show();
					// Routes frames through localHandler as message 27 while beauty is on, which
					// feeds the encoder, vision and sensor consumers.
					beautySeekbar.bindHandler(localHandler, 27);
				}
				break;
			case R.id.exposurePanel:
				bottomPanel.resetHideTimer();
				if (controlPanel.getVisibility() == View.VISIBLE) {
					hideOsmoPanels();
					exposureIcon.setImageResource(R.drawable
							.ic_bottom_control_exposure_bg_normal);
				} else {
					showControlPanel();
					exposureIcon.setImageResource(R.drawable
							.ic_bottom_control_exposure_bg);
				}
				break;
			case R.id.tv_select_r:
			case R.id.buttonSelectR:
				// Opens the panel only when the popup is not already showing, so repeated taps do
				// not stack it.
				if (!popupMenu.isShowing()) {
					showSelectRPanel();
					hideOverlay();
				}
				break;

			case R.id.buttonRecord:
				toggleRecording();
				break;

			case R.id.img_saveEnergy:
				// In landscape this toggles screen brightness. In portrait it toggles the
				// save-power popup, and clearing the popup reference lets the next tap show it
				// again.
				if (TvuUtils.isLandscape) {
					TvuUtils.screenBrightMode = !TvuUtils.screenBrightMode;
					if (TvuUtils.screenBrightMode) {
						TvuUtils.restoreScreenBrightness(activityContext);
					} else {
						TvuUtils.dimScreenBrightness(activityContext);
					}
				} else {
					if (savePowerPopView.getSavePowerPopup() == null) {
						savePowerPopView.showSavePowerView(v,
								exposureIcon.getVisibility() == View.VISIBLE);
					} else {
						savePowerPopView.hideSavePowerView();
						savePowerPopView.setSavePowerPopup((PopupWindow) null);
					}
				}
				break;

			case R.id.buttonStartR:
				toggleLiveStream();
				break;
			case R.id.buttonAccount:
				if (SessionManager.isLoggedIn()) {
					showLogoutDialog(loginPrefs.getString("USERNAME", ""));
				} else {
					startActivityByAction("android.intent.action.FOX_SIGNIN");
				}
				break;
			case R.id.foxshow:
				// The presenter is created lazily on the first call and reused afterwards. The
				// call button stays unclickable until a reset restores it.
				if (coreController == null) {
					coreController = new FoxShowPresenter(voiceCallManager);
					coreController.attachView(this);
				}
				coreController.startCall(nickName, "");
				callText.setText(getString(R.string.str_fox_show_waiting));
				callText.setTextColor(getResources().getColor(R.color.white_40_percent));
				callButton.setClickable(false);
				callButton.setBackground(getResources().getDrawable(R.drawable.fox_show_btn_dark_green));
				appCompatImage.setImageDrawable(getResources()
						.getDrawable(R.drawable
								.ic_phone_call_gray_24dp));
				break;
			case R.id.fox_show_hang_up:
				voiceCallManager.stopSendAudio();
				voiceCallManager.hangUpAll();
				// Only toggles when the live stream state is 1, because toggling from any other
				// state would start a stream instead of stopping it.
				if (TvuUtils.liveStreamState == 1) {
					toggleLiveStream();
				}
				if (null != coreController) {
					coreController.resetView();
				}
				resetView();
				break;
			case R.id.image_talk_show_camera:
				cameraOn = !cameraOn;
				cameraIcon.setImageResource(cameraOn ? R.drawable.ic_talk_show_camera_on : R.drawable.ic_talk_show_camera_off);
				if (cameraOn) {
					glSurfaceView.setVisibility(View.VISIBLE);
					noCameraBackground.setVisibility(View.INVISIBLE);
				} else {
					glSurfaceView.setVisibility(View.INVISIBLE);
					noCameraBackground.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.image_vfb_sound:
				vfbSoundOn = !vfbSoundOn;
				int imgId = vfbSoundOn ? R.drawable.ic_vfb_sound_on : R.drawable.ic_vfb_sound_off;
				soundIcon.setImageResource(imgId);
				break;
			case R.id.ic_how_to_use:
				Intent intent = new Intent(this, AppIntroActivity.class);
				startActivity(intent);
				break;
			case R.id.text_vfb:
				if (!FeatureNotice.showIfUnavailable(this, popMessageView, "VFB")) {
					return;
				}
				showVfbPopup();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.debug("TVURecorderActivity",
				"=============================================> Enter function onConfigurationChanged ");
		super.onConfigurationChanged(newConfig);

		// Only portrait and landscape rebuild the record view. Any other orientation returns early
		// without reloading.
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE: //横屏
				Logger.debug("TVURecorderActivity",
						"=============================================> ORIENTATION_LANDSCAPE---2");
				break;
			case Configuration.ORIENTATION_PORTRAIT://竖屏
				Logger.debug("TVURecorderActivity",
						"=============================================> ORIENTATION_PORTRAIT---2 ");
				break;
			default:
				if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
					Logger.debug("TVURecorderActivity",
							"=============================================> KEYBOARDHIDDEN_YES");
				}
				return;
		}
		reloadRecordView(newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableUploadInfo();

		Logger.debug("TVURecorderActivity", "onCreate");
		Thread.currentThread().setName("UI-thread");
		registerModelApps();

		activityState = 3;
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
						WindowManager.LayoutParams.FLAG_FULLSCREEN
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.record_activity);
		ActivityTracker.register(this);

		activityContext = this;
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; // 屏幕宽度（像素）
		screenHeight = metric.heightPixels; // 屏幕高度（像素）

		// The local looper thread is started before handlers and processors are set up. Its
		// handler is filled in asynchronously, though.
		startLocalThread();
		uiHandler = new MessageHandler();
		loginManager = new ChatEngine(this, uiHandler);
		displayController = new TvuUtils(this, this);
		mainLayout = LayoutInflater.from(this).inflate(R.layout.record_activity_main, null);
		mainLayout.setVisibility(View.VISIBLE);
		rootLayout = (FrameLayout) findViewById(R.id.preview_field);
		rootLayout.addView(mainLayout);
		nicknameLayout = LayoutInflater.from(this).inflate(R.layout.input_nickname, null);

		avConfigPrefs = getSharedPreferences("av_config_pre", 0);
		avConfigPrefs.registerOnSharedPreferenceChangeListener(
				prefChangeListener);
		loginPrefs = getSharedPreferences("personal_data", MODE_PRIVATE);

		configPrefs = getSharedPreferences("CONFIGURATION", MODE_PRIVATE);
		settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		nickName = settingsPrefs.getString(keyNickName, "");
		// A blank or whitespace-only stored nickname opens the nickname input on start.
		if ("".equals(nickName.trim())) {
			initNicknameView();
		}
		mainRecordView = LayoutInflater.from(this).inflate(R.layout.main_record_activity, null);
		rootLayout.addView(mainRecordView);
		objectTracker = new TrackerFactory().createOpencvProcessor(this);
		backVision = new TrackerFactory().createDefaultProcessor(this);
		deviceInfo = new TemperatureMonitor(this);
		deviceInfo.startSensor();
		registerStatusReceiver();
		initViews(); // init UI
		landscapeValue = this
				.getString(R.string.str_orientation_landscape_value);

		// isLandscape is true only when the stored orientation preference differs from the
		// landscape value. A missing preference defaults to the landscape value, which gives
		// false.
		TvuUtils.isLandscape = !landscapeValue
				.equals(settingsPrefs.getString(
						getString(R.string.str_key_orientation_pref),
						getString(R.string.str_orientation_landscape_value)));

		displayController.installCrashHandler();

		displayController.hideSystemUi();
		displayController.updateScreenSize();

		// webView is static and built on the application context rather than the activity.
		webView = new WebView(getApplicationContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// NetworkLinkManager is created only on API 21 and above, so it stays null on older
		// devices.
		if (Build.VERSION.SDK_INT >= 21) {
			mediaEngineController = new NetworkLinkManager(this, this);
		}
		broadcastDispatcher = new P2pService(this);
		broadcastDispatcher.registerLocalService();
		broadcastDispatcher.findService();
		// recordList is static and outlives a single activity instance, so stale entries from an
		// earlier instance are dropped here.
		if (!RecorderActivity.recordList.isEmpty()) {
			RecorderActivity.recordList.clear();
		}
		timer = new Timer("Timer-check_r_list_timer");
		// Runs immediately and then every 1000 ms.
		timer.schedule(new StatusCheckTask(), 0L, 1000L);
		sessionTimer = new Timer("Timer-getSessionTimer");
		// The first run is after 300000 ms (5 minutes), then it repeats every 5 minutes.
		sessionTimer.schedule(new ChatSessionTask(), 300000L, 300000L);

		logBuilder = new StringBuilder();
		// Formatted output accumulates in logBuilder.
		formatter = new Formatter(logBuilder, Locale.getDefault());

		configPrefs.edit().putBoolean("REQUEST_IFRAME", true).apply();
		mainController = new AppBackgroundMonitor(this);

		// The flag was written as true just above, so this read always yields true here.
		iframeRequested = configPrefs.getBoolean("REQUEST_IFRAME", true);
		// The AES encryption preference is overwritten on every start to match whether a key is
		// present.
		if (hasEncryptionKey()) {
			settingsPrefs.edit().putBoolean(
					getString(R.string.str_key_aes_encryption_pref), true)
					.apply();
		} else {
			settingsPrefs.edit().putBoolean(
					getString(R.string.str_key_aes_encryption_pref), false)
					.apply();
		}
		voiceCallManager = new VoiceCallManager(this);
		imagePopup = new ImagePopup(this);
		glSurfaceView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
		glSurfaceView.setZOrderOnTop(false);
		glSurfaceView.setZOrderMediaOverlay(false);
		FrameRenderManager.getInstance().attachView(glSurfaceView);
		glSurfaceView.setVisibility(View.VISIBLE);
		VideoDecoder.getInstance2().init(glSurfaceView);

		noCameraBackground = this.findViewById(R.id.no_camera_background);
		FrameLayout.LayoutParams glSurfaceViewLayoutParam =
				(FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
		// Reuses the GL view's layout params so the no-camera background covers exactly the same
		// area.
		noCameraBackground.setLayoutParams(glSurfaceViewLayoutParam);
		displayController.startPhoneStateListener();
		cameraHelper = new ShakeDetector(this);
		// A shake resets the local zoom and centre and also sends a reset message to the remote
		// pipe.
		cameraHelper.setListener(new ShakeDetector.ShakeListener() {
			@Override
			public void onShake() {
				resetZoomAndCenter();
				TVUCCRemoteInfo.sendResetToMsgPipe();
			}
		});

		SettingPanelView.advancedOptionE = settingsPrefs.getBoolean(
				getString(R.string.str_key_enable_uvc_pref), false);
		// The UVC camera is set up only when its preference is enabled. It uses the screen size
		// that updateScreenSize computed above.
		if (SettingPanelView.advancedOptionE) {
			UvcCameraManager.getInstance().init(this, displayController.screenWidth, displayController.screenHeight);
		}
		StreamManager.getInstance().init(this);
		// objectTracker must already exist because it is passed in here. encoderHelper in turn
		// must exist before it is set as the parse callback below.
		encoderHelper = new PlaybackState(this,
				displayController.screenWidth,
				displayController.screenHeight, objectTracker);
		MediaMindController.getInstance().attachActivity(this);
		localParseHelper = LocalParseManager.getInstance();
		localParseHelper.setContext(this);
		localParseHelper.setFrameCallback(encoderHelper);
		// The native parse listener is registered last, after the parse manager has its context
		// and frame callback.
		TVUEngine.getInstance().setNativeParseReceiveListener(localParseHelper);

		AnalyticsTracker.getInstance().logClick(this);
		AnalyticsTracker.getInstance().logClick(Boolean.valueOf(TvuUtils.statsEnabled));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog id 16 is a progress dialog that cannot be cancelled. Every other id yields
			// null.
			case 16:
				ProgressDialog mDialog = new ProgressDialog(this);
				mDialog.setCancelable(false);
				return mDialog;
		}
		return null;
	}

}
