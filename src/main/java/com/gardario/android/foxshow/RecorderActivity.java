/*
 * Runs the main capture screen. It opens the phone camera or an external source (a DJI product, a
 * UVC camera or a parsed local file), drives the encoder, audio and native engine, and controls
 * live streaming, local recording, the RVF preview and voice calls. Two handlers split the work:
 * uiHandler, a MessageHandler on the main thread, turns integer codes posted by timer tasks, the
 * broadcast receiver and background threads into view updates, while localHandler, a
 * RecorderHandler on the LooperThread, takes camera frames and restart or stop requests. Most
 * reconfiguration goes through sendFlags, which posts code 9 so the frame thread runs
 * loadResolutionConfig, stopRecord and startRecord in that order, the last two under
 * displayController's mutex. Much state lives in static flags on TvuUtils, SettingPanelView,
 * PlaybackState and this class, and activityState (3, 2, 4, 1, 5 and 6 across onCreate, onStart,
 * onResume, onPause, onStop and onDestroy) gates many branches.
 */
package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewMask;
import com.gardario.android.foxshow.component.DrawPreviewRect;
import com.gardario.android.foxshow.component.DrawScaleLine;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.TvuGLSurfaceView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.foxshowcore.FoxShowPresenter;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.recorder.AudioPlayer;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.rvf.VideoDecoderView;
import com.gardario.android.foxshow.stream.StreamDialog;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import me.jessyan.autosize.internal.CustomAdapt;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.model.SuperTokenInfo;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.RectangleView;
import com.gardario.android.foxshow.localparse.LocalParseEventMsg;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.VideoCropper;
import com.gardario.android.foxshow.stream.StreamManager;
import app.chat.engine.ChatEngine;
import dji.sdk.products.Aircraft;
import java.util.TimerTask;
import android.content.DialogInterface;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.pipmode.PipModeFlags;
import com.gardario.android.foxshow.recorder.RecorderFactory;
import com.gardario.android.foxshow.recorder.RecorderStatusListener;
import com.gardario.android.foxshow.util.FramePreProcessor;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.gardario.android.foxshow.recorder.VideoEncoder;
import com.gardario.android.foxshow.settings.SettingsInfoActivity;
import android.text.TextUtils;
import com.google.gson.JsonSyntaxException;
import com.gardario.android.foxshow.model.TVUCCRemoteInfo;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import dji.common.product.Model;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.widget.LinearLayout;
import com.gardario.android.foxshow.bottomPanel.PressHoldTouchListener;
import com.gardario.android.foxshow.util.DensityUtil;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import com.gardario.android.foxshow.bottomPanel.BottomPanelMsg;
import com.gardario.android.foxshow.mainview.SliderMenuMessage;
import com.gardario.android.foxshow.model.TVUCCTokenInfo;
import java.io.IOException;
import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.AutoSizeConfig;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.foxshow.util.FeatureNotice;
import com.gardario.android.foxshow.vision.TrackerFactory;
import java.util.Locale;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.animation.Animation;
import com.gardario.android.foxshow.mediaMind.MediaMindEventBusMsgType;
import com.gardario.android.foxshow.mediaMind.MediaMindMessage;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;
import com.gardario.android.foxshow.rvf.RvfMessageType;
import com.gardario.android.foxshow.service.TVUVoiceListenerService;
import android.graphics.PointF;
import com.gardario.android.foxshow.component.ConfigurationView;
import com.gardario.android.foxshow.mainview.SliderMenuMessageType;
import com.gardario.android.foxshow.mediaMind.MediaMindEventMsg;
import com.gardario.android.foxshow.recorder.AudioChannelEvent;
import com.gardario.android.foxshow.rvf.RvfMessage;
import org.webrtc.voiceengine.WebRtcAudioTrack;
import com.gardario.android.foxshow.osmo.OsmoMessageType;
import org.greenrobot.eventbus.EventBus;
import com.gardario.android.foxshow.localparse.DecoderStruct;
import com.gardario.android.foxshow.render.VideoRenderer;

// Recorder screen: view references, timers, preference stores, the RVF preview
// and its click listeners, together with the frame handler and its looper thread.
@SuppressWarnings("deprecation")
public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        FoxShowView, CustomAdapt {

	/**
	 * Handler for the frame and control codes posted to localHandler. LooperThread builds it on
	 * its own looper, so frame hand-off, encoder restarts and the stop requested before an
	 * orientation reload all run off the main thread, one message at a time and in posting order.
	 */
	class RecorderHandler extends Handler {
		public RecorderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// Codes 27, 9 and 30 equal FRAME_READY_FOR_PROC, RESTART_RECORDER and STOP_RECORDING
			// at the end of the class. CameraFacade.openDriver, MainViewControlPanel and
			// BeautySeekbar.bindHandler are given this handler with code 27, sendFlags posts 9 and
			// sendOverlayMessage posts 30. Any other code goes to the base Handler.
			switch (message.what) {
				// Every consumer gets the same byte array. Only autoPanMode is
				// null-checked, so the encoder helper, barcodeProcessor and objectTracker must already
				// exist before frames are posted.
				case 27: {
					// Hand the frame to every consumer
					playbackState.dispatchFrame((byte[]) message.obj);
					barcodeProcessor.onFrame((byte[]) message.obj);
					objectTracker.onFrame((byte[]) message.obj);
					// autoPanMode exists only while auto pan is on; updateAutoPan creates it and
					// onStop and onDestroy clear it, so frames that arrive outside that period
					// skip it.
					if (autoPanMode != null) {
						autoPanMode.offerFrame((byte[]) message.obj);
					}
					break;
				}
				case 9: {
					Logger.debug("TVURecorderActivity",
							"receive restart_recorder\n");
					// arg1 is the OR of the values given to sendFlags. restartEncoder passes it
					// unchanged as the flags of both stopRecord and startRecord.
					restartEncoder(message.arg1);
					break;
				}
				case 30: {
					// Posted by sendOverlayMessage from reloadRecordView. Because isScreen is
					// true, stopRecord returns right after the camera and video steps, so audio
					// capture, the audio player, GPS and barcodeProcessor keep running.
					// reloadRecordView sets TvuUtils.switchingMode first, which makes this stop
					// release the video recorder as well.
					stopRecord(true, 0);
					break;
				}
				default: {
					super.handleMessage(message);
				}
			}
		}
	}

	/**
	 * LooperThread
	 */
	class LooperThread extends Thread {// LooperThread (start)
		@Override
		public void run() {
			// -19 equals Process.THREAD_PRIORITY_URGENT_AUDIO. Lower values are favoured, so this
			// frame thread is scheduled ahead of ordinary threads.
			android.os.Process.setThreadPriority(-19); // set thread priority
			Looper.prepare(); // Create Looper object
			Thread.currentThread().setName("Thread-LocalThread");
			// The handler is made once per thread. stopLocalThread nulls localHandler after the
			// join, so a later startLocalThread builds a new one. sendFlags and sendOverlayMessage
			// send through localHandler and depend on this assignment having run.
			if (localHandler == null) {
				localHandler = new RecorderHandler(Looper.myLooper());
			}
			// Blocks here until stopLocalThread calls quitSafely on this looper. run then returns
			// and the thread ends.
			Looper.loop(); // Start message loop
		}
	}// LooperThread (end)

	/**
	 * Static, so it outlives the activity instance. initViews replaces it on every call, including
	 * each orientation reload.
	 */
	public static SelectRView selectRView;
	private static String lastSessionId = "N/A";
	/**
	 * toggleLiveStream sets this to 1 while a start or stop request is in flight. onLiveStarted
	 * and handler messages 5 and 6 clear it. While it is 1, StatusCheckTask holds back room-list
	 * updates and times the request out.
	 */
	public static int liveRequestState;
	/**
	 * 1 while a live start or stop awaits its answer. toggleLiveStream ignores taps while it is 1,
	 * and StatusCheckTask uses it to decide when to give up waiting.
	 */
	public static int liveStatusPending;
	public static boolean statusFlag;
	private static WebView webView;
	public static int statusCode;
	public static int statusExtra;
	public static Hashtable<String, Object> galleryAppsByModel = new Hashtable<String, Object>();
	public static List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();
	public static NetworkLinkManager networkLinkManager = null;
	/**
	 * Lifecycle code written by this activity: 3 in onCreate, 2 in onStart, 4 in onResume, 1 in
	 * onPause, 5 in onStop and 6 in onDestroy. Remote camera commands and taps act only at 4, and
	 * several handlers treat 1, or 5 and above, as not running.
	 */
	public static int activityState = 0;
	/**
	 * Static count of remaining slide-tip displays. onSingleTapConfirmed shows the tip and
	 * decrements the count, so the tip appears on the first three camera focus taps of each
	 * process.
	 */
	private static int sharedLevel = 3;
	public static boolean pendingFlag = false;
	/**
	 * Toggled by the camera button in onClick. false hides glSurfaceView and shows
	 * noCameraBackground in its place. Being static, it keeps its value for the rest of the
	 * process.
	 */
	public static boolean cameraOn = true;
	public static boolean frameProcessingEnabled = true;

	/**
	 * Top-level FrameLayout from record_activity, and the order of its children matters. The
	 * expand and collapse listeners and setupRvfViews insert the RVF preview and its hint label at
	 * indices computed from mainLayout and noCameraBackground. Focus, crop and scale overlays are
	 * appended on top.
	 */
	private FrameLayout rootLayout;
	private DrawPreviewMask previewMask;
	private RadioButton primaryRadioButton;
	private int viewWidth;
	private ShakeDetector shakeDetector;
	private RadioButton secondaryRadioButton;
	private int viewHeight;
	private DrawPreviewRect previewRect;
	private PopMessageView popMessageView;
	private PlaybackState playbackState;
	private CameraMenuList cameraMenuList;
	/**
	 * Current frame thread. startLocalThread replaces it only when it is null or no longer alive,
	 * and stopLocalThread joins it and clears it.
	 */
	private LooperThread looperThread;
	private SavePowerPopView savePowerPopView;
	private StreamDialog streamDialog;
	private TextView statusTextView;
	private TextView timerTextView;
	private int displayWidth;
	private TextView liveStatusText;
	private int displayHeight;
	private TextView recordingStatusText;
	private TextView durationText;
	private TextView batteryText;
	private boolean paused;
	private TextView recordTimeText;
	private TextView hintText;
	private TemperatureMonitor temperatureMonitor;
	/**
	 * Black hint label laid over the RVF preview. setupRvfViews creates it, and the expand and
	 * collapse listeners rebuild it only while it still exists. clearCropRect removes it and sets
	 * it to null, for example on the first decoded frame.
	 */
	private TextView cropRectLabel;

	/**
	 * Set the current activity context of this technology
	 */
	private RecorderActivity activityContext;

	/**
	 * Button to parse the local content, click to pop up a dialog to enter the
	 * file address.
	 */
	private LocalParseDialog localParseDialog;
	private TextView liveTimeText;
	private TextView labelText;
	public int screenWidth;
	private String landscapeValue;
	private TextView downloadBitrateText;
	public int screenHeight;
	private FoxShowPresenter foxShowPresenter;
	private TextView wifiBitrateText;
	private boolean coreReady;
	private TextView playText;
	private SharedPreferences settingsPrefs;
	private ImageView signalIcon;
	private SharedPreferences configPrefs;
	private ImageView batteryIcon;
	private SharedPreferences loginPrefs;
	private ImageView flashIcon;
	private SharedPreferences userPrefs;

	/**
	 * Settings for RVF
	 */
	private VideoDecoderView previewTextureView;
	private ImageView orientationIcon;
	private String defaultPass;
	private View tempView;
	private ImageView arrowImage;
	private String defaultAddress;
	private View aboutView;
	private ImageView cameraSwitchImage;
	private Thread thread;
	private ConstraintLayout constraintLayout;
	private float touchStartX;
	private ImageView menuArrow;
	private BottomPanelController bottomPanel;
	private float touchStartY;
	private ImageView beautyButton;
	private View bottomPanelView;
	private float lastTouchX;
	private ImageView nicknameCloseIcon;
	private View menuPanelView;
	private float lastTouchY;
	private ImageView soundIcon;
	private WaitingDialog loadingView;
	private View statusPanelView;
	private GestureDetector gestureDetector;
	private ImageView cameraIcon;
	private MainViewControlPanel adjustPanel;
	private CameraScale cameraScale;
	private Button recordButton;
	private TopInfoPanel topInfoPanel;
	private DrawLine drawLine;
	private Button setButton;
	private TextView nickNameText;
	private DrawScaleLine scaleLine;
	private Button previewSwitch;
	private String userData;
	private TextView deviceNameText;
	private Button settingButton;
	private TextView deviceBitrateText;
	private TextView peerIdText;
	private VoiceCallManager voiceCallManager;
	private TextView usbBitrateText;
	private TextView totalTimeText;

	/**
	 * Encoding/Streaming Settings
	 */
	private ImagePopup imagePopup;
	private TextView recordingTimeText;
	public View cameraView;
	private ImageView powerSwitchImage;
	private View mainView;
	public GLSurfaceView glSurfaceView;
	private ImageView streamMuteImage;
	/**
	 * Main-thread MessageHandler. Timer tasks and background threads post integer codes to it so
	 * that every view update happens on the UI thread.
	 */
	private Handler uiHandler;
	private View contentView;
	private ImageView usbDockImage;
	private View callLayout;
	private View noCameraBackground;
	/**
	 * Backing buffer of formatter. formatTime empties it before each call, so the returned text
	 * holds only the new time.
	 */
	StringBuilder logBuilder;
	private View dialView;
	private AlertDialog alertDialog;

	/**
	 * Implement local content parsing tool class
	 */
	private LocalParseManager localParseHelper;
	Formatter formatter;
	private View controlsView;
	private View mainLayout;
	private int pendingCount;
	/**
	 * Created once in startRecord. stopRecord sets it to null only when bit 3 of the flags or
	 * TvuUtils.switchingMode asks for the video to stop; any other restart reuses the same
	 * instance with its original configuration.
	 */
	private VideoRecorder recorderEngine;
	private View menuLayer;
	private View overlayView;
	private long lastActionTime;
	/**
	 * Created in startRecord when null and dropped only on the full stop path of stopRecord.
	 * Restarts with isScreen true keep it running.
	 */
	private AudioRecorder2 audioRecorder;
	private View backgroundLayout;
	private ImageView beautyIcon;
	private TextView statisticsText;
	private ImageView filterIcon;
	private AppCompatImageView appCompatImage;
	private ImageView micIcon;
	private AudioProgressBar leftAudioBar;
	private ImageView speakerIcon;
	private AudioProgressBar rightAudioBar;
	private ImageView switchIcon;
	private PopupWindow beautyPopup;
	private EditText inputEditText;
	private TextView confirmButton;
	private PopupWindow popupMenu;
	private TextView titleText;
	private BeautySeekbar beautySeekbar;
	private TextView messageText;
	private RadioGroup receiverRadioGroup;

	/**
	 * Timer for stopping Live
	 */
	private Timer liveTimer = null;
	/**
	 * Created by toggleRecording when recording starts. Its RecordingClockTask posts message 7
	 * every second to update the recording time, and cancelRecordingTimer stops it.
	 */
	private Timer recordingTimer = null;
	private Timer statusTimer = null;
	private Timer batteryTimer = null;
	private Timer uploadTimer = null;
	private int frameCount = 0;
	private AudioPlayer audioPlayer = null;

	private int videoWidth = SettingPanelView.defaultWidth;
	private int videoHeight = SettingPanelView.defaultHeight;
	private int lastWidth = 0;
	private int lastHeight = 0;
	private int frameRate = SettingPanelView.defaultFramerate;
	/**
	 * 5 * 1024 * 1024 = 5,242,880. It goes into every RecorderConfig, and onLiveStopped restores
	 * it after a BITRATE_UPDATE broadcast may have changed the encoder's rate.
	 */
	private int defaultBitrate = 5 * 1024 * 1024;

	/**
	 * loadResolutionConfig overwrites it before each restart with the "cameraid" value from
	 * avConfigPrefs (0 when absent). The same value also becomes the menu mode through
	 * setMenuMode.
	 */
	private int cameraId = 1;
	private int modeIndex = 0;
	private DrawFocusRect focusRect = null;
	/**
	 * Handler bound to LooperThread. It is null until that thread has run and again after
	 * stopLocalThread.
	 */
	private RecorderHandler localHandler = null;
	private boolean recording = false;
	private boolean streaming = false;
	private boolean touchFlag = true;
	private boolean fullScreen = false;
	private boolean muted = false;
	private boolean finishing = false;
	public TvuUtils displayController = null;
	private P2pService p2pService = null;
	private String lastUrl = null;
	private String currentUrl = null;
	private long lastUpdateTime = 0L;
	private boolean liveStarted = false;
	private boolean callActive = false;
	private int popupState = 0;
	private boolean surfaceReady = false;
	public boolean saveRecord = false;
	private boolean dialogShown = false;
	private boolean trackingEnabled = false;
	private FrameProcessor objectTracker = null;
	private FrameProcessor barcodeProcessor = null;
	/**
	 * Present only while auto pan is enabled. updateAutoPan creates and starts it, and onStop and
	 * onDestroy drop it.
	 */
	private AutoPanMode autoPanMode = null;
	private boolean parseDialogShown = false;
	private String nickName = "";
	/**
	 * Key under which the nickname is stored in settingsPrefs. An empty or blank stored value
	 * means the peer ID is shown instead.
	 */
	private String keyNickName = "key_nick_name";
	private RvfVideoHelper rvfVideoHelper = new RvfVideoHelper();
	/**
	 * Time of the last accepted switchPanMode call. -1 lets the first call through, and calls
	 * within 800 ms of an accepted one are ignored.
	 */
	long startTime = -1L;
	/**
	 * Time of the last scan-button click, whether that click was ignored or not. It drives the
	 * two-second debounce in onClick.
	 */
	long lastScanTime = 0;
	/**
	 * Density values seen on the last getResources call. A new DisplayMetrics holds zeros, so the
	 * first call always differs and triggers the AutoSize conversion.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	boolean layoutAdjusted = false;
	/**
	 * Id of the checked receiver radio in the VFB popup. -1 means none has been checked yet, so
	 * there is no earlier button to recolour.
	 */
	private int selectedReceiverId = -1;

	/**
	 * Source type handed to rvfVideoHelper, either "sdi" or "receiver". The two radio listeners
	 * set it, and showVfbPopup uses it to pre-check a radio.
	 */
	private String rvfSource = "sdi";
	/**
	 * Receiver name chosen in the VFB popup. An empty value makes startRvfConnection refuse to
	 * start.
	 */
	private String selectedReceiver = "";

	/**
	 * Radio button whose text is currently highlighted. It holds a value only once
	 * selectedReceiverId is no longer -1.
	 */
	RadioButton selectedRadio = null;
	/**
	 * On each check the listener enables confirm, resets the previous choice's text to white,
	 * highlights the new one and stores its name and id. The guard tests selectedReceiverId
	 * because selectedRadio is still null before the first check.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = (group, checkedId) -> {
		confirmButton.setEnabled(true);
		if (selectedReceiverId != -1) {
			selectedRadio.setTextColor(getResources().getColor(R.color.white));
		}
		RadioButton selectedRadioBtn = group.findViewById(checkedId);
		selectedRadioBtn.setTextColor(getResources().getColor(R.color.vfb_text_color_select));
		selectedReceiver = selectedRadioBtn.getText().toString();
		selectedReceiverId = checkedId;
		selectedRadio = selectedRadioBtn;
	};

	/**
	 * True while the RVF preview fills the screen and the camera surface is the small window.
	 * releaseRvfPreview reads it to restore the camera surface.
	 */
	private boolean rvfExpanded = false;
	/**
	 * Shared by the expand and collapse listeners, so any swap within 1500 ms of the previous one,
	 * in either direction, is ignored.
	 */
	private long lastClickTime = 0L;

	// Shows the RVF preview full size and shrinks the camera surface to a small window
	private View.OnClickListener expandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// For example, a swap at t = 0 ms blocks taps until t = 1500 ms. A tap at 1499 ms
			// returns here without updating lastClickTime.
			if (System.currentTimeMillis() - lastClickTime < 1500) {
				return;
			}
			lastClickTime = System.currentTimeMillis();
			rvfExpanded = true;
			// A view can have only one parent, so the preview is detached before it is re-added
			// full size. Index 0 puts it behind every other child of rootLayout.
			rootLayout.removeView(previewTextureView);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			rootLayout.addView(previewTextureView, 0, frameParams);
			// The label is rebuilt only while it still exists, that is before the first frame has
			// been decoded. After that, clearCropRect has set it to null and no label is shown.
			// Index 1 stacks it directly above the preview at index 0.
			if (cropRectLabel != null) {
				clearCropRect();
				cropRectLabel = new TextView(RecorderActivity.this);
				FrameLayout.LayoutParams frameParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				cropRectLabel.setBackgroundColor(0xff000000);
				cropRectLabel.setTextColor(0xffffffff);
				cropRectLabel.setGravity(Gravity.CENTER);
				cropRectLabel.setText(R.string.tvu_rvf_preview_tip);
				rootLayout.addView(cropRectLabel, 1, frameParams1);
			}
			// The renderer is set again after the preview has been re-attached to the layout.
			rvfVideoHelper.setRenderer(previewTextureView);

			int width = (int) getResources().getDimension(R.dimen.vfb_surface_width);
			int height = (int) getResources().getDimension(R.dimen.vfb_surface_height);
			// The camera surface's own LayoutParams object is edited in place. onCreate gave this
			// same object to noCameraBackground, so that view's params change too.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glSurfaceView
					.getLayoutParams();
			params.width = width;
			params.height = height;
			params.gravity = Gravity.BOTTOM;
			int l = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_start);
			int b = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_top);
			// Odd margins are rounded up to the next even value: 15 becomes 16 and 16 stays 16.
			// The collapse listener and setupRvfViews apply the same rule.
			params.leftMargin = l % 2 != 0 ? l + 1 : l;
			params.bottomMargin = b % 2 != 0 ? b + 1 : b;
			((TvuGLSurfaceView) glSurfaceView).setInterceptor(true);
			// From now on, tapping the small camera window, or the no-camera background in its
			// place, swaps the views back.
			glSurfaceView.setOnClickListener(collapseClickListener);
			noCameraBackground.setOnClickListener(collapseClickListener);
			// Both calls place the small camera surface above the full-size preview. The collapse
			// listener and releaseRvfPreview reset them to false.
			glSurfaceView.setZOrderOnTop(true);
			glSurfaceView.setZOrderMediaOverlay(true);
		}
	};

	// Restores the camera surface to full size and puts the RVF preview back into a small window
	private View.OnClickListener collapseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (System.currentTimeMillis() - lastClickTime < 1500) {
				return;
			}

			lastClickTime = System.currentTimeMillis();

			rvfExpanded = false;
			// Detached first because a view can have only one parent. It is re-added below as a
			// small window.
			rootLayout.removeView(previewTextureView);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glSurfaceView
					.getLayoutParams();
			// Edits the same params object the expand listener shrank, restoring full size and
			// centring with no margins.
			params.width = FrameLayout.LayoutParams.MATCH_PARENT;
			params.height = FrameLayout.LayoutParams.MATCH_PARENT;
			params.gravity = Gravity.CENTER;
			params.leftMargin = 0;
			params.bottomMargin = 0;
			glSurfaceView.setZOrderOnTop(false);
			glSurfaceView.setZOrderMediaOverlay(false);
			// While collapsed, only the preview window swaps the views, so the camera-side
			// listeners are cleared.
			glSurfaceView.setOnClickListener(null);
			noCameraBackground.setOnClickListener(null);

			int width = (int) getResources().getDimension(R.dimen.vfb_surface_width);
			int height = (int) getResources().getDimension(R.dimen.vfb_surface_height);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
			int l = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_start);
			int b = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_top);
			params1.leftMargin = l % 2 != 0 ? l + 1 : l;
			params1.bottomMargin = b % 2 != 0 ? b + 1 : b;
			previewTextureView.setOnClickListener(expandClickListener);
			// The small preview goes just under mainLayout so that the controls stay on top of it.
			int index = rootLayout.indexOfChild(mainLayout);
			// When mainLayout is not a child of rootLayout, index 3 is used, which puts the
			// preview at 2.
			if (index < 0) {
				index = 3;
			}
			// The preview takes index - 1 and the label takes index, directly above it. Both use
			// the same small-window params, so the label covers exactly the preview. An index of 0
			// would give -1, which addView treats as append to the end.
			rootLayout.addView(previewTextureView, index - 1, params1);
			if (cropRectLabel != null) {
				clearCropRect();
				cropRectLabel = new TextView(RecorderActivity.this);
				cropRectLabel.setBackgroundColor(0xff000000);
				cropRectLabel.setTextColor(0xffffffff);
				cropRectLabel.setGravity(Gravity.CENTER);
				cropRectLabel.setText(R.string.tvu_rvf_preview_tip);
				rootLayout.addView(cropRectLabel, index, params1);
			}
			rvfVideoHelper.setRenderer(previewTextureView);
		}
	};
    private static final String TAG = "TVURecorderActivity";

    /**
     * Code for the warning dialog. MessageHandler case 20 shows msg.obj as the dialog text.
     */
    private static final int MSG_UPDATE_OBSERVER = 20;

    private boolean localVideoPlaying = false;

    /**
     * Static flag toggled by the VFB sound icon. resetSoundIcon turns it off whenever a new RVF
     * preview is set up.
     */
    public static boolean rvfAudioEnabled = false;

    /**
     * Returned by isReadyState, which gates tap-to-focus. StatusCheckTask sets it through
     * setRecordEnabledFlag once audio recording and video encoding are both active.
     */
    private boolean autoStartEnabled = true;
    private boolean previewRunning = false;

    /**
     * After this screen's own branch, statusReceiver passes each intent here, except the one
     * early-return case.
     */
    private P2pService wifiP2pService = null;

    /**
     * Set by the gallery broadcast and read by saveRecordInfo straight afterwards.
     */
    private String infoXmlPath = null;
    private String recordedFileName = null;
    /**
     * Last id returned by native_chat_get_info in ChatSessionTask. A different value reschedules
     * the session timer.
     */
    private long lastEventTime = 0l;
    /**
     * Holds the last value of VoiceCallManager.peerCallActive seen by StatusCheckTask. A change
     * posts message 36 or 37.
     */
    private boolean aesEnabled = false;
    private int tapCount = 0;

    private int batteryLevel;
    /**
     * Last level and charging state that were drawn. The battery branch redraws only when either
     * value differs.
     */
    private int lastBatteryLevel;
    private boolean lastCharging = false;
    /**
     * Set just before the app restarts itself and cleared in onStart. While it is set, onDestroy
     * does not start TVUVoiceListenerService.
     */
    private boolean exitingToBackground = false;

    /**
     * Time of the previous tap on the peer-ID text. -1 makes the first tap start a new count.
     */
    long lastTapTime = -1L;

    /**
     * Handles every broadcast this screen listens for by its action string. After its own branch
     * runs, each intent also goes to wifiP2pService at the end. The one exception is the
     * "Receiver:" warning while receiver checking is active, which returns early and skips the
     * dispatcher too.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receiver status: any nonzero status means live has started, and 0 means it has
            // stopped.
            if ("android.intent.action.TVU_R_STATUS".equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                String rName = intent.getStringExtra("RName");
                MediaMindController.getInstance().onRecordingLevel(status);
                Logger.debug(TAG, "status:" + status + ", rName:" + rName);
                if (status != 0) {
                    // Stores rName as the current receiver before onLiveStarted runs, which shows
                    // it in receiverText.
                    SelectRView.setCurrentR(rName);
                    onLiveStarted();
                    adjustPanel.showStopLiveState();
                    if (popMessageView.isShown()) {
                        popMessageView.hide();
                    }
                    showControlView();
                    topInfoPanel.showStreamInfo();
                    setHintView(R.drawable.live_status_bg, R.string.live_status_live, View.VISIBLE);
                } else {
                    onLiveStopped();
                    hideTopPanel();
                    adjustPanel.showStartLiveState();
                    topInfoPanel.onResume();
                    setHintView(R.drawable.live_status_bg, R.string.live_status_live, View.INVISIBLE);
                }
                // Closes the waiting dialog that toggleLiveStream opened, whichever way the status
                // went.
                loadingView.dismissIfShowing();

            } else if ("android.intent.action.BITRATE_UPDATE".equals(intent.getAction())) {
                // A missing extra yields 0, which is passed on unchanged. onLiveStopped restores
                // the default bitrate.
                int newBitrate = intent.getIntExtra("bitrate", 0);
                if (recorderEngine != null) {
                    recorderEngine.setBitrate(newBitrate);
                }
            } else if ("android.intent.action.TVU_FRESH_G_GALLARY".equals(intent.getAction())) {

                String file_path = intent.getStringExtra("file_path");

                // With external SD enabled, the file is copied there and the copy's path is used
                // from here on. Otherwise the original file is added to the gallery.
                if (ExternalSdManager.externalSdEnabled) {
                    // Takes the name from the last '/' up to the last '.', keeping the slash:
                    // "/dir/clip.ts" gives "/clip", which becomes "/clip.mp4" under the SD path.
                    // The path must contain a '/' that comes before a '.'.
                    String fileName = file_path.substring(file_path.lastIndexOf('/'),
                            file_path.lastIndexOf('.'));
                    fileName += ".mp4";
                    String destFilePath = ExternalSdManager.getExternalSdPath() + fileName;
                    ExternalSdManager.copyFileToExternalSd(file_path, destFilePath);

                    file_path = destFilePath;

                } else {
                    displayController.addToGallery(file_path);
                }

                // Builds the metadata path beside the video: "/dir/clip.mp4" gives "/dir/clip.xml"
                // and the name "clip.mp4".
                String temp = file_path.substring(0, file_path.lastIndexOf("."));
                String path_substring = temp + ".xml";
                String fname = file_path.substring(file_path.lastIndexOf("/") + 1, file_path.length());

                Logger.debug(TAG, "temp = " + temp + ", path_substring=" + path_substring + ",fname=" + fname);
                infoXmlPath = path_substring;
                recordedFileName = fname;

                // saveRecordInfo writes the XML only for the mp4 AV record type.
                saveRecordInfo();

            } else if ("android.intent.action.TVU_T_WARNING".equals(intent.getAction())) {
                String warning = intent.getStringExtra("warning");
                // Warnings are told apart by prefix, and the first match wins.
                if (warning.startsWith("StartTransfer_Live")) {
                    TVUEngine.getInstance().setIsLive(true);
                    // Whole seconds, stored as this live session's UUID timestamp. StopTransfer
                    // resets it to 0.
                    long currentTime = System.currentTimeMillis() / 1000L;
                    TVUEngine.getInstance().setUUIDTimestamp(currentTime);
                    appendLog("StartTransfer_Live---set uuid and uuid's value :" + currentTime);

                    MediaMindController.getInstance().startPostLocation();
                } else if (warning.startsWith("StopTransfer")) {
                    TVUEngine.getInstance().setIsLive(false);
                    TVUEngine.getInstance().setUUIDTimestamp(0L);
                    appendLog("StopTransfer---reset uuid , uuid = 0");

                    MediaMindController.getInstance().stopPostLocation();
                } else if (warning.startsWith("Receiver:")) {
                    if (MediaMindController.getInstance().isReceiverChecking()) {
                        return;
                    }

                    // Marks that a receiver warning arrived. The text itself reaches
                    // MessageHandler case 20 and is shown as a dialog.
                    receiverState = 1;

                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE_OBSERVER;
                    msg.obj = warning;
                    uiHandler.sendMessage(msg);
                } else if (warning.startsWith("Message:")) {
                    // Drops everything up to and including the first colon, so "Message:Hello"
                    // becomes "Hello".
                    String message = warning.substring(warning.indexOf(":") + 1);
                    popMessageView.showMessage(message);

                } else {
                    // Unrecognised warnings only reach the debug log, which appendLog writes only
                    // in debug mode.
                    appendLog(warning);
                }

            } else if ("android.intent.action.TVU_T_NAME".equals(intent.getAction())) {
                // The new name is pushed to the engine, saved as the device-name preference and
                // written to TVUTokenName.txt, so all three agree.
                String tokenName = intent.getStringExtra("t_name");
                TVUEngine.getInstance().native_set_token_name(tokenName);

                settingsPrefs.edit().putString(getString(R.string.str_key_devicename_pref), tokenName).apply();

                TvuUtils.writeFileContent("TVUTokenName.txt", tokenName);

                appendLog("onReceive: new device name = " + tokenName);
                Logger.debug(TAG, "onReceive: new device name = " + tokenName);

            } else if ("r_send_message_action".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                String msgStr = bundle.getString("r_send_message_content");
                int msgLen = bundle.getInt("r_send_message_length");
                int msgType = bundle.getInt("r_send_message_type");

                // msgStr is JSON, which execCommandFromRemote parses and runs. Length and type are
                // only logged.
                execCommandFromRemote(msgStr);

                appendLog("msgStr:" + msgStr + ",msgLen:" + msgLen + ",msgType:" + msgType);
                Logger.debug(TAG, "msgStr:" + msgStr + ",msgLen:" + msgLen + ",msgType:" + msgType);
            } else if ("r_send_message_from_native".equals(intent.getAction())) {
                String message = intent.getStringExtra("r_send_message_content_from_native");
                // A reply containing "success" reloads the token info with cameraId2, which
                // showTokenDialog sets from the part after "###".
                if (message.contains("success")) {
                    // token operation success.
                    SuperTokenInfo.parseEnhancedTokenInfo(activityContext, configPrefs, cameraId2);
                }

                Logger.debug(TAG, "token message = " + message);
                popMessageView.showMessage(message);
            } else if ("android.intent.action.LOGIN.SUCCEED".equals(intent.getAction())) {
                Logger.debug(TAG, "receive broadcast from account login success");
            } else if ("encoder_request_iframe".equals(intent.getAction())) {
                Logger.debug(TAG, "get request iframe from live");

                // Requests a key frame only when iframeRequested is set. onCreate writes true to
                // REQUEST_IFRAME and then reads it back into that field.
                resumeRecorderIfNeeded();
            } else if ("SHOW_THUMBNAIL_ACTION".equals(intent.getAction())) {
                String thumbPath = intent.getStringExtra("THUMBNAIL_PATH");
                Logger.debug(TAG, "onReceive: thmbnail path is " + thumbPath);
                imagePopup.showPopup(thumbPath);
            } else if ("unsupported_dji_model".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();

                String djiModel = bundle.getString("dji_model_name");
                int width = bundle.getInt("dji_frame_width");
                int height = bundle.getInt("dji_frame_height");

                // The template takes the model name, then the width and the height.
                popMessageView.showMessage(String.format(getString(R.string.str_unsupport_dji_tip),
                        djiModel, width, height));
            } else if ("DELAY_RESTART_APP".equals(intent.getAction())) {
                // Set before restarting so that onDestroy does not start the voice listener
                // service.
                exitingToBackground = true;

                TvuUtils.restartApp(activityContext);
            } else if ("low_fps_change_resolution".equals(intent.getAction())) {
                // The UVC preview is stopped before the restart. loadResolutionConfig starts it
                // again at the new size when the UVC source is active.
                if (TvuUtils.uvcSourceActive) {
                    UvcCameraManager.getInstance().stopPreview();
                }

                // With an empty flag set, this is a plain restart through RecorderHandler code 9.
                sendFlags(new Integer[0]);

                popMessageView.showMessage(String.format(getString(R.string.str_low_fps_change_resolution),
                        intent.getStringExtra("low_fps_resolution")));
            } else if ("WARNING_ENCODER_SLOW".equals(intent.getAction())) {
                popMessageView.showMessage("Warning: encoder is slow, please restart app!");
            } else if ("disconnect_tvu_voice".equals(intent.getAction())) {
                String msg = intent.getStringExtra("extra_disconnect_tvu_voice");
                popMessageView.showMessage(msg);
            } else if ("decline_ifb".equals(intent.getAction())) {
                String msg = intent.getStringExtra("extra_decline_ifb");
                popMessageView.showMessage(msg);
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // From API 23, charging means status CHARGING or FULL. Before that, any nonzero
                // plug type counts as charging.
                boolean isCharging = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    if (status != BatteryManager.BATTERY_STATUS_CHARGING
                            && status != BatteryManager.BATTERY_STATUS_FULL) {
                        isCharging = false;
                    }
                } else if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
                    isCharging = false;
                }

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                // Percentage from level and scale with integer division: level 45 of scale 50
                // gives 90. scale defaults to 100 when absent.
                batteryLevel = level * 100 / scale;
                // Redraws only when the level or charging state changes, because this broadcast
                // repeats often.
                if (lastBatteryLevel != batteryLevel || isCharging != lastCharging) {
                    cameraMenuList.showPhoneBattery(batteryLevel, batteryLevelText, batteryIcon2, isCharging);
                    lastBatteryLevel = batteryLevel;
                    lastCharging = isCharging;
                }
            } else if ("key_dji_info_change".equals(intent.getAction())) {
                updateBattery(intent);
            } else if ("dji_mode_status_changed".equals(intent.getAction())) {
                boolean isOpened = intent.getBooleanExtra("extra_dji_mode_status_changed",
                        false);
                Logger.debug(TAG, "onReceive: dji mode status changed = " + isOpened);

                // The local-parse dialog stays clickable while the mode is closed or while parse
                // threads already exist.
                getLocalParseDialog().setClickable(!isOpened || LocalParseUtil.getInstance().hasThreads());
            } else if ("key_scale_reach_the_critical".equals(intent.getAction())) {
                boolean reached = intent.getBooleanExtra("extra_scale_reach_the_critical",
                        false);
                showScaleLimitMessage(reached);
            } else {
                // The remaining registered actions land here: the wifi P2P ones, peer discovery,
                // P2P reset, and the DJI and UVC connection changes. Each of them deletes the
                // camera image directory, and onDeviceConnectionChanged then acts only on the DJI
                // and UVC actions.
                TvuUtils.deleteFile(TvuUtils.cameraImageDirPath);
                onDeviceConnectionChanged(intent.getAction());
            }

            // Every intent also reaches the P2P service, including those already handled above.
            wifiP2pService.onReceive(context, intent);
        }
    };

    // UI relevant flags.

    private boolean resolutionChanged = false;

    private int receiverState = 0;
    /**
     * Counts StatusCheckTask runs while waitingToExit is set; at 180 the activity finishes. It
     * returns to 0 whenever waitingToExit is clear.
     */
    private int idleCounter = 0;

    private int defaultWidth = SettingPanelView.defaultWidth;
    private int defaultHeight = SettingPanelView.defaultHeight;


    private Timer timer = null;
    private Timer sessionTimer = null;

    /**
     * showTokenDialog sets this from a token of the form "a###b", storing "b". It is passed to
     * SuperTokenInfo when a native token reply reports success.
     */
    private String cameraId2;

    private int previewWidth;
    private int previewHeight;
    private TextView receiverText;
    private View controlPanel;
    private View bottomBar2;
    private EditText editText;
    private RadioGroup radioGroup;
    private TextView infoTextView;
    private Button actionButton;

    /**
     * AutoPanMode reports the crop origin it tracks. showCropRect moves the encoder's crop window
     * there and redraws the rectangle.
     */
    private AutoPanMode.PanListener panListener = new AutoPanMode.PanListener() {

        @Override
        public void onPointUpdate(Point point) {
            showCropRect(point.x, point.y);
        }
    };

    private void emptyStub() {
    }

    private void showControlPanel() {
        controlPanel.setVisibility(View.VISIBLE);
        bottomBar2.setVisibility(View.VISIBLE);
    }

    /**
     * Flashlight state is read from the "flashlight_control" preferences: 2 shows the on icon and
     * any other value the off icon. enableUploadInfo writes 1 on every onCreate, so each launch
     * starts with the off icon.
     */
    private void updateFlashlightIcon() {
        // Menu mode 1 has no flashlight.
        if (getMenuMode() == 1) {
            bottomPanel.setFlashlightEnabled(false);
        } else {
            bottomPanel.setFlashlightEnabled(true);
            if (getSharedPreferences("flashlight_control", Context.MODE_PRIVATE).getInt
                    ("upload_info_switch", 1) == 2) {
                Logger.debug("TVUFlashLight", "set_flashlight: setFlashMode(parameter.FLASH_MODE_TORCH)");
                bottomPanel.getFlashlightButton().setImageResource(R.drawable.ic_bottom_control_flash_on_bg);
            } else {
                Logger.debug("TVUFlashLight", "set_flashlight: setFlashMode(parameter.FLASH_MODE_OFF)");
                bottomPanel.getFlashlightButton().setImageResource(R.drawable.ic_bottom_control_flash_off_bg);
            }
        }
    }

    private void showOptionalPanel() {
        if (mainPanelView != null) {
            mainPanelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * RVF audio starts muted for each new preview, and the sound icon is shown so the user can
     * unmute it.
     */
    private void resetSoundIcon() {
        rvfAudioEnabled = false;
        soundIcon.setImageResource(R.drawable.ic_vfb_sound_off);
        soundIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Debug mode shows both panes. Otherwise only infoText2 can stay visible, when
     * debugInfoEnabled is set. appendLog writes nothing unless debugMode is set.
     */
    private void updateDebugVisibility() {
        // The infoText2 can be turned off by settings.
        TvuUtils.debugMode = configPrefs.getBoolean("CATCH_DEBUG", false);
        if (TvuUtils.debugMode) {
            infoText2.setVisibility(View.VISIBLE);
            logText.setVisibility(View.VISIBLE);
        } else {
            if (TvuUtils.debugInfoEnabled) {
                infoText2.setVisibility(View.VISIBLE);
            } else {
                infoText2.setVisibility(View.GONE);
            }

            logText.setVisibility(View.GONE);
        }
    }

    private void startLocalThread() {
        // Starts a new thread only when there is none or the old one has ended, so repeated calls
        // never create two loopers.
        if ((looperThread == null) || (!looperThread.isAlive())) {
            looperThread = new LooperThread();
            looperThread.start();
        }
    }

    private void updateStartStopText() {
        // confirmButton belongs to the most recent VFB popup, so this must run after showVfbPopup
        // has built one.
        if (TvuUtils.rvfStarted) {
            confirmButton.setText("Stop");
        } else {
            confirmButton.setText("Start");
        }
    }

    private void stopLocalThread() {
        if (localHandler != null) {
            // A shortcut method to ensure quit the task and remove pending
            // message.
            localHandler.getLooper().quitSafely();
        }

        try {
            // join waits for Looper.loop to return. On the UI thread this blocks until any message
            // already running, such as a restart, has finished. The fields are cleared only after
            // a successful join.
            if (looperThread != null) {
                looperThread.join();
                looperThread = null;
                localHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();

            // re-assert interrupt flag.
            Thread.currentThread().interrupt();
        }

        Logger.debug(TAG, "wait MyLocalThread successfully");
    }

    private void initNicknameView() {
        // nicknameLayout is the single view inflated in onCreate. It must not already be attached,
        // and the close button removes it again.
        rootLayout.addView(nicknameLayout);
        nicknameCloseIcon = (ImageView) findViewById(R.id.input_nickname_close);
        editText = (EditText) findViewById(R.id.input_nickname_edit);
        editText.setText(nickName);
        infoTextView = (TextView) findViewById(R.id.text_nickname_pid);

        // copy pid to clipboard
        infoTextView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("PID", infoTextView.getText()));
                popMessageView.showMessageRes(R.string.show_copy_pid_prompt);
                return true;
            }
        });
        // Shows the peer ID without its first two characters, the same form peerIdText uses when
        // no nickname is set.
        infoTextView.setText(TVUEngine.getInstance().native_get_peerID().substring(2));
        // onClick's input_nickname_close case saves the edited name and removes the layout.
        nicknameCloseIcon.setOnClickListener(this);
    }

    /**
     * Only logs changed keys. It is kept in a field because SharedPreferences holds change
     * listeners weakly, so an anonymous listener with no strong reference could be collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences settingsPrefs, String key) {
            Logger.debug(TAG, "changed:key:" + key);
        }
    };
    public static boolean sharedFlag = false;
    private int focusLeft;
    private int focusTop;
    private boolean bottomControlPanel;
    private TextView liveResolutionText;
    private TextView liveBitrateText;
    private TextView shutterText;
    private TextView bottomBar;
    private ChatEngine chatEngine;
    private ImageView savePowerIcon;
    private ImageView audioChannelIcon;
    private ImageView zoomIcon;
    private ImageView iconView4;
    private Thread localThread;
    private ImageView dockImageView;
    private ImageView menuIcon;
    private Button leftButton;
    private TextView encodedFpsView;
    private RectangleView cropRectView;
    private Timer focusFlashTimer = null;
    private boolean autoPanEnabled = false;
    private boolean panelExpanded = false;
    private String pendingMessage = null;
    private boolean previewStarted = false;
    private int focusFlashCount = 0;
    private boolean aircraftBound = false;

    private void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
            Logger.debug("TVURecorderActivity", "wait getSessionTimer done!");
        }
    }

    /**
     * Put our restorable UI state (like the ObjectTracker) back.
     */
    private void restoreState() {
        // Undoes features that clash with a pan-mode change. It stops RVF, turns object tracking
        // off through the bottom-panel toggle, and posts the PIP event, whose handler turns PIP
        // off when PlaybackState.pipActive is set. It also returns to the phone camera when an
        // external source is active.
        if (TvuUtils.rvfStarted) {
            stopRvfReceiver();
        }
        if (TvuUtils.objectTrackingOn) {
            bottomPanel.toggleObjectTracking();
        }
        if (PlaybackState.pipMode || PlaybackState.pipActive) {
            if (EventBusHolder.getInstance().getEventBus() != null) {
                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_START_PIP);
            }
        }
        if (!TvuUtils.useCameraSource) {
            switchSource2();
        }
    }

    /**
     * Called from switchSource2 and from DJI connection changes. It toggles between the DJI feed
     * and the phone camera, then installs or clears the VideoDecoder listeners to match the
     * result.
     */
    private void switchSource() {
        // This method clears switchingSource only on the early return for running parse threads.
        TvuUtils.switchingSource = true;

        boolean flag = true;
        // flag is false only while an external source already feeds the encoder. Together with a
        // ready DJI product, a true flag selects the DJI branch, so each call toggles between the
        // DJI feed and the phone camera.
        if (TvuUtils.useCameraSource || LocalParseUtil.getInstance().hasThreads()) {
            flag = true;
        } else {
            flag = false;
        }

        if (audioRecorder != null) {
            audioRecorder.dismissChannelPopup();
        }

        if (flag && DjiStatusManager.getInstance().isProductReady()) {

            if (LocalParseUtil.getInstance().hasThreads()) {
                LocalParseUtil.getInstance().reset();
            }

            GlobalFlags.osmoSource = true;
            GlobalFlags.cameraSource = false;
            TvuUtils.osmoSourceActive = true;
            TvuUtils.externalSourceActive = true;

            // The encoder is detached from PlaybackState here. DJI frames reach PlaybackState once
            // the size listener below has set the frame listener.
            playbackState.setRecorder(null);

            TvuUtils.useCameraSource = false;

            getLocalParseDialog().updatePipState(true);
            popMessageView.showMessage(String.format(getString(R.string.str_connected_osmo_platform), DjiStatusManager.getInstance().getProductModelName()));
            // bindProduct's result decides whether the overlay is shown and flight-state listening
            // starts.
            aircraftBound = DjiStatusManager.getInstance().bindProduct(new Aircraft(null));

            if (aircraftBound) {
                showOverlay();
                DjiStatusManager.getInstance().listenFlightState();
            }

            dockImageView.setVisibility(View.VISIBLE);
            hideOsmoPanels();

            DjiStatusManager.getInstance().setHdLiveView(true);

        } else {

            GlobalFlags.cameraSource = true;
            GlobalFlags.osmoSource = false;
            dockImageView.setVisibility(View.GONE);
            hideOsmoPanels();
            aircraftBound = false;
            VideoDecoder.getInstance().pause();

            // Unless the overlay is pinned, the DJI info bar is hidden on leaving DJI.
            if (!TvuUtils.overlayPinned) {
                if (cameraView.getVisibility() == View.VISIBLE) {
                    hideOverlay();
                }
            }

            // With parse threads running, the parsed file stays the source, and the method returns
            // before the decoder listener and dialog updates below.
            if (LocalParseUtil.getInstance().hasThreads()) {
                TvuUtils.switchingSource = false;
                return;
            } else {
                if (!TvuUtils.useCameraSource) {
                    popMessageView.showMessageRes(R.string.str_switch_to_camera);
                }
            }

            stopObjectTracking();
            TvuUtils.useCameraSource = true;
            TvuUtils.switchedToCamera = true;

            iconView4.setVisibility(View.GONE);

            // Restarts with no flags so that the camera is reopened as the source.
            sendFlags(new Integer[0]);

            if (PlaybackState.pipActive) {
                playbackState.start();
            }

            getLocalParseDialog().updatePipState(false);

        }

        // Recomputed after the switch: it is false only if the DJI branch ran, which installs the
        // size listener. Otherwise DJI frames are cut off and the stored decoder size is zeroed.
        if (TvuUtils.useCameraSource || LocalParseUtil.getInstance().hasThreads()) {
            flag = true;
        } else {
            flag = false;
        }

        if (!flag) {
            // Store the Osmo stream resolution, then feed its frames to the encoder.
            VideoDecoder.getInstance().setSizeListener(new VideoDecoder.SizeListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    // A 1920x1080 stream is stored as the fourth resolution and any other size as
                    // the third, so the settings match what the decoder delivers.
                    if (width == 1920 && height == 1080) {
                        settingsPrefs.edit()
                                .putString(getString(R.string.str_key_resolution_pref), getString(R.string.fourth_resolution))
                                .apply();
                    } else {
                        settingsPrefs.edit()
                                .putString(getString(R.string.str_key_resolution_pref), getString(R.string.thrid_resolution))
                                .apply();
                    }
                    videoWidth = width;
                    videoHeight = height;

                    Logger.error("TVURecorderActivity", "onYuvDataSizeOccur: width = " + width + "--height=" + height);
                    appendLog("onYuvDataSizeOccur: width * height = " + width + " * " + height);
                    lastWidth = width;
                    lastHeight = height;
                    // Restarts with bit 3, which releases the encoder so it is rebuilt for the new
                    // size. The restart is only posted, so the frame listener below is installed
                    // before the restart runs.
                    sendFlags(new Integer[]{Integer.valueOf(8)});
                    VideoDecoder.getInstance().setFrameListener(playbackState);
                }
            });
        } else {
            VideoDecoder.getInstance().setFrameListener((VideoDecoder.FrameListener) null);
            VideoDecoder.getInstance().width = 0;
            VideoDecoder.getInstance().height = 0;
        }

        if (localParseDialog != null) {
            localParseDialog.checkExternalSource();
        }
        if (savePowerPopView != null) {
            savePowerPopView.hideSavePowerView();
        }
    }

    private void registerModelApps() {
        // Each entry is a package and activity pair for a gallery app. A fixed list of phone
        // models gets the first pair, one other model gets the second, and every other model gets
        // no entry.
        String[] galleryApp = {
                "com.google.android.gallery3d",
                "com.android.gallery3d.app.Gallery"
        };
        String[] photosApp = {
                "com.google.android.apps.plus",
                "com.google.android.apps.photos.phone.PhotosLauncherActivity"
        };
        String android_phone_model = Build.MODEL;
        Logger.debug("TVURecorderActivity", "phone model:" + android_phone_model);
        if ("Nexus 5".equals(android_phone_model)
                || "Nexus 7".equals(android_phone_model)
                || "Nexus 4".equals(android_phone_model)
                || "HUAWEI MT7-TL00".equals(android_phone_model)
                || "SM-N9100".equals(android_phone_model)
                || "SM-G906S".equals(android_phone_model)
                || android_phone_model.startsWith("SM-G900")) {
            galleryAppsByModel.put(android_phone_model, galleryApp);
        } else if ("LG-F400K".equals(android_phone_model)) {
            galleryAppsByModel.put(android_phone_model, photosApp);
        }

    }

    /**
     * Does for a UVC camera what switchSource does for DJI. When the camera is connected it
     * becomes the source; otherwise the phone camera returns, unless parse threads are running.
     */
    private void switchUvcSource() {
        TvuUtils.switchingSource = true;
        // Resets the silent-audio counter that the debug statistics (message 18) show, ready for
        // the new source.
        GlobalFlags.silentAudioBufferCount = 0L;
        if (UvcCameraManager.getInstance().isConnected()) {
            if (LocalParseUtil.getInstance().hasThreads()) {
                LocalParseUtil.getInstance().reset();
            }
            TvuUtils.useCameraSource = false;
            TvuUtils.uvcSourceActive = true;
            TvuUtils.externalSourceActive = true;
            updateNoSignalBackground(true);
            playbackState.setRecorder(null);
            // UVC frames go to PlaybackState directly while the encoder is detached from it.
            UvcCameraManager.getInstance().setFrameListener(playbackState);
            sendFlags(new Integer[0]);
        } else {
            playbackState.stop();
            if (LocalParseUtil.getInstance().hasThreads()) {
                TvuUtils.switchingSource = false;
                return;
            }
            TvuUtils.useCameraSource = true;
            TvuUtils.uvcSourceActive = false;
            TvuUtils.switchedToCamera = true;
            popMessageView.showMessageRes(R.string.str_switch_to_camera);
            sendFlags(new Integer[0]);
            Logger.debug("USBMonitor", "Switching to native camera");
        }
        if (localParseDialog != null) {
            localParseDialog.checkExternalSource();
        }
    }

    private void removeOverlayView() {
        if (cropRectView != null) {
            rootLayout.removeView(cropRectView);
            cropRectView = null;
        }
    }

    private void hideOsmoPanels() {
        controlPanel.setVisibility(View.GONE);
        bottomBar2.setVisibility(View.GONE);
        dockImageView.setImageResource(R.drawable.ic_bottom_control_exposure_bg_normal);
    }

    public static WebView getWebView() {
        return webView;
    }

    private void cancelMyTimer() {
        if (liveTimer != null) {
            // Timer.cancel drops every scheduled run. Nulling the field lets the create-if-null
            // checks start a fresh timer later, and the same applies to the other cancel helpers.
            liveTimer.cancel();
            liveTimer = null;
            Logger.debug("TVURecorderActivity", "wait Mytimer cancel done");
        }
    }

    private void cancelCheckRListTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.debug("TVURecorderActivity", "wait check_r_list_timer cancel done");
        }
    }

    private void cancelRecordingTimer() {
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
            Logger.debug("TVURecorderActivity", "wait recording_timer cancel done");
        }
    }

    private void placeholder() {

    }

    private void cancelFocusFlashTimer() {
        if (focusFlashTimer != null) {
            focusFlashTimer.cancel();
            focusFlashTimer = null;
            Logger.debug("TVURecorderActivity", "wait focus_flash_timer cancel done");
        }
    }

    private void stopVisionTracking() {
        if (iconView4 != null) {
            iconView4.setVisibility(View.GONE);
        }
        // Unlike stopObjectTracking, this also hides the tracking icon, but it leaves the icon's
        // image unchanged.
        if (TvuUtils.objectTrackingOn) {
            objectTracker.stop();
            TvuUtils.objectTrackingOn = false;
        }
    }

    private void stopRvfReceiver() {
        if (TvuUtils.rvfStarted) {
            rvfVideoHelper.stopReceiver(rvfSource, selectedReceiver);
            clearCropRect();
        }
    }

    private Rect showFocusRect(final Rect paramRect) {
        // Map view coordinates to the camera's -1000..1000 focus area.
        Rect localRect = new Rect();
        // Integer mapping from view pixels to -1000..1000 on each axis. With a 1080-pixel-wide
        // surface, left 270 gives 1000*540/1080 - 1000 = -500, and the centre 540 gives 0.
        localRect.set(1000 * (paramRect.left * 2) / glSurfaceView.getWidth() - 1000, 1000 * (paramRect.top * 2) / glSurfaceView.getHeight() - 1000,
                1000 * (paramRect.right * 2) / glSurfaceView.getWidth() - 1000, 1000 * (paramRect.bottom * 2) / glSurfaceView.getHeight() - 1000);
        Drawable localDrawable = getResources().getDrawable(R.drawable.focus);
        int i = localDrawable.getIntrinsicHeight();
        int j = localDrawable.getIntrinsicWidth();
        // Offsets the focus drawable by half its size so that it is centred on the rect's top-left
        // corner.
        focusLeft = paramRect.left - j / 2;
        focusTop = paramRect.top - i / 2;
        // Only one focus indicator exists at a time, so the old one is removed first.
        if (focusRect != null) {
            rootLayout.removeView(focusRect);
            focusRect = null;
        }
        // Restarts the count so the indicator is removed on the third FocusFlashTask run from now.
        // The timer is created only when none is running.
        focusFlashCount = 0;
        if (focusFlashTimer == null) {
            focusFlashTimer = new Timer("Timer-focus_flash_timer");
            // Runs at 0, 1000 and 2000 ms. The third run posts message 8, which removes the
            // indicator and cancels this timer, so the indicator disappears about two seconds
            // after the tap.
            focusFlashTimer.schedule(new FocusFlashTask(), 0L, 1000L);
        }
        // Style 0 is the first indicator. A successful focus (message 10) replaces it with style
        // 1.
        focusRect = new DrawFocusRect(this, focusLeft, focusTop, 0);
        rootLayout.addView(focusRect);

        return localRect;
    }

    // auto login
    private Thread startAutoLoginThread(final String username, final String password) {
        // The thread is only built here. autoLoginIfNeeded starts it and onDestroy joins it.
        localThread = new Thread(new Runnable() {
            // At most two login attempts are made, and the loop stops at the first success.
            private int retries = 2;

            @Override
            public void run() {
                // 10 equals Process.THREAD_PRIORITY_BACKGROUND, so the login does not compete with
                // capture.
                android.os.Process.setThreadPriority(10);
                while (retries > 0) {
                    // A return of 0 counts as success. Destinations are then fetched, and the
                    // settings panel is shown on the UI thread.
                    if (chatEngine.login(username, password) == 0L) {
                        StreamManager.getInstance().fetchDestinationList();
                        runOnUiThread(() -> bottomPanel.showSettingsPanel());
                        break;
                    }
                    --retries;
                }
            }
        }, "Thread-AutoLogin");
        return localThread;
    }

    private void autoLoginIfNeeded() {
        // Logs in again only when the stored account is marked both active and online and no
        // session exists yet.
        final boolean isActive = loginPrefs.getBoolean("ISACTIVE", false);
        final boolean isOnline = loginPrefs.getBoolean("ONLINE", false);
        if (isActive && isOnline && !SessionManager.isLoggedIn()) {
            String username = loginPrefs.getString("USERNAME", null);
            String password = loginPrefs.getString("PASSWORD", null);
            // A thread still running from an earlier onStart is left alone rather than starting a
            // second login.
            if (localThread == null || !localThread.isAlive()) {
                startAutoLoginThread(username, password).start();
            }
        }
    }

    private void loadPanModePref() {
        // Posts message 32, which re-syncs the pan button's selected state with cropModeEnabled.
        if (this.bottomPanel.getTextPanButton() != null) {
            sendRefreshMessage();
        }
        // Auto pan is reset first. It ends up on only when the device supports it and the stored
        // pan mode holds the auto value, either in English (ignoring case) or as the localized
        // text.
        autoPanEnabled = false;
        if (SettingPanelView.autoPanSupported) {
            String panMode = this.settingsPrefs.getString(
                    getString(R.string.str_key_pan_mode_pref),
                    getString(R.string.pan_mode_manual));
            if (panMode.equalsIgnoreCase("Auto") || panMode.equals("自动")) {
                autoPanEnabled = true;
            }
        }
    }

    private void updateAutoPan() {
        if (autoPanEnabled) {
            // Created only once per enable. Stopping clears it, so a later enable builds a fresh
            // instance attached to the current overlay view.
            if (autoPanMode == null) {
                autoPanMode = new AutoPanMode(this);
                autoPanMode.attachOverlay(overlayView);
                autoPanMode.setPointListener(panListener);
                autoPanMode.start();
            }
        } else {
            if (autoPanMode != null) {
                autoPanMode.stop();
                autoPanMode = null;
            }
        }
    }

    private void onTouchCrop(float touchX, float touchY) {
        // While PIP is active, touches move the PIP window whatever the crop state.
        if (PlaybackState.pipActive) {
            playbackState.moveTo(touchX, touchY);
        }

        if (isModeZeroActive()) {
            if (SettingPanelView.autoPanSupported) {
                final int previewWidth = recorderEngine.getPreviewWidth();
                final int previewHeight = recorderEngine.getPreviewHeight();
                final int captureWidth = recorderEngine.getCaptureWidth();
                final int captureHeight = recorderEngine.getCaptureHeight();
                // Converts the touch point from screen space into the crop window's top-left
                // corner in capture space, using the preview, capture and screen sizes.
                final Point point = VideoCropper.computeCropStartPoint(touchX, touchY, previewWidth, previewHeight,
                        captureWidth, captureHeight, displayController.screenWidth, displayController.screenHeight);
                int x = point.x;
                int y = point.y;
                Logger.debug("TVURecorderActivity", "operateCrop: (left * top) = " + x + " * " + y);
                // Negative coordinates mean the point could not be mapped, and the crop stays
                // where it is.
                if (x >= 0 && y >= 0) {
                    showCropRect(x, y);
                }
            }
        }
    }

    private void postArgsMessage(int arg1, int arg2) {
        Message message = Message.obtain();
        // Message 19 makes MessageHandler call fitSurfaceView(glSurfaceView, arg1, arg2) on the UI
        // thread, so callers on the frame thread can resize the surface.
        message.what = 19;
        message.arg1 = arg1;
        message.arg2 = arg2;
        uiHandler.sendMessage(message);
    }

    private void setHintView(int backgroundId, int textId, int visibility) {
        hintText.setBackgroundResource(backgroundId);
        hintText.setText(textId);
        hintText.setVisibility(visibility);
    }
	/**
	 * Screen y of the top and bottom of the band that startRecord's mask leaves visible when
	 * TvuUtils.isLandscape is set. See the worked example in startRecord.
	 */
	public static int portraitPreviewMaskWidth;
	public static int portraitPreviewMaskHeight;
	private int currentOrientation;
	private boolean previewShown;
	private ImageView mediaPlayButton;
	private String recordType;
	private ImageView statusIcon;
	private TextView callText;
	private View bottomPanel1;
	private View scanButton;
	private View mainPanelView;
	private ImageView overlayIcon;
	private LocationThread gpsTracker = null;
	private int captureMode = 0;
	private boolean tokenRequested = false;
	private boolean sessionStarted = false;
	/**
	 * When set, each new RecorderConfig is marked muted.
	 */
	public boolean recordMuted = false;

	/*
	 * flags bit 0 (value 1): open the camera with the resolution scaled by the
	 * encoder helper
	 */
	private void startRecord(int cameraId, boolean isScreen, int flags) {
		Logger.debug("TVURecorderActivity", "startRecord: " + flags);

		// The same mutex guards stopRecord and focusAt, so a start, a stop and a focus request
		// never overlap. The finally block releases it on every exit.
		displayController.lockMutex();
		try {

			// Resets the low-fps counter for the new session.
			FramePreProcessor.lowFpsCount = 0;

			VideoRecorder.RecorderConfig config = new VideoRecorder.RecorderConfig();
			// The encoded preview size is the chosen video size. The capture size set below may be
			// larger.
			config.previewWidth = videoWidth;
			config.previewHeight = videoHeight;
			if (recordMuted) {
				config.muted = true;
			}
			// In mode 0 with crop on, the camera captures more than is encoded so that the crop
			// window can move within the frame. Otherwise the capture size equals the video size.
			if (isModeZeroActive()
					&& SettingPanelView.cropModeEnabled) {
				// The 2560x1440 capture is used only on device models whose name starts with
				// "SM-G93" and when allow4kCapture (4K allowed) is set. All other large captures use
				// 1920x1080.
				if (SettingPanelView.allow4kCapture
						&& Build.MODEL.startsWith("SM-G93")) {
					config.captureWidth = 2560;
					config.captureHeight = 1440;
				} else {
					config.captureWidth = 1920;
					config.captureHeight = 1080;
				}

				// Message 28 locks the camera menu and orientation button, shows the pan button
				// and hides the external camera button.
				sendUpdateUiMessage();
			} else {
				// With TvuUtils.isLandscape set, the video size is forced back to the default
				// before it becomes the capture size.
				if (TvuUtils.isLandscape) {
					videoWidth = SettingPanelView.defaultWidth;
					videoHeight = SettingPanelView.defaultHeight;
				}

				// Message 29 removes the crop rectangle and restores the menu and external camera
				// button. Shake reset is turned off because there is no crop to recentre.
				sendRecordingStopMessage();
				shakeDetector.stop();
				config.captureWidth = videoWidth;
				config.captureHeight = videoHeight;
			}

			// The config always asks for 30 fps whatever the frameRate field holds; frameRate only
			// affects what the engine is told.
			config.frameRate = 30;
			config.bitrate = defaultBitrate;
			config.listener = displayController;

			// Bit 0, or a playback that is active or can be activated, opens the camera at sizes
			// scaled by PlaybackState. Otherwise the camera opens only when it is the source. With
			// an external source and no playback, no camera is opened.
			if ((flags & 1) == 1 || PlaybackState.isPlaying()
					|| PlaybackState.tryActivate()) {
				CameraFacade.getInstance().openDriver(this,
						localHandler, cameraId,
						playbackState.scaleWidth(config.captureWidth),
						playbackState.scaleHeight(config.captureHeight),
						config.frameRate, 27, glSurfaceView);
				barcodeProcessor.start();
			} else if (TvuUtils.useCameraSource) {

				CameraFacade.getInstance().openDriver(this,
						localHandler, cameraId, config.captureWidth,
						config.captureHeight, config.frameRate, 27, glSurfaceView);
				barcodeProcessor.start();
				// Only on the plain camera path: if the camera cannot deliver the requested size,
				// this falls back to the default and tells the engine and the surface.
				fallbackToDefaultResolution();
			}

			// With TvuUtils.isLandscape set, the encoded preview is 640x480 and the engine is told
			// so. sendPreviewFormat, checked next, can override that with the video size.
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

			// Resizes the surface to the capture size on the UI thread (message 19) unless
			// skipCaptureSizeMessage is set.
			if (!TvuUtils.skipCaptureSizeMessage) {
				postArgsMessage(config.captureWidth, config.captureHeight);
			}

			/*
			 * audio
			 */
			if (audioRecorder == null) {
				// Audio objects survive restarts made with isScreen true, so they are created only
				// after a full stop has cleared them.
				Logger.debug("TVURecorderActivity", "start TVUAudioRecorder");
				audioRecorder = new AudioRecorder2(this);

				audioRecorder.registerReceivers();
				audioRecorder.start(isScreen);

				// Audio levels drive both meters in the top panel. stopRecord clears this listener
				// before it drops the recorder.
				audioRecorder.setLevelListener(new RecorderStatusListener() {
					@Override
					public void onStatusChanged(int status) {
						leftAudioBar.animateProgress(status);
						rightAudioBar.animateProgress(status);
					}
				});
				localParseHelper.setRecorder(audioRecorder);
				// Message 35 refreshes the audio channel icon now that the recorder exists.
				uiHandler.sendEmptyMessage(35);
			}

			// Reused when present. Only a stop with bit 3 or switchingMode clears it, so on other
			// restarts the new config is not applied to the encoder.
			if (recorderEngine == null) {
				Logger.debug("TVURecorderActivity", "start mVideoRecorder");

				recorderEngine = RecorderFactory
						.create(config);
				recorderEngine.start();
				// PlaybackState receives the new encoder and the surface, together with both the
				// capture and the preview sizes.
				playbackState.setRecorder(recorderEngine);
				playbackState.attachPreview(glSurfaceView, config.captureWidth,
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
				// GPS follows the same create-when-null rule as the audio recorder and player.
				gpsTracker = new LocationThread(this);

				gpsTracker.start();
			}
			objectTracker.setRotation(config.captureWidth);
			objectTracker.setFrameFormat(config.captureHeight);

			// Reports the screen size and crop size to the message pipe; see sendResolutionInfo.
			sendResolutionInfo();

			// onTouchEvent reads cameraScale.scaleState to draw pinch guides. stopRecord sets it
			// to null, so each start builds a new one.
			if (cameraScale == null) {
				cameraScale = new CameraScale(this);
			}

			// The mask is hidden first and redrawn below only in the TvuUtils.isLandscape branch.
			previewMask.hide();
			if (!TvuUtils.isLandscape) {
				// center the preview area inside the captured frame
				int rectLeft = (config.captureWidth - config.previewWidth) / 2;
				int rectTop = (config.captureHeight - config.previewHeight) / 2;

				// For example, capture 1920x1080 with preview 1280x720 gives (320, 180).
				// showCropRect acts only in mode 0 with crop on.
				showCropRect(rectLeft, rectTop);
			} else {
				// Evaluated left to right in int. With capture width 1280, preview height 720,
				// surface height 1600 and screen height 1800: (1280-720)/2 = 280, 280*1600/1280 =
				// 350, plus (1800-1600)/2 = 100 gives 450. The second value is 1000*1600/1280 +
				// 100 = 1350. The two values are the top and bottom of the visible band.
				portraitPreviewMaskWidth = (config.captureWidth - config.previewHeight) / 2
						* glSurfaceView.getHeight() / config.captureWidth
						+ (displayController.screenHeight - glSurfaceView.getHeight())
						/ 2;
				portraitPreviewMaskHeight = (config.captureWidth + config.previewHeight) / 2
						* glSurfaceView.getHeight() / config.captureWidth
						+ (displayController.screenHeight - glSurfaceView.getHeight())
						/ 2;
				previewMask.showDefault(portraitPreviewMaskWidth, portraitPreviewMaskHeight);
				Logger.debug("TVURecorderActivity", "portraitPreviewMask width * height = "
						+ portraitPreviewMaskWidth + " * " + portraitPreviewMaskHeight);
				// Posted so the controls have been measured before their height is used. This
				// places their bottom edge at portraitPreviewMaskWidth, less the layout's top padding.
				controlsView.post(new Runnable() {
					@Override
					public void run() {
						controlsView.setTranslationY(portraitPreviewMaskWidth
								- controlsView.getMeasuredHeight()
								- mainLayout.getPaddingTop());
						controlsView.setVisibility(View.VISIBLE);
					}
				});
			}

			// Keeps the pan button in step with cropModeEnabled (message 32).
			sendRefreshMessage();

			updateAutoPan();

			// startRecord usually runs on the frame thread, so the view update is posted. The
			// beauty button is enabled only for the phone camera, with crop and
			// TvuUtils.isLandscape off, on devices that support beauty.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateBeautyButton(!TvuUtils.isLandscape && (TvuUtils.useCameraSource
							&& !SettingPanelView.cropModeEnabled && TvuUtils.beautySupported));

				}
			});
		} finally {
			displayController.unlockMutex();
		}

	}

	private void startSessionTimer(long delay, long period) {
		// cancelSessionTimer always leaves the field null, so a new timer is scheduled every time.
		// ChatSessionTask relies on this to change its own period.
		cancelSessionTimer();
		if (sessionTimer == null) {

			sessionTimer = new Timer("Timer-getSessionTimer");
			sessionTimer.schedule(new ChatSessionTask(), delay, period);
		}

	}

	private void updateBattery(Intent intent) {
		// Skipped when there is no intent or while TvuUtils.isLandscape is set.
		if (intent == null || TvuUtils.isLandscape) {
			return;
		}

		int battery = intent.getIntExtra("dji_info_control_battery", 0);
		// Below 40 the remote battery uses the low colour and icon, and from 40 up the normal
		// ones. A missing extra reads as 0, which is the low case.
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
		// For example, flags 9 (8|1) stop and release the video but keep the session.
		// restartEncoder passes the sendFlags value here unchanged.
		boolean keepSession = (flags & 1) == 1;
		boolean keepAudio = (flags & 4) == 4;
		boolean enterPip = (flags & 2) == 2;
		boolean stopVideo = (flags & 8) == 8;

		displayController.lockMutex();
		try {
			FramePreProcessor.lowFpsCount = 0;

			// Only for recordMode 1 with the mp4 AV record type, when recording is neither
			// suspended nor blocked. With sendPreviewFormat the recording is toggled on the UI
			// thread; during a mode switch native recording stops; otherwise the file is split
			// unless bit 0 keeps the session.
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
				} else if (TvuUtils.switchingMode) {
					TVUEngine.getInstance().native_recording_stop();
				} else if (!keepSession) {
					TVUEngine.getInstance().native_recording_split();
				}

			}

			// Dropped so that the next startRecord builds a new CameraScale.
			if (cameraScale != null) {
				cameraScale = null;
			}

			// PIP mode is recorded globally and playback is paused before the camera closes.
			if (enterPip) {
				PipModeFlags.enabled = true;
				playbackState.pause();
			}

			// The camera is closed on every stop, even when the encoder and audio are kept.
			CameraFacade.getInstance().closeCamera();

			BeautyProcessor.getInstance().stop();

			adjustPanel.dismissSlider();
			Logger.debug("TVURecorderActivity", "begin to stop VideoRecorder");
			// switchingMode forces the release even without bit 3, and it is cleared here, so only
			// the first stop after an orientation reload sees it.
			if ((stopVideo || TvuUtils.switchingMode) && recorderEngine != null) {
				BeautyProcessor.getInstance().release();

				recorderEngine.setMuted(isScreen);

				TvuUtils.switchingMode = false;

				// Clearing these makes the next startRecord create a new encoder and attach it to
				// PlaybackState.
				recorderEngine = null;
				playbackState.release();
				playbackState.setRecorder(null);
			}

			// This return skips stopping audio, the player, GPS and barcodeProcessor, and skips the
			// closing log line. The finally block still releases the mutex.
			if (keepSession || keepAudio || PlaybackState.isPlaying()
					|| isScreen) {
				return;
			}

			Logger.debug("TVURecorderActivity", "begin to stop AudioRecorder");

			// Receivers are unregistered and the level listener removed before the recorder is
			// dropped, reversing the set-up in startRecord.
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

			// Pairs with barcodeProcessor.start in startRecord.
			barcodeProcessor.stop();
		} finally {
			displayController.unlockMutex();
		}
		// Reached only on the full stop path.
		Logger.debug("TVURecorderActivity", "end to stop media record");

	}

	private void clearCropRect() {
		// Also closes the waiting dialog. cropRectLabel is the RVF hint label, so this runs on the
		// first decoded frame and when RVF stops.
		loadingView.dismissIfShowing();

		if (cropRectLabel != null) {
			rootLayout.removeView(cropRectLabel);
			cropRectLabel = null;
		}

	}

	private void showCropRect(final int rectLeft, final int rectTop) {
		// Does nothing unless the phone camera is in mode 0 with crop on.
		if (isModeZeroActive()
				&& SettingPanelView.cropModeEnabled) {
			// Moves the encoder's crop origin, in capture coordinates.
			recorderEngine.setPreviewSize(rectLeft, rectTop);
			float captureWidth = recorderEngine.getCaptureWidth();
			float captureHeight = recorderEngine.getCaptureHeight();

			// map capture coordinates to screen coordinates
			final float widthRatio = displayController.screenWidth / captureWidth;
			final float heightRatio = displayController.screenHeight
					/ captureHeight;
			// For example, screen width 1920 and capture width 2560 give a ratio of 0.75, so a
			// crop left of 320 maps to 240 on screen and a 1280-wide crop to 960 pixels.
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

			// Posted to the UI thread because AutoPanMode's listener and startRecord call this
			// from other threads. The old rectangle is replaced, never stacked.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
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
		// Waits up to 2000 ms for the mutex shared with startRecord and stopRecord. If the lock is
		// not obtained, the focus request is dropped without feedback.
		boolean tryLock = displayController.tryLockWithTimeout(2000);
		if (tryLock) {
			try {
				Rect focusArea = showFocusRect(rect);
				// Camera2 takes the view rectangle. The older API takes the -1000..1000 rectangle
				// returned by showFocusRect, which also draws the indicator.
				if (CameraFacade.getInstance().isCamera2()) {
					focusArea = rect;
				}
				// On success, message 10 redraws the indicator in its focused style and restarts
				// the removal timer.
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
						// A token "a###b" stores "b" as cameraId2. A token without "###" leaves
						// cameraId2 unchanged.
						if (token.contains("###")) {
							cameraId2 = token.split("###")[1];
						}
						String deviceName = SettingPanelView
								.deviceName(activityContext);

						// The device name is set as the token name before the token status is
						// applied.
						TVUEngine.getInstance().native_set_token_name(
								deviceName);
						Logger.debug("TVURecorderActivity", "tokenStatus:"
								+ TVUEngine.getInstance().SetTokenStatus(token)
								+ ",descInfo:" + desc);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		// The message view exists only after show(), so the text size is set afterwards.
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setTextSize(14.0F);
	}

	private void hideOverlayIcon() {
		if (soundIcon == null) {
			return;
		}
		soundIcon.setVisibility(View.GONE);
	}
    /**
     * Whether storage was free when initViews last ran; false greys the record button.
     */
    public static boolean canRecord;
    private TextView menuStopText;
    private boolean toggleState;
    private ImageView endVoipIcon;
    private View bottomSettingMenu;
    private float touchX;
    private float touchY;
    private View rightControlPanel;
    private View controlView;
    private DrawLine gridLine;
    private Button liveButton;
    private TextView recordIndicatorText;
    private TextView infoText2;
    private TextView debugLeftText;
    private TextView batteryLevelText;
    private TextView logText;
    private TextView temperatureText;
    private ImageView encryptLockIcon;
    private ImageView batteryIcon2;
    private ImageView cpuTemperatureIcon;
    private View callButton;
    private int clickCount;
    private ImageView editNickNameIcon;
    private ImageView howToUseIcon;
    private int menuMarginBottom = 0;
    /**
     * Set by the orientation button, and by onResume when the orientation preference changes.
     * reloadRecordView runs only while it is set, and clears it.
     */
    private boolean needReloadView = false;
    private boolean viewsReady = false;
    private int tickCount = 0;
    /**
     * Mirrors TvuUtils.isLandscape after each reload.
     */
    public boolean landscapeMode = false;
    long lastTimestamp = -1L;

    /**
     * Posts message 1 on every run with a rising count in arg1. MessageHandler turns it into the
     * live clock and bitrate readout.
     */
    public class TickTask extends TimerTask {
        private int count = 0;

        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = count++;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Posts message 7, the recording clock, with a rising count.
     */
    public class RefreshTask extends TimerTask {
        private int count = 0;

        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = count++;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Shares tickCount with DelayCheckTask. Whichever run pushes it to 3 posts message 8, and
     * nothing resets tickCount, so later runs post nothing.
     */
    public class CountdownTask extends TimerTask {
        @Override
        public void run() {
            tickCount++;
            // Only the third tick is reported
            if (tickCount == 3) {
                focusRemovalPending = true;
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = tickCount;
                uiHandler.sendMessage(message);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // The screen size must be current before panels and popups size themselves from it.
        displayController.updateScreenSize();
        menuMarginBottom = getResources().getDimensionPixelSize(R.dimen.MENU_MARGIN_BOTTOM_HEIGHT);
        // Checked once per call, and the record button is greyed here when there is no free
        // storage. toggleRecording checks again on each press.
        canRecord = VideoEncoder.hasFreeStorage();

        TextView textViewPushStreamInfo = (TextView) findViewById(R.id.live_push_stream_info);

        receiverText = (TextView) findViewById(R.id.r_info);

        liveTimeText = (TextView) findViewById(R.id.live_time);

        liveStatusText = (TextView) findViewById(R.id.live_status);

        liveStatusText.setText(getText(R.string.live_status_standby));
        liveStatusText.setTextColor(getResources().getColor(R.color.light_grey_2));
        liveStatusText.setBackgroundResource(R.drawable.live_info_bg_standby);

        recordingStatusText = (TextView) findViewById(R.id.recording_status);

        TextView textViewVoipStatus = (TextView) findViewById(R.id.voip_status);

        hintText = (TextView) findViewById(R.id.tv_live_status);

        recordIndicatorText = (TextView) findViewById(R.id.tv_recording_status);

        infoText2 = (TextView) findViewById(R.id.tv_tvu_voice);

        batteryLevelText = (TextView) findViewById(R.id.tv_battery);

        temperatureText = (TextView) findViewById(R.id.tv_temperature);

        encryptLockIcon = (ImageView) findViewById(R.id.iv_encrypt_lock);

        batteryIcon2 = (ImageView) findViewById(R.id.iv_phone_battery);

        cpuTemperatureIcon = (ImageView) findViewById(R.id.iv_cpu_temperature);

        liveBitrateText = (TextView) findViewById(R.id.live_bitrate);

        wifiBitrateText = (TextView) findViewById(R.id.live_wifi_bitrate);

        downloadBitrateText = (TextView) findViewById(R.id.live_4g_bitrate);

        liveResolutionText = (TextView) findViewById(R.id.live_resolution);

        batteryText = (TextView) findViewById(R.id.dji_status_flight_control_battery_text);

        batteryIcon = (ImageView) findViewById(R.id.dji_status_flight_control_battery_icon);

        TextView textViewPhoneBattery = (TextView) findViewById(R.id.tv_phone_battery);

        ImageView imageViewPhoneBattery = (ImageView) findViewById(R.id.image_phone_battery);

        TextView textViewCpuTemperature = (TextView) findViewById(R.id.tv_image_cpu_temperature);

        ImageView imageViewCpuTemperature = (ImageView) findViewById(R.id.image_cpu_temperature);

        menuStopText = (TextView) findViewById(R.id.buttonStartRText);

        statusTextView = (TextView) findViewById(R.id.buttonAccountText);

        bottomBar = (TextView) findViewById(R.id.buttonSelectRText);

        debugLeftText = (TextView) findViewById(R.id.tv_show_debug_left);
        debugLeftText.setMovementMethod(ScrollingMovementMethod.getInstance());

        logText = (TextView) findViewById(R.id.tv_show_debug_right);
        logText.setMovementMethod(ScrollingMovementMethod.getInstance());

        arrowImage = (ImageView) findViewById(R.id.buttonSelectR_arrow);

        ImageView imageViewEncryptLock = (ImageView) findViewById(R.id.image_encrypt_lock);

        orientationIcon = (ImageView) findViewById(R.id.img_switch_orientation);
        orientationIcon.setOnClickListener(this);

        liveButton = (Button) findViewById(R.id.buttonStartR);
        liveButton.setOnClickListener(this);

        recordButton = (Button) findViewById(R.id.buttonRecord);
        recordButton.setOnClickListener(this);

        if (canRecord == false) {
            recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
        }

        leftButton = (Button) findViewById(R.id.buttonSelectR);
        leftButton.setOnClickListener(this);

        scanButton = findViewById(R.id.img_scan);
        scanButton.setOnClickListener(this);

        actionButton = (Button) findViewById(R.id.buttonAccount);
        actionButton.setOnClickListener(this);

        // Locked and unlocked with the scan and account buttons, as the old screen's setting button.
        controlIcon = findViewById(R.id.buttonSetting);

        controlsView = findViewById(R.id.top_status_view);
        controlsView.setVisibility(View.INVISIBLE);

        findViewById(R.id.live_info);

        cameraView = findViewById(R.id.dji_top_info);

        findViewById(R.id.menu_l);

        findViewById(R.id.right_menu_list);

        cameraMenuList = (CameraMenuList) findViewById(R.id.camera_menu_list);

        callButton = findViewById(R.id.foxshow);
        callButton.setOnClickListener(this);

        callLayout = findViewById(R.id.fox_show_hang_up);
        callLayout.setOnClickListener(this);

        callText = findViewById(R.id.fox_text);

        appCompatImage = findViewById(R.id.fox_img);

        controlPanel = findViewById(R.id.dji_status_ux_layout);

        bottomBar2 = findViewById(R.id.ux_layout_cover);

        // selectRView is static and is replaced on every initViews. Its listener reads
        // topInfoPanel, which is only assigned near the end of this method, so it must be
        // set before a receiver is picked.
        selectRView = new SelectRView(this, null);

        // Gesture callbacks come back to this activity, and onTouchEvent feeds the detector every
        // event.
        gestureDetector = new GestureDetector(this, this);

        selectRView.setOnReceiverSelectListener(receiverName -> {
            topInfoPanel.setSelectRName(receiverName);
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
        });

        // The receiver-list popup. It is focusable and outside-touchable, so a tap outside
        // dismisses it, and the dismiss listener then restores the arrow and the overlay.
        popupMenu = new PopupWindow(selectRView);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setFocusable(true);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int orientation = getResources().getConfiguration().orientation;
                // The arrow is hidden differently per orientation: INVISIBLE keeps its space in
                // landscape, while GONE removes it in portrait.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    arrowImage.setVisibility(View.INVISIBLE);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    arrowImage.setVisibility(View.GONE);
                }
                showOverlay();
            }
        });

        // A background drawable, here fully transparent, is set so that outside touches dismiss
        // the popup; older Android versions require one for that.
        popupMenu.setBackgroundDrawable(new ColorDrawable(0));

        SettingPanelView settingPanelView = new SettingPanelView(this, null, this);

        // The settings panel popup. onPause and message 3 dismiss it.
        beautyPopup = new PopupWindow(settingPanelView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        beautyPopup.setOutsideTouchable(true);
        beautyPopup.setFocusable(true);
        beautyPopup.setBackgroundDrawable(new ColorDrawable(0));

        // Re-show a dialog that was already visible so it survives the view reload
        if (loadingView != null && loadingView.isShowing()) {
            String strProgressMessage = loadingView.getPromptText();
            loadingView.dismissIfShowing();
            loadingView.showWithMessage(strProgressMessage);
        } else {
            loadingView = new WaitingDialog(this);
        }

        popMessageView = new PopMessageView(this, null);

        rootLayout.addView(popMessageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        previewMask = (DrawPreviewMask) findViewById(R.id.surface_mask);

        previewRect = (DrawPreviewRect) findViewById(R.id.preview_rect);

        beautyButton = (ImageView) findViewById(R.id.img_mic);

        audioChannelIcon = (ImageView) findViewById(R.id.img_audio_channel);

        savePowerIcon = (ImageView) findViewById(R.id.img_saveEnergy);

        beautyButton.setOnClickListener(this);
        savePowerIcon.setOnClickListener(this);

        if (audioChannelIcon != null) {
            audioChannelIcon.setOnClickListener(this);
        }

        overlayView = findViewById(R.id.vision_overlay);

        // Both frame processors draw into the overlay of the current layout, so after a reload
        // they are pointed at the new one.
        barcodeProcessor.attachView(overlayView);
        objectTracker.attachView(overlayView);

        // Redraws the phone battery from the last broadcast values, so a reloaded layout is not
        // left blank.
        cameraMenuList.showPhoneBattery(batteryLevel, batteryLevelText, batteryIcon2, lastCharging);

        // temperatureMonitor may be null. When it is present, it is pointed at the new icon and text views
        // so temperature updates reach the reloaded layout.
        if (temperatureMonitor != null) {
            temperatureMonitor.setIconView(cpuTemperatureIcon);
            temperatureMonitor.setTextView(temperatureText);
        }

        beautySeekbar = (BeautySeekbar)findViewById(R.id.adjust_beauty_bar);

        // Uses activityContext, which onCreate sets before it calls initViews.
        savePowerPopView = new SavePowerPopView(activityContext);
        savePowerPopView.setListener(new SavePowerPopView.SavePowerListener() {
            @Override
            public void onAdjustLightChanged(boolean isBrighter) {
                glSurfaceView.setVisibility(View.VISIBLE);

                popMessageView.showMessageRes(isBrighter ?
                        R.string.str_adjust_screen_light_tip : R.string.str_adjust_screen_dark_tip);

                // Brightening re-enables beauty only when the device supports it and crop is off.
                boolean enable = TvuUtils.beautySupported;
                if (enable && SettingPanelView.cropModeEnabled) {
                    enable = false;
                }
                updateBeautyButton(enable);
            }

            @Override
            public void onPreviewChanged(boolean isPreviewVisible) {
                glSurfaceView.setVisibility(isPreviewVisible ? View.VISIBLE : View.INVISIBLE);

                if (previewTextureView != null) {
                    previewTextureView.setVisibility(isPreviewVisible ? View.VISIBLE : View.INVISIBLE);
                }

                popMessageView.showMessageRes(isPreviewVisible ? R.string.str_show_preview_tip :
                        R.string.str_hide_preview_tip);

                // Beauty is usable only while the preview is visible, the device supports it and
                // crop is off.
                boolean enable = isPreviewVisible;
                if (enable && TvuUtils.beautySupported && !SettingPanelView.cropModeEnabled) {
                    enable = true;
                } else {
                    enable = false;
                }
                updateBeautyButton(enable);
            }
        });

        peerIdText = findViewById(R.id.show_pid);

        if (peerIdText != null) {
            // Shows the saved nickname, or the peer ID without its first two characters when the
            // nickname is blank.
            nickName = settingsPrefs.getString(keyNickName, "");
            peerIdText.setText("".equals(nickName.trim()) ? TVUEngine.getInstance().native_get_peerID().substring(2) : nickName);
            // Ten quick taps (each within 500 ms of the last) open the settings info screen
            peerIdText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // lastTapTime starts at -1, so the first tap's gap is huge and the count
                    // starts at 1. Taps at 0, 400, 800 ms and so on reach 10 on the tenth tap.
                    // Further quick taps push the count past 10 without reopening; a gap over 500
                    // ms resets it.
                    long currTime = System.currentTimeMillis();
                    long elapsedTime = currTime - lastTapTime;
                    lastTapTime = currTime;

                    if (elapsedTime <= 500) {
                        clickCount ++;
                    } else {
                        clickCount = 1;
                    }
                    Logger.debug("TVURecorderActivity", "clickTimes:" + clickCount + ", elapsedTime:" + elapsedTime);
                    if (clickCount == 10) {
                        startActivity(new Intent(RecorderActivity.this, SettingsInfoActivity.class));
                    }
                }
            });
        }

        editNickNameIcon = findViewById(R.id.edit_nick_name);
        editNickNameIcon.setOnClickListener(this);

        howToUseIcon = findViewById(R.id.ic_how_to_use);
        howToUseIcon.setOnClickListener(this);

        cameraIcon = findViewById(R.id.image_talk_show_camera);
        cameraIcon.setOnClickListener(this);
        soundIcon = findViewById(R.id.image_vfb_sound);
        soundIcon.setOnClickListener(this);
        labelText = findViewById(R.id.text_vfb);
        labelText.setOnClickListener(this);

        constraintLayout = findViewById(R.id.main_bottom_control_menu);

        bottomSettingMenu = LayoutInflater.from(this).inflate(R.layout.main_bottom_setting_menu, null);

        // The controller wraps the bottom menu and the setting menu; the icons read below are its
        // buttons.
        bottomPanel = new BottomPanelController(this, constraintLayout, bottomSettingMenu);

        cameraSwitchImage = bottomPanel.getSettingButton();
        flashIcon = bottomPanel.getUploadButton();
        endVoipIcon = bottomPanel.getEndVoipButton();
        dockImageView = bottomPanel.getExposureButton();
        // The exposure button toggles the DJI control panel through onClick.
        dockImageView.setOnClickListener(this);
        iconView4 = bottomPanel.getObjectTrackButton();

        // The tracking icon is shown only when isDjiSwitchAllowed returns false.
        if (null != iconView4 && !isDjiSwitchAllowed()) {
            iconView4.setVisibility(View.VISIBLE);
            iconView4.setImageResource(R.drawable.ic_bottom_control_object_tracking_bg_normal);
        }

        mainPanelView = bottomPanel.getVfbButton();
        if (null != mainPanelView) {
            showOptionalPanel();
        }

        rightControlPanel = findViewById(R.id.main_right_control_panel);

        controlView = findViewById(R.id.main_top_status);

        // Receives the frame handler and code 27, as BeautySeekbar does.
        adjustPanel = new MainViewControlPanel(this, rightControlPanel, localHandler, 27);

        topInfoPanel = new TopInfoPanel(this, controlView, settingsPrefs);

        topInfoPanel.getSelectRView().setOnClickListener(this);
        leftAudioBar = topInfoPanel.getLeftAudioBar();
        rightAudioBar = topInfoPanel.getRightAudioBar();

        // All three panels start hidden. showDock slides them in, and dismissPopups hides them
        // again.
        rightControlPanel.setVisibility(View.INVISIBLE);
        controlView.setVisibility(View.INVISIBLE);
        constraintLayout.setVisibility(View.GONE);
    }

    private void reloadRecordView(int orientation) {
        // Reloads only after a request: the orientation button, or an orientation preference
        // change seen in onResume, sets needReloadView.
        if (!needReloadView) {
            return;
        }

        needReloadView = false;

        // Makes the next stopRecord stop native recording and release the encoder; that stop also
        // clears the flag.
        TvuUtils.switchingMode = true;

        // Queues stopRecord (code 30) on the frame thread. sendFlags below queues the restart on
        // the same looper, so the stop always runs first.
        sendOverlayMessage();

        // orientation 1 is Configuration.ORIENTATION_PORTRAIT, so TvuUtils.isLandscape and
        // landscapeMode are set when the new configuration is portrait.
        TvuUtils.isLandscape = orientation == 1;

        landscapeMode = orientation == 1;

        // A black mask covers the surface while the layout is swapped.
        previewMask.show(0.0F, 0.0F, Color.BLACK);

        rootLayout.removeView(mainLayout);

        // A fresh record_activity_main replaces the old one, and initViews rebinds every view
        // field to it.
        mainLayout = LayoutInflater.from(this).inflate(R.layout.record_activity_main, null);

        rootLayout.addView(mainLayout);

        initViews();

        refreshUiState();

        updateRecordButton();

        sendFlags(new Integer[0]);
    }
    public static boolean enabledFlag = false;
    private TextView infoText1;
    private boolean panelVisible;
    private FoxShowPresenter foxShowController;
    private AppBackgroundMonitor appBackgroundMonitor;
    private TextView mainStatusText;
    private TextView timeText;
    private Timer pfmTimer = null;
    private int timerCount = 0;
    private int currentMode = 0;
    private boolean isRecording = false;
    private boolean flashOpen = false;
    long lastFrameTime = -1L;

    public class SecondTimerTask extends TimerTask
    {
        private int count = 0;

        @Override
        public void run()
        {
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = count++;
            RecorderActivity.this.uiHandler.sendMessage(message);
        }
    }

    public class StatusTimerTask extends TimerTask
    {
        private int count = 0;

        @Override
        public void run()
        {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = count++;
            RecorderActivity.this.uiHandler.sendMessage(message);
        }
    }

    /**
     * Marks the timeout as reached on the third tick and notifies the handler.
     */
    public class DelayCheckTask extends TimerTask
    {
        @Override
        public void run()
        {
            RecorderActivity.this.tickCount++;
            if (RecorderActivity.this.tickCount == 3)
            {
                RecorderActivity.this.focusRemovalPending = true;
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = RecorderActivity.this.tickCount;
                RecorderActivity.this.uiHandler.sendMessage(message);
            }
        }
    }

    private boolean hasEncryptionKey()
    {
        String encryptionKeyValues = TvuUtils.readFileContent("encryption.conf");
        Logger.debug("TVURecorderActivity", "encryption key present :" + !TextUtils.isEmpty(encryptionKeyValues));
        // An empty file, or content that starts with "0", counts as no key. onCreate copies the
        // result into the AES preference.
        if (TextUtils.isEmpty(encryptionKeyValues) || encryptionKeyValues.startsWith("0"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Runs on the frame thread for code 9.
     */
    private void restartEncoder(int mode)
    {
        Logger.debug("TVURecorderActivity", "Restart encoder");
        // Reloads the size and fps first so that startRecord uses the new values.
        loadResolutionConfig();
        // isScreen true keeps audio, the player and GPS. The bits in mode decide whether the
        // session and the encoder survive.
        stopRecord(true, mode);
        try
        {
            // A 200 ms gap between closing and reopening the camera, which blocks only the frame
            // thread. If interrupted, the wait ends early and the restart still happens.
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // The same flags go to startRecord, where only bit 0 has an effect.
        startRecord(cameraId, true, mode);
    }

    private boolean isDjiCameraValid()
    {
        // True only when DJI is enabled in settings, the product is ready, the aircraft is
        // connected and the user is logged out. onDeviceConnectionChanged then shows a log-in tip
        // instead of switching.
        return settingsPrefs.getBoolean(getString(R.string.str_key_enable_dji_pref),
                false) &&
                DjiStatusManager.getInstance().isProductReady() &&
                DjiStatusManager.getInstance().isAircraftConnected() && DjiStatusManager.getInstance().isUserLoggedOut();
    }

    private String formatTime(int sec)
    {
        // For example, 3725 s gives hours 1, minutes 2 and seconds 5, printed as "01:02:05"; 90 s
        // gives "00:01:30". Hours do not wrap, so 100 hours prints as "100:00:00".
        int seconds = sec % 60;
        int minutes = (sec / 60) % 60;
        int hours = sec / 3600;
        // formatter appends into logBuilder, so the buffer is emptied first; otherwise the
        // returned text would carry every earlier time. Only the UI handler calls this, for
        // messages 1 and 7.
        logBuilder.setLength(0);
        if (hours > 0)
        {
            return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        }
        else
        {
            return formatter.format("%02d:%02d:%02d", 0, minutes, seconds).toString();
        }
    }

    private void onDeviceConnectionChanged(final String action) {
        // While TvuUtils.isLandscape is set, no switch to an external device is made; a tip is
        // shown if one is present.
        if(TvuUtils.isLandscape) {
            if(DjiStatusManager.getInstance().isProductReady() ||UvcCameraManager.getInstance().isConnected()) {
                popMessageView.showMessageRes(R.string.str_unsupported_mode_tip);
            }
            return;
        }
        switch (action) {
            case "key_dji_sdk_connection_change":
                // DJI checks run in order: lens calibration, one refused phone and aircraft pair,
                // then crop mode. Any failure shows a message and stops.
                if(!DjiStatusManager.getInstance().isLensCalibrated()){
                    String str = String.format(getString(R.string.str_unsupport_dji_calibration_needed),DjiStatusManager.getInstance().getProductModelName());
                    popMessageView.showMessage(str);
                    return;
                }
                if("VTR-AL00".equals(Build.MODEL)&&"INSPIRE 1".equals(DjiStatusManager.getInstance().getProductModelName())){
                    String str = String.format(getString(R.string.str_unsupport_dji_on_p10),DjiStatusManager.getInstance().getProductModelName());
                    popMessageView.showMessage(str);
                    return;
                }
                if(SettingPanelView.cropModeEnabled){
                    popMessageView.showMessageRes(R.string.str_not_support_external_device_tip);
                    return;
                }
                // A ready product sets up handheld listening and ends local parsing. A lost
                // product stops tracking and hides the DJI bar.
                if(DjiStatusManager.getInstance().isProductReady()){
                    DjiStatusManager.getInstance().setupHandheldListener();
                    if(LocalParseUtil.getInstance().hasThreads()) {
                        LocalParseUtil.getInstance().reset();
                    }

                }else{
                    stopVisionTracking();
                    hideOverlay();
                }
                break;
            case "KEY_UVCCAMERA_CONNECT_CHANGE":
                if (SettingPanelView.cropModeEnabled) {
                    popMessageView.showMessageRes(R.string.str_not_support_external_device_tip);
                    return;
                }
                break;
        }

        // With beauty active at a nonzero level the source switch is skipped, except for OSMO
        // MOBILE 2. getProductModelName must return non-null here.
        if (TvuUtils.beautyOpen && (TvuUtils.beautySmoothLevel != 0 || TvuUtils.beautyWhitenLevel != 0)
                && !DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")) {
            return;
        }
        // Beauty is disabled before any source switch.
        updateBeautyButton(false);
        // Posted with no delay, so the switch runs after the current broadcast has been handled.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case "key_dji_sdk_connection_change":
                        Logger.error("TVURecorderActivity","run: dji is connect = "+DjiStatusManager.getInstance().isProductReady()+"--produce name = "+DjiStatusManager.getInstance().getProductModelName());
                        // When switching is not allowed, the tracking icon is shown and the source
                        // stays as it is.
                        if (!isDjiSwitchAllowed()) {
                            iconView4.setVisibility(View.VISIBLE);
                            iconView4.setImageResource(R.drawable.ic_bottom_control_object_tracking_bg_normal);
                            return;
                        }
                        // Shows a log-in tip when isDjiCameraValid returns true; otherwise toggles
                        // the source through switchSource.
                        if (isDjiCameraValid())
                            popMessageView.showMessageRes(R.string.str_enable_dji_need_login_first);
                        else
                            switchSource();
                        Logger.debug("TVURecorderActivity", "DJI connection changed: ");
                        break;
                    case "KEY_UVCCAMERA_CONNECT_CHANGE":
                        switchUvcSource();
                        Logger.debug("TVURecorderActivity", "UVCCamera device connect changed");
                        break;
                }
            }
        }, 0);
    }

    private boolean isDjiSwitchAllowed() {
        // Returns false in two cases: the named handheld model with an adjustable gimbal, or an
        // unknown aircraft name while the tracking icon is visible, which also shows an error.
        // getProductModelName must be non-null whenever the product is ready.
        if(DjiStatusManager.getInstance().isProductReady()){
            if( DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")
                    && DjiStatusManager.getInstance().isGimbalAdjustable())
                return false;
            else if(DjiStatusManager.getInstance().getProductModelName().equalsIgnoreCase(Model.UNKNOWN_AIRCRAFT.getDisplayName())
                    && iconView4.getVisibility() == View.VISIBLE){
                Logger.error("TVURecorderActivity","isSwitchToDjiShot: bug occur----");
                popMessageView.showMessageRes(R.string.osmo_switch_frequently_error_tip);
                return false;
            }
        }
        return true;
    }

    private void execCommandFromRemote(String msg)
    {
        TVUCCRemoteInfo remoteInfo = null;
        try
        {
            // A parse failure is caught and leaves remoteInfo null, which then shows a server
            // error.
            remoteInfo = TVUCCRemoteInfo.fromJson(msg);
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        if (remoteInfo == null)
        {
            popMessageView.showMessageRes(com.google.zxing.client.android.R.string.str_server_error);
            return;
        }
        int dataType = remoteInfo.getDataType();
        Logger.error("TVURecorderActivity", "execCommandFromRemote: dataType = " + dataType);

        // Type 100 carries a story tag, and it returns before the analytics log and the switch
        // below.
        if (dataType == 100)
        {
            String storyTag=remoteInfo.getData();
            MediaMindController.getInstance().onStoryTagScanned(storyTag);

            popMessageView.showMessageWithLevel(String.format(getString(R.string.tip_new_alert_msg), remoteInfo.getData()), 10);
            return;
        }

        AnalyticsTracker.getInstance().logClick(Integer.valueOf(dataType));
        TVUCCRemoteInfo.Content content = remoteInfo.getContent();
        // Zoom bounds are read up front for the zoom case, and mScaleFactor starts at the minimum.
        float minZoom = CameraFacade.getInstance().getMinZoom();
        float maxZoom = CameraFacade.getInstance().getMaxZoom();
        float mScaleFactor = minZoom;
        switch (dataType)
        {
            case 120:
                // Camera commands act only while the screen is resumed (activityState 4).
                if (activityState != 4)
                    return;
                List<Double> point = content.getPoint();
                double x = point.get(0);
                double y = point.get(1);
                // The point becomes a zero-size rectangle, which showFocusRect maps and marks with
                // the indicator.
                Rect rect = new Rect((int) x, (int) y, (int) x, (int) y);
                focusAt(rect);
                Logger.debug("TVURecorderActivity", "focus before: point[" + x + ", " + y + "]" + ", after [" + x + ", " + y + "]");
                break;

            case 121:
                if (activityState != 4)
                    return;
                // Shaking the phone after a remote change resets zoom, exposure and crop through
                // resetZoomAndCenter.
                shakeDetector.start();
                double level = (Double) content.getLevel().get(0);
                // Level 0 keeps the minimum and 100 gives the maximum. Otherwise the factor is
                // (max - min) * level / 100 + 1; for example min 1, max 5 and level 50 give 3.
                if (level != 0)
                {
                    if (level == 100)
                    {
                        mScaleFactor = maxZoom;
                    }
                    else
                    {
                        mScaleFactor = (float) ((maxZoom - minZoom) * level / 100 + 1);
                    }
                }
                CameraFacade.getInstance().postZoomMessage(mScaleFactor);
                Logger.debug("TVURecorderActivity", "zoom before: level=" + level + ", " + "after mScaleFactor=" + mScaleFactor);
                break;

            case 122:
                if (activityState != 4)
                    return;
                shakeDetector.start();
                CameraFacade.getInstance().setExposureRatioMode(true);
                int maxExposure = CameraFacade.getInstance().getMaxExposure();
                double degree = (Double) content.getLevel().get(0);
                // Level 50 maps to the maximum compensation and 0 to none. With a maximum of 12,
                // level 25 gives 6.
                double exposure = maxExposure * degree / 50;
                CameraFacade.getInstance().setExposureCompensation((float) exposure);
                Logger.debug("TVURecorderActivity", "exposure before level=" + degree + ", " + "after " + exposure);
                break;

            case 123:
                // Crop moves need the phone camera in mode 0 with crop on and the screen resumed.
                if (!isModeZeroActive() || !SettingPanelView.cropModeEnabled || activityState != 4)
                    return;
                shakeDetector.start();
                List<Double> cropPoint = content.getPoint();
                double cropX = cropPoint.get(0);
                double cropY = cropPoint.get(1);

                onTouchCrop((float) cropX, (float) cropY);
                Logger.debug("TVURecorderActivity", "crop before: point[" + cropX + ", " + cropY + "]" + ", after [" + cropX + ", " + cropY + "]");
                break;

            case 124:
                // Any nonzero open status turns manual crop on. The pan-mode preference is set to
                // manual before any check.
                int openStatus = content.getOpenStatus();
                boolean status = openStatus != 0;
                settingsPrefs.edit().putString(getString(R.string.str_key_pan_mode_pref), getString(R.string.pan_mode_manual)).apply();

                // Nothing to change when crop already matches the request and auto pan is off.
                if (SettingPanelView.cropModeEnabled == status && !autoPanEnabled)
                    return;
                if (TvuUtils.isLandscape)
                {
                    popMessageView.showMessageRes(R.string.str_unsupported_pan_mode_tip);
                    // Refusals send zero sizes with auto pan off back through the message pipe.
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                if (activityState == 5)
                {
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                // Stops RVF, tracking and PIP, and returns to the camera, before the mode changes.
                restoreState();

                TvuUtils.panModeChanged = true;
                SettingPanelView.cropModeEnabled = status;
                autoPanEnabled = false;
                // The new crop state is saved before the resume check, so a later resume's restart
                // also picks it up.
                settingsPrefs.edit().putBoolean(getString(R.string.str_key_crop_pref), status).apply();

                if (activityState != 4)
                {
                    Logger.debug("TVURecorderActivity", "execCommandFromRemote: ignore open or close crop because main activity not in onResume status");
                    return;
                }
                if (SettingPanelView.cropModeEnabled)
                {
                    popMessageView.showMessageRes(R.string.str_enable_pan_mode);
                }
                else
                {
                    popMessageView.showMessageRes(R.string.str_disable_pan_mode);
                }
                // Restarts with bit 3 so that the encoder is rebuilt for the new capture size.
                sendFlags(new Integer[]
                        { 8 });
                break;
            case 128:
                int autoPanStatus = content.getOpenStatus();
                boolean autoPanOpen = autoPanStatus != 0;
                settingsPrefs.edit().putString(getString(R.string.str_key_pan_mode_pref), getString(R.string.pan_mode_auto)).apply();

                if (autoPanEnabled == autoPanOpen)
                    return;
                if (TvuUtils.isLandscape)
                {
                    popMessageView.showMessageRes(R.string.str_unsupported_pan_mode_tip);
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                if (activityState == 5)
                {
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                restoreState();
                // Auto pan drives crop mode too, so both flags take the requested state.
                this.autoPanEnabled = autoPanOpen;
                TvuUtils.panModeChanged = true;
                SettingPanelView.cropModeEnabled = autoPanEnabled;
                settingsPrefs.edit().putBoolean(getString(R.string.str_key_crop_pref), autoPanEnabled).apply();

                if (activityState != 4)
                {
                    Logger.debug("TVURecorderActivity", "execCommandFromRemote: ignore open or close crop because main activity not in onResume status");
                    return;
                }
                if (autoPanEnabled)
                {
                    popMessageView.showMessageRes(R.string.str_enable_auto_pan_mode);
                }
                else
                {
                    popMessageView.showMessageRes(R.string.str_disable_auto_pan_mode);
                }

                sendFlags(new Integer[]
                        { 8 });
                break;
            case 125:
                // Resets zoom and exposure and recentres the crop, only while resumed.
                if (activityState == 4)
                    resetZoomAndCenter();
                break;
            case 126:
                sendResolutionInfo();
                break;
            case 127:
                topInfoPanel.resetStreamInfo();
                popMessageView.showMessageRes(R.string.stream_stop_from_cc);
                StreamManager.getInstance().setPushing(false);
                break;

            case 130:
                // Types 130 to 132 set the tally. 130 clears it, 131 draws a green full-screen
                // frame with the preview hint, and 132 a red one with the program hint.
                previewRect.setVisibility(View.GONE);
                setHintView(R.drawable.live_status_bg, R.string.live_status_live, View.INVISIBLE);
                break;
            case 131:
                previewRect.setRectSize(displayController.screenWidth, displayController.screenHeight);
                previewRect.setVisibility(View.VISIBLE);
                previewRect.setRectColor(Color.GREEN);
                setHintView(R.drawable.tally_preview_bg, R.string.str_top_panel_pvm, View.VISIBLE);
                break;
            case 132:
                previewRect.setRectSize(displayController.screenWidth, displayController.screenHeight);
                previewRect.setVisibility(View.VISIBLE);
                previewRect.setRectColor(Color.RED);
                setHintView(R.drawable.live_status_bg, R.string.str_top_panel_pgm, View.VISIBLE);
                break;
            case 133:
                // foxShowController is a presenter separate from coreController, created on first
                // use by these two commands.
                if (foxShowController == null){
                    foxShowController = new FoxShowPresenter(voiceCallManager);
                    foxShowController.attachView(this);
                }
                String viewerPid = remoteInfo.getContent().getViewerPid();
                // An empty viewer ID is ignored. Otherwise "0x" is added when missing, so "1a2b"
                // becomes "0x1a2b".
                if(!"".equals(viewerPid)){
                    if(!viewerPid.startsWith("0x")){
                        viewerPid ="0x"+viewerPid;
                    }
                    foxShowController.dialCall(viewerPid);
                }

                break;
            case 134:
                if (foxShowController == null){
                    foxShowController = new FoxShowPresenter(voiceCallManager);
                    foxShowController.attachView(this);
                }
                foxShowController.hangUp();
                break;
            default:
                break;
        }
    }
	private static String sdkStatusText = "N/A";
	static public boolean mHTTP = false;
	private int mStateCode;
	private LooperThread mLooperThread;
	private SavePowerPopView tvuPpop;
	private TextView mTextClock;
	private TextView mInfoText;
	private TextView mInfoText2;
	private SharedPreferences avConfigPrefs;
	private ImageView mView1;
	private ImageView mView2;
	private ImageView mDockImageView;
	private TopInfoPanel mTopInfoPanel;
	private DrawLine mDrawLine;
	private Button mTopLeftButton;
	private TextView mHintText2;
	private TextView clock_txt;
	private TextView mStatusInfoText;
	private View mOptionsMenuLayout;
	private View mControlPanel;
	private View mMainPanel;
	StringBuilder _Str;
	private View mOptionPanelView;
	private View mUncoverPanelLayout;
	private ImageView mIconView;
	private TextView mTipText;
	private RadioGroup mAvDelay;
	private Timer mTimer = null;
	private boolean mAdvanced = false;
	private boolean mtrRecorder = false;
	private long lastStartRecordTime = 0L;
	private boolean mTE = false;
	private int focusTickCount = 0;
	private boolean mShowCamView = false;

	// Counts ticks and notifies the handler once the third tick is reached
	public class TickTimerTask extends TimerTask {
		@Override
		public void run() {
			focusTickCount++;
			// Only the tick on which focusTickCount reaches exactly 3 posts message 8 and sets
			// focusRemovalPending. Later ticks pass 3 and send nothing.
			if (focusTickCount == 3) {
				focusRemovalPending = true;
				Message message = Message.obtain();
				message.what = 8;
				message.arg1 = focusTickCount;
				uiHandler.sendMessage(message);
			}
		}
	}

	private void setControlsEnabled(boolean enabled) {
		// Enabling is skipped while counterD or recordState equals 1. Disabling is always applied.
		if (enabled && (TvuUtils.liveState == 1 || TvuUtils.recordState == 1)) {
			return;
		}
		// topInfoPanel's scan entry follows the same state as these buttons. controlIcon and the
		// scan button's alpha are not touched here.
		flashIcon.setEnabled(enabled);
		scanButton.setEnabled(enabled);
		cameraSwitchImage.setEnabled(enabled);
		actionButton.setEnabled(enabled);
		topInfoPanel.setScanEnabled(enabled);
	}

	private void loadResolutionConfig() {
		// When either preference store is missing the strings stay empty, and in the camera branch
		// that leads to the 720p default below.
		String resolution = "";
		String framerate = "";
		try {
			if (settingsPrefs != null && avConfigPrefs != null) {

				resolution = settingsPrefs.getString(
						getString(R.string.str_key_resolution_pref),
						getString(R.string.thrid_resolution));

				framerate = settingsPrefs.getString(
						getString(R.string.str_key_framerate_pref),
						getString(R.string.framerate_values_30p));

				SettingPanelView.cropModeEnabled = settingsPrefs.getBoolean(
						getString(R.string.str_key_crop_pref), false);

				loadPanModePref();

				// The camera id is the one the switch-camera button stored (0, the back camera, by
				// default).
				cameraId = avConfigPrefs.getInt("cameraid", 0);
				// Crop mode turns off width fitting for the surface.
				if (SettingPanelView.cropModeEnabled) {
					displayController.fitWidth = false;
				}
				// The camera id also serves as the menu mode read by getMenuMode, isModeZeroActive
				// and isModeOneActive.
				setMenuMode(cameraId);
			}
		} catch (ClassCastException e) {
			Logger.error("TVURecorderActivity", "Catch exception");
			e.printStackTrace();
		}

		// The presets apply for the phone camera, for running parse threads or for the named
		// handheld model. Any other external source gets the default size and 30 fps.
		if (TvuUtils.useCameraSource || LocalParseUtil.getInstance().hasThreads()
				|| DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")) {
			// Crop in mode 0 limits the fourth and sixth resolutions to 720p.
			boolean isLimitWH = (isModeZeroActive() && SettingPanelView.cropModeEnabled);
			// Mapping: third is 1280x720, fifth 640x480, fourth 1920x1080 (720p under the crop
			// limit), and sixth 3840x2160 when allowed. Whenever a fallback is taken, the
			// preference is rewritten to match.
			if (resolution.equals(getString(R.string.thrid_resolution))) {
				videoWidth = 1280;
				videoHeight = 720;
			} else if (resolution.equals(getString(R.string.fifth_resolution))) {
				videoWidth = 640;
				videoHeight = 480;
			} else if (resolution.equals(getString(R.string.fourth_resolution))) {
				if (isLimitWH) {
					videoWidth = 1280;
					videoHeight = 720;
					settingsPrefs
							.edit()
							.putString(
									getString(R.string.str_key_resolution_pref),
									getString(R.string.thrid_resolution))
							.apply();
				} else {
					videoWidth = 1920;
					videoHeight = 1080;
				}
			} else if (resolution.equals(getString(R.string.sixth_resolution))) {
				// The sixth resolution is capped at 720p when the crop limit applies, or in mode
				// one when switchedBackToCamera is set or no parse threads exist.
				boolean adjustA = isModeOneActive() && TvuUtils.switchedBackToCamera;
				boolean adjustB = isModeOneActive() && !LocalParseUtil.getInstance().hasThreads();
				boolean isLimited = isLimitWH || adjustA || adjustB;
				if (isLimited) {
					videoWidth = 1280;
					videoHeight = 720;
					settingsPrefs
							.edit()
							.putString(
									getString(R.string.str_key_resolution_pref),
									getString(R.string.thrid_resolution))
							.apply();
				} else {
					// 3840x2160 is used only when allow4kCapture is on. Otherwise the size drops
					// to 1080p and the preference is saved as the fourth resolution.
					if(SettingPanelView.allow4kCapture){
						videoWidth = 3840;
						videoHeight = 2160;
					}else{
						videoWidth = 1920;
						videoHeight = 1080;
						settingsPrefs
								.edit()
								.putString(
										getString(R.string.str_key_resolution_pref),
										getString(R.string.fourth_resolution))
								.apply();
					}

				}
			} else {
				// An unknown value becomes 720p and is stored as the third resolution.
				videoWidth = 1280;
				videoHeight = 720;
				settingsPrefs
						.edit()
						.putString(
								getString(R.string.str_key_resolution_pref),
								getString(R.string.thrid_resolution))
						.apply();
			}

			// A framerate string matching none of these leaves frameRate at its previous value.
			if (framerate.equals(getString(R.string.framerate_values_15p))) {
				frameRate = 15;
			} else if (framerate.equals(getString(R.string.framerate_values_30p))) {
				frameRate = 30;
			} else if (framerate.equals(getString(R.string.framerate_values_24p))) {
				frameRate = 24;
			}
		} else {
			videoWidth = defaultWidth;
			videoHeight = defaultHeight;
			frameRate = 30;
		}

		// A UVC source overrides the size with its own mapping, starts the UVC preview at that
		// size and tells the engine the exact frame rate.
		if (TvuUtils.uvcSourceActive) {
			if (resolution.equals(getString(R.string.thrid_resolution))) {
				videoWidth = 1280;
				videoHeight = 720;
			} else if (resolution.equals(getString(R.string.fifth_resolution))) {
				videoWidth = 640;
				videoHeight = 480;
			} else if (resolution.equals(getString(R.string.fourth_resolution))) {
				videoWidth = 1920;
				videoHeight = 1080;
			} else {
				videoWidth = 1280;
				videoHeight = 720;
				settingsPrefs
						.edit()
						.putString(
								getString(R.string.str_key_resolution_pref),
								getString(R.string.thrid_resolution))
						.apply();
			}
			UvcCameraManager.getInstance().setPreviewSize(videoWidth,videoHeight);
			UvcCameraManager.getInstance().startPreview();
			// The surface is resized for the UVC size only while no RVF session runs.
			if(!TvuUtils.rvfStarted) {
				postArgsMessage(videoWidth, videoHeight);
			}
			TVUEngine.getInstance().native_send_formatInput(videoWidth, videoHeight, frameRate);
		} else {
			if (LocalParseUtil.getInstance().hasThreads()) {
				if (LocalParseManager.getInstance().getCurrentStruct().videoFps < 28) {
				}
				// A running parse activates playback if it is not active yet.
				if (!PlaybackState.active) {
					PlaybackState.tryActivate();
				}
			}
			// The engine is told 25 fps when the user picked 24, but frameRate itself stays 24.
			// The 15 and 30 fps settings pass through unchanged.
			TVUEngine.getInstance().native_send_formatInput(videoWidth,
					videoHeight, (frameRate == 24) ? 25 : frameRate);
		}

		Logger.debug("TVURecorderActivity", "Load config: resolution:" + videoWidth + "*"
				+ videoHeight + " fps:" + frameRate + " camera:" + cameraId + " mWidth: " + lastWidth + " mHeight: " +
				lastHeight);
		// On a size change, flagV is set unless this is the first load, when lastWidth and
		// lastHeight are still 0. The no-signal background, if one is shown, is redrawn for the
		// new height.
		if(videoHeight != lastHeight || videoWidth != lastWidth) {
			if(lastWidth != 0 && lastHeight != 0){
				TvuUtils.flagV = true;
			}
			lastWidth = videoWidth;
			lastHeight = videoHeight;
			if(glSurfaceView.getBackground() != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						glSurfaceView.setBackground(getDrawable(videoHeight == 480 ? R.drawable.tv_no_signal_480p : R.drawable.tv_no_signal));
					}
				});
			}
		}
	}

	static public void setSdkStatusText(String status) {
		sdkStatusText = status;
	}
	
	private void showScaleLimitMessage(boolean max){
		if(max){
			popMessageView.showMessageRes(R.string.scale_reach_limit_max);
		}else{
			popMessageView.showMessageRes(R.string.scale_reach_limit_min);
		}
	}

	private void hideOverlay() {
		// Both overlay helpers do nothing while TvuUtils.isLandscape is set.
		if (TvuUtils.isLandscape) {
			return;
		}
		if (cameraView.getVisibility() == View.VISIBLE) {
			cameraView.setVisibility(View.GONE);
		}
	}

	private void showLogoutDialog(String prompt) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_logout_info)
				.setMessage("Account: " + prompt)
				.setPositiveButton(R.string.alert_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								statusTextView.setText(R.string.sign_in);
								SessionManager.logout();
							}
						}).setNegativeButton(R.string.alert_no, null).show();
	}


	private void updateBeautyButton(boolean enabled) {
		// 3840x2160 never allows beauty. Disabling also stops any running beauty processing and
		// hides the seekbar.
		boolean unsupported = videoWidth == 3840 && videoHeight == 2160;
		if (!unsupported && enabled) {
			beautyButton.setAlpha(1.0f);
			beautyButton.setEnabled(true);
		} else {
			if (BeautyProcessor.getInstance().isRunning()) {
				BeautyProcessor.getInstance().stop();
			}

			beautyButton.setImageResource(R.drawable.icon_beauty_off);
			beautyButton.setAlpha(0.3f);
			beautyButton.setEnabled(false);

			if (beautySeekbar != null) {
				beautySeekbar.hide();
			}
		}
	}

	private void showOverlay() {
		if (TvuUtils.isLandscape) {
			return;
		}
		// The bar is shown only while mShowCamView is set.
		if (cameraView.getVisibility() != View.VISIBLE && mShowCamView) {
			cameraView.setVisibility(View.VISIBLE);
		}
	}

	private void startActivityByAction(String action) {
		startActivity(new Intent(action));
	}


	private void releaseRvfPreview() {
		hideOverlayIcon();
		// Hide pre-decode surface
		rootLayout.removeView(previewTextureView);
		// Nulling the field tells other code the preview is gone. The hint label is removed as
		// well.
		previewTextureView = null;
		clearCropRect();

		// If the preview was full size, the camera surface's shared params are restored and its
		// z-order reset.
		if (rvfExpanded) {
			rvfExpanded = false;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) glSurfaceView
					.getLayoutParams();
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.leftMargin = 0;
			layoutParams.bottomMargin = 0;
			glSurfaceView.setZOrderOnTop(false);
			glSurfaceView.setZOrderMediaOverlay(false);
		}

		((TvuGLSurfaceView) glSurfaceView).setInterceptor(false);
		glSurfaceView.setOnClickListener(null);
		noCameraBackground.setOnClickListener(null);
	}


	private void startRvfConnection(String streamUrl) {
		// An empty receiver name shows a tip and starts nothing.
		if (TextUtils.isEmpty(streamUrl)) {
			popMessageView.showMessageRes(R.string.tvu_rvf_not_select_receive);
			return;
		}
		// The loading dialog stays up until an RVF message arrives; RVF_MSG_START_SUCCESS then
		// calls setupRvfViews.
		if (TVUEngine.getInstance().isReceiveVersionSupport(streamUrl)) {
			loadingView.showWithMessage(getString(R.string.msg_waiting));
			rvfVideoHelper.startReceiver(rvfSource, streamUrl);
		} else {
			popMessageView.showMessageRes(R.string.tvu_rvf_receive_version_not_support);
		}
	}


	private void setupRvfViews() {
		int shouldContainerWidth = (int) getResources().getDimension(
				R.dimen.vfb_surface_width);
		int shouldContainerHeight = (int) getResources().getDimension(
				R.dimen.vfb_surface_height);

		previewTextureView = new VideoDecoderView(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				shouldContainerWidth, shouldContainerHeight, Gravity.BOTTOM);
		int left = (int) getResources().getDimension(
				R.dimen.vfb_surface_default_margin_start);
		int bottom = (int) getResources().getDimension(
				R.dimen.vfb_surface_default_margin_top);
		// Odd margins are rounded up to even, as in the expand and collapse listeners.
		if (left % 2 != 0) {
			left = left + 1;
		}
		if (bottom % 2 != 0) {
			bottom = bottom + 1;
		}
		layoutParams.leftMargin = left;
		layoutParams.bottomMargin = bottom;
		previewTextureView.setOnClickListener(expandClickListener);

		// Add after sound source image view
		int index = rootLayout.indexOfChild(noCameraBackground);
		// Without noCameraBackground the preview goes at index 3; otherwise it goes just above
		// that view. The label then goes one index higher with the same params, so it covers
		// exactly the preview.
		if (index < 0) {
			index = 3;
		} else {
			index += 1;
		}
		rootLayout.addView(previewTextureView, index, layoutParams);
		resetSoundIcon();

		// Hint
		cropRectLabel = new TextView(this);
		cropRectLabel.setBackgroundColor(Color.BLACK);
		cropRectLabel.setTextColor(Color.WHITE);
		cropRectLabel.setGravity(Gravity.CENTER);
		cropRectLabel.setText(R.string.tvu_rvf_preview_tip);
		index += 1;
		rootLayout.addView(cropRectLabel, index, layoutParams);
		// The helper renders into this view, and the engine delivers RVF data to the helper.
		rvfVideoHelper.setRenderer(previewTextureView);
		TVUEngine.getInstance().setNativeRVFReceiveListener(rvfVideoHelper);

	}

	private void registerStatusReceiver() {
		// Registers every action that statusReceiver branches on, plus the wifi P2P and
		// peer-discovery actions, which only wifiP2pService and onDeviceConnectionChanged handle.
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
		filter.addAction("low_fps_change_resolution");
		filter.addAction("WARNING_ENCODER_SLOW");
		filter.addAction("encoder_request_iframe");
		filter.addAction("disconnect_tvu_voice");
		filter.addAction("decline_ifb");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("key_dji_info_change");
		filter.addAction("dji_mode_status_changed");
		filter.addAction("key_scale_reach_the_critical");
		// Not exported: only this app and the system can send it these actions. Before Android 13,
		// which has no such flag, a signature permission of this app (see the manifest) does the same.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private void enableUploadInfo() {
		// Writes 1, the flashlight-off value that updateFlashlightIcon reads, on every onCreate.
		SharedPreferences flashPref = getSharedPreferences("flashlight_control", Context.MODE_PRIVATE);
		flashPref.edit().putInt("upload_info_switch", 1).apply();
	}

	private void resetZoomAndCenter() {
		// Called by the shake listener and by remote command 125. It needs recorderEngine, because
		// the crop is recentred from its sizes at (capture - preview) / 2 on each axis.
		CameraFacade.getInstance().resetSettings();
		float zoomValue = CameraFacade.getInstance().getMinZoom();

		shakeDetector.stop();
		CameraFacade.getInstance().setExposureCompensation(0.0f);
		CameraFacade.getInstance().postZoomMessage(zoomValue);
		showCropRect((recorderEngine.getCaptureWidth() - recorderEngine.getPreviewWidth()) / 2,
				(recorderEngine.getCaptureHeight() - recorderEngine.getPreviewHeight()) / 2);
	}

	private void fallbackToDefaultResolution() {
		// Used only on the plain camera path of startRecord. The default size is saved as the
		// third resolution, the surface is resized, and the engine is told 25 fps when the rate is
		// 24.
		if (!CameraFacade.getInstance().hasPreviewSize(videoWidth, videoHeight)) {
			Logger.debug(
					"TVURecorderActivity",
					"Not find user specified resolution:" + videoWidth + "*"
							+ videoHeight
							+ " using default 720p, because some device don't support 720 x 480 with camera2");
			videoWidth = SettingPanelView.defaultWidth;
			videoHeight = SettingPanelView.defaultHeight;
			SharedPreferences.Editor editor = settingsPrefs.edit();
			editor.putString(getString(R.string.str_key_resolution_pref),
					getString(R.string.thrid_resolution));
			editor.apply();
			postArgsMessage(videoWidth,videoHeight);
			TVUEngine.getInstance().native_send_formatInput(videoWidth, videoHeight,
					(frameRate == 24) ? 25 : frameRate);
		}
	}

	private void refreshUiState() {
		// The settings panel follows the login state, and the lock icon follows the AES preference
		// that onCreate writes.
		if (SessionManager.isLoggedIn()) {
			bottomPanel.showSettingsPanel();
		} else {
			bottomPanel.hideSettingsPanel();
		}
		showDock();
		if (settingsPrefs.getBoolean(getString(R.string.str_key_aes_encryption_pref), false)) {
			encryptLockIcon.setVisibility(View.VISIBLE);
		} else {
			encryptLockIcon.setVisibility(View.GONE);
		}
		updateDebugVisibility();
	}

	private void saveRecordInfo() {
		// Only the mp4 AV type gets an XML file with time, duration and file name, written to
		// infoXmlPath.
		if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
			MetaDataXmlHelper.getInstance().setTime(TVUEngine.getInstance().getRecordTime());
			MetaDataXmlHelper.getInstance()
					.setDuration(String.valueOf(TVUEngine.getInstance().getRecordTimeDuration()) + "(s)");
			MetaDataXmlHelper.getInstance().setFileName(recordedFileName);
			MetaDataXmlHelper.writeToXml(infoXmlPath, MetaDataXmlHelper.getInstance().buildMetaDataXml());
		}
	}
    public static boolean globalFlag = false;
    private RadioButton sdiRadio;
    private RadioButton receiverRadio;
    private TextView recordedTimeText;
    private TextView sideText;
    private ReverseGeocodeThread geocodeThread;
    private View controlIcon;
    private PopupWindow vfbPopup;
    private RadioGroup vfbTypeGroup;
    private RadioGroup receiverGroup;
    private int topInset = 0;

    /**
     * Set from REQUEST_IFRAME in onCreate. It gates key-frame requests in resumeRecorderIfNeeded.
     */
    private boolean iframeRequested = false;
    private boolean initDone = false;

    /**
     * The two source radios set rvfSource directly. The popup hands it to rvfVideoHelper when
     * starting or stopping.
     */
    private View.OnClickListener sdiClickListener = v -> {
        vfbTypeGroup.check(R.id.vfb_item_sdi);
        rvfSource = "sdi";
    };

    private View.OnClickListener receiverClickListener = v -> {
        vfbTypeGroup.check(R.id.vfb_item_receiver);
        rvfSource = "receiver";
    };

    private View.OnClickListener confirmClickListener = v -> {
        // rvfStarted picks the action: finish the running session, or start an RVF connection to the
        // chosen receiver. The popup closes either way.
        if (TvuUtils.rvfStarted) {
            stopRvfReceiver();
        } else {
            startRvfConnection(selectedReceiver);
        }
        vfbPopup.dismiss();
    };

    /**
     * Posts message 1 once a second, counting from 0 while live; it is the input for the live
     * clock and bitrate readout.
     */
    public class CounterTimerTask extends TimerTask {

        private int count = 0;

        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = count;
            count += 1;
            RecorderActivity.this.uiHandler.sendMessage(msg);
        }

    }

    /**
     * Message 29 removes the crop rectangle, re-enables the camera menu, hides the pan button and
     * shows the external camera button.
     */
    private void sendRecordingStopMessage() {
        Message msg = Message.obtain();
        msg.what = 29;
        uiHandler.sendMessage(msg);
    }

    /**
     * Message 21 only refreshes the flashlight icon.
     */
    private void sendRecordingFailedMessage() {
        Message msg = Message.obtain();
        msg.what = 21;
        uiHandler.sendMessage(msg);
    }

    /**
     * Message 28 locks the camera menu and orientation button and shows the pan button.
     */
    private void sendUpdateUiMessage() {
        Message msg = Message.obtain();
        msg.what = 28;
        uiHandler.sendMessage(msg);
    }

    /**
     * Code 30 goes to the frame thread, where it calls stopRecord(true, 0).
     */
    private void sendOverlayMessage() {
        Message msg = Message.obtain();
        msg.what = 30;
        localHandler.sendMessage(msg);
    }

    private void sendRefreshMessage() {
        uiHandler.sendEmptyMessage(32);
    }

    private void sendResolutionInfo() {
        // Video width and height go out as 0 unless cropModeEnabled is on.
        TVUCCRemoteInfo.sendResolutionToMsgPipe(displayController.screenWidth, displayController.screenHeight,
                SettingPanelView.cropModeEnabled ? videoWidth : 0, SettingPanelView.cropModeEnabled ? videoHeight : 0,
                autoPanEnabled);
    }

    private void onLiveStopped() {
        TvuUtils.liveState = 0;
        // leftButton opens the receiver list, which is usable whenever live is off.
        leftButton.setEnabled(true);
        // Controls stay locked if recording (recordState == 1), a peer call or rvfStarted still needs
        // them locked. leftButton is re-enabled in every case.
        if (TvuUtils.recordState != 1 && !VoiceCallManager.peerCallActive && !TvuUtils.rvfStarted) {
            flashIcon.setEnabled(true);
            scanButton.setEnabled(true);
            scanButton.setAlpha(1f);
            controlIcon.setEnabled(true);
            controlIcon.setAlpha(1f);
            cameraSwitchImage.setEnabled(true);
            actionButton.setEnabled(true);
        }
        // Message 5 resets the live button, the status text and the pending flags on the UI
        // thread.
        Message msg = Message.obtain();
        msg.what = 5;
        uiHandler.sendMessage(msg);
        if (StreamManager.getInstance().isPushing()) {
            StreamManager.getInstance().stopPush();
        }
        // Stops the live clock. The thumbnail flag and the bitrate return to their idle values.
        cancelMyTimer();
        FramePreProcessor.thumbnailBusy = false;
        if (recorderEngine != null) {
            recorderEngine.setBitrate(defaultBitrate);
        }
    }

    private void onLiveStarted() {
        TvuUtils.liveState = 1;
        // Both pending flags clear, which ends StatusCheckTask's wait for this request.
        liveRequestState = 0;
        liveStatusPending = 0;
        liveButton.setEnabled(true);
        liveButton.setBackgroundResource(R.drawable.button_stop_r);
        leftButton.setEnabled(false);
        flashIcon.setEnabled(false);
        scanButton.setEnabled(false);
        scanButton.setAlpha(0.3f);
        controlIcon.setEnabled(false);
        controlIcon.setAlpha(0.3f);
        cameraSwitchImage.setEnabled(false);
        actionButton.setEnabled(false);
        receiverText.setText(SelectRView.getCurrentR());
        menuStopText.setText(R.string.menu_stop_r);
        liveStatusText.setText(getText(R.string.live_status_live));
        liveStatusText.setTextColor(getResources().getColor(R.color.white));
        liveStatusText.setBackgroundResource(R.drawable.live_info_bg_live);
        // Created only once. CounterTimerTask posts the live time every second, starting from 0.
        if (liveTimer == null) {
            liveTimer = new Timer("Timer-MyTimerTask");
            liveTimer.schedule(new CounterTimerTask(), 0L, 1000L);
        }
        FramePreProcessor.thumbnailBusy = true;
    }

    private void resumeRecorderIfNeeded() {
        // Asks the encoder for a key frame. It does nothing without an encoder or while
        // iframeRequested is off.
        if (iframeRequested && recorderEngine != null) {
            recorderEngine.requestKeyFrame();
        }
    }

    public void hideTopPanel() {
        // The exit animation plays only while TvuUtils.isLandscape is clear.
        if (controlView.getVisibility() == View.VISIBLE) {
            if (!TvuUtils.isLandscape) {
                displayController.animateTopExit(controlView);
            }
            controlView.setVisibility(View.INVISIBLE);
        }
    }

    public void showHangupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        // Not cancelable, so only the two buttons close it; message 37 also dismisses it when the
        // call ends.
        builder.setMessage(String.format(getString(R.string.str_hangup_voip_tip),
                voiceCallManager.getIncomingCaller())).setCancelable(false)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {
                    voiceCallManager.stopSendAudio();
                    voiceCallManager.hangUpAll();
                });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void showSelectRPanel() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int arrowHeight = arrowImage.getHeight();
            leftButton.getHeight();
            leftButton.getWidth();
            int bottomBarHeight = bottomBar.getHeight();
            int topViewHeight = controlView.getHeight();
            int topViewWidth = controlView.getWidth();
            // Width of the first compound drawable on the select-R view, used to trim and shift
            // the popup.
            int rightDrawable = topInfoPanel.getSelectRView().getCompoundDrawablesRelative()[0].getIntrinsicWidth();
            Logger.debug("TVURecorderActivity", "showSelectRPanel: top view w*h = " + topViewWidth + " * " + topViewHeight
                    + ", drawableWidth=" + rightDrawable);
            selectRView.buildRadioList();
            int menuMaxHeight = displayController.screenHeight;
            int menuHeight = (menuMaxHeight - topViewHeight - arrowHeight - topInset - bottomBarHeight) * 3 / 5;
            // The popup takes two fifths of the screen height in landscape and three tenths in
            // portrait.
            popupMenu.setHeight(menuMaxHeight * 2 / 5);
            popupMenu.setWidth(topViewWidth - rightDrawable);
            int loc[] = new int[2];
            controlView.getLocationOnScreen(loc);
            // x = panel left - half the screen width + half the panel width + half the drawable
            // width - cutout. For example, left 100, screen 2000, panel 800, drawable 40 and no
            // cutout give -480.
            int x = loc[0] - displayController.screenWidth / 2 + topViewWidth / 2 + rightDrawable / 2
                    - displayController.cutoutSize;
            popupMenu.showAtLocation(controlView, Gravity.TOP, x,
                    topViewHeight + topInset / 2);
            arrowImage.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            selectRView.buildRadioList();
            popupMenu.setHeight(displayController.screenHeight * 3 / 10);
            popupMenu.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    public void showVfbPopup() {
        // Acts as a toggle: a second call closes the open popup.
        if (vfbPopup != null) {
            vfbPopup.dismiss();
            vfbPopup = null;
        } else {
            vfbPopup = new PopupWindow();
            View rvView = LayoutInflater.from(this).inflate(R.layout.dialog_vfb, null);
            vfbPopup.setContentView(rvView);
            vfbPopup.setWidth(DensityUtil.dpToPx(this, 259.0F));
            vfbPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            vfbPopup.setOutsideTouchable(true);
            vfbPopup.setFocusable(true);
            vfbPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            vfbPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            hideOverlay();
            // auto-dismiss after five seconds unless the user keeps touching the popup
            CountDownTimer timer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    vfbPopup.dismiss();
                    vfbPopup = null;}
            };
            // The touch interceptor holds the timer. The dismiss listener cancels it so that a
            // manual close does not fire onFinish later.
            timer.start();
            vfbPopup.setTouchInterceptor(new PressHoldTouchListener(timer));
            // On any dismiss the VFB button is re-enabled and reset, vfbPopup is cleared and the
            // DJI bar may show again.
            vfbPopup.setOnDismissListener(()-> {
                timer.cancel();
                bottomPanel.getVfbButton().setImageResource(R.drawable.ic_bottom_control_vfb_bg_normal);
                bottomPanel.getVfbButton().setEnabled(true);
                vfbPopup = null;
                showOverlay();});
            vfbTypeGroup = rvView.findViewById(R.id.group_vfb_type);
            sdiRadio = rvView.findViewById(R.id.vfb_item_sdi);
            receiverRadio = rvView.findViewById(R.id.vfb_item_receiver);
            // Pre-checks the source chosen last time.
            if (rvfSource.equals("receiver")) {
                receiverRadio.setChecked(true);
            } else {
                sdiRadio.setChecked(true);
            }
            boolean registered = false;
            RadioButton radioButton;
            sdiRadio.setOnClickListener(sdiClickListener);
            receiverRadio.setOnClickListener(receiverClickListener);

            receiverGroup = rvView.findViewById(R.id.group_receiver_list);
            // Rooms arrive as one comma-separated string, and empty parts are skipped: "A,,B"
            // gives two radios, each followed by a divider line.
            String rooms = ChatEngine.getRoomList();
            receiverGroup.clearCheck();
            String[] roomList = rooms.split(",");
            for (String room : roomList) {
                if (!TextUtils.isEmpty(room)) {
                    radioButton = new RadioButton(this);
                    radioButton.setText(room);
                    radioButton.setButtonDrawable(R.drawable.selector_radiobutton_icon);
                    radioButton.setTextColor(getResources().getColor(R.color.white));
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    radioButton.setPadding(25, 0, 0, 0);
                    View line = new View(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtil.dpToPx(this, 2.0F));
                    layoutParams.leftMargin =DensityUtil.dpToPx(this, 10.0F);
                    layoutParams.rightMargin = DensityUtil.dpToPx(this, 20.0F);
                    layoutParams.topMargin = DensityUtil.dpToPx(this, 10.0F);
                    layoutParams.bottomMargin = DensityUtil.dpToPx(this, 10.0F);
                    line.setBackgroundResource(R.color.vfb_line_bg);
                    receiverGroup.addView(radioButton);
                    receiverGroup.addView(line, layoutParams);
                    // The earlier choice is re-checked, ignoring case, if that room is still
                    // listed.
                    if (selectedReceiver.equalsIgnoreCase(room)) {
                        radioButton.setChecked(true);
                        registered = true;
                    }
                }
            }
            receiverGroup.setOnCheckedChangeListener(checkedChangeListener);

            confirmButton = rvView.findViewById(R.id.vfb_start_or_stop);
            updateStartStopText();
            confirmButton.setOnClickListener(confirmClickListener);
            // Confirm is enabled here only when the earlier choice is still listed; otherwise the
            // first check enables it.
            if (registered) {
                confirmButton.setEnabled(true);
                // While rvfStarted is set, confirm finishes the session instead of starting one, so
                // source and receiver choices are greyed and locked.
                if (TvuUtils.rvfStarted) {
                    for (int index = 0; index < receiverGroup.getChildCount(); index++) {
                        View v = receiverGroup.getChildAt(index);
                        if (v instanceof RadioButton) {
                            ((RadioButton) v).setTextColor(Color.GRAY);
                        }
                        receiverGroup.getChildAt(index).setEnabled(false);
                    }
                    for (int index = 0; index < vfbTypeGroup.getChildCount(); index++) {
                        View v = vfbTypeGroup.getChildAt(index);
                        if (v instanceof RadioButton) {
                            ((RadioButton) v).setTextColor(Color.GRAY);
                        }
                        vfbTypeGroup.getChildAt(index).setEnabled(false);
                    }
                }
            }

        }
    }

    public void stopObjectTracking() {
        // Only acts while tracking is on. It resets the icon image but keeps the icon visible.
        if (!TvuUtils.objectTrackingOn) {
            return;
        }
        objectTracker.stop();
        iconView4.setImageResource(R.drawable.ic_bottom_control_object_tracking_bg_normal);
        TvuUtils.objectTrackingOn = false;
    }

    public void switchToNativeCameraView() {
        Logger.debug("TVURecorderActivity", "switchToNativeCameraView ");
        // Posted to the UI thread because callers may run elsewhere. It enables the flashlight and
        // removes the no-signal background.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomPanel.setFlashlightEnabled(true);
                updateNoSignalBackground(false);
            }
        });
    }

    public void switchToThirdPartyCameraView() {
        Logger.debug("TVURecorderActivity", "switchToThirdPartyCameraView ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The surface is refit to the video size only when rvfStarted is clear.
                if (!TvuUtils.rvfStarted) {
                    displayController.fitSurfaceView(glSurfaceView, videoWidth, videoHeight);
                }
                bottomPanel.setFlashlightEnabled(true);
                cameraMenuList.updateCameraEnabled(true);
                orientationIcon.setEnabled(false);
                // With a DJI product, the DJI bar and exposure button appear. With a UVC camera, a
                // tip is shown and the no-signal background is cleared.
                if (DjiStatusManager.getInstance().isProductReady()) {
                    showOverlay();
                    dockImageView.setVisibility(View.VISIBLE);
                    hideOsmoPanels();
                } else if (UvcCameraManager.getInstance().isConnected()) {
                    popMessageView.showMessageRes(R.string.str_switch_to_uvccamera);
                    updateNoSignalBackground(false);
                }
            }
        });
    }

    public void toggleRecording() {
        // Recording is refused while encoding H.265 unless recording in H.265 is allowed.
        if (TvuUtils.useH265 && !TvuUtils.recordWithH265) {
            popMessageView.showMessageRes(R.string.str_disable_record_under_hevc);
            return;
        }
        if (TvuUtils.recordState == 0) {
            if (TvuUtils.liveState == 1) {
                // While live, a deficit of 5 fps or more blocks recording: with frameRate 30 and
                // 24 measured, the difference is 6.
                long diff = frameRate - FramePreProcessor.currentFps;
                if (diff >= 5) {
                    popMessageView.showMessageRes(R.string.tip_system_not_power);
                    return;
                }
            }
            // With no free storage the button is only greyed. recordState stays 0, so the next press
            // checks again.
            if (!VideoEncoder.hasFreeStorage()) {
                recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
                return;
            }
            // recordState is set before the rest of the UI changes, so it already reads as recording.
            // The stop branch and onLiveStopped test it to decide whether controls may be
            // re-enabled.
            TvuUtils.recordState = 1;
            // The record button stays disabled until message 7 with arg1 3, about three seconds
            // in, re-enables it.
            recordButton.setEnabled(false);
            flashIcon.setEnabled(false);
            scanButton.setEnabled(false);
            scanButton.setAlpha(0.3f);
            controlIcon.setEnabled(false);
            controlIcon.setAlpha(0.3f);
            cameraSwitchImage.setEnabled(false);
            actionButton.setEnabled(false);
            cameraMenuList.updateCameraEnabled(false);
            orientationIcon.setEnabled(false);
            // Only the mp4 AV type drives native recording. Other types still run the clock and
            // the UI changes.
            if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
                TVUEngine.getInstance().native_recording_start();
            }
            recordingTimer = new Timer("Timer-recording_timer");
            recordingTimer.schedule(new RecordingClockTask(), 0L, 1000L);
            // A reverse-geocode thread runs while recording and is asked to stop when recording
            // ends.
            if (geocodeThread == null) {
                geocodeThread = new ReverseGeocodeThread();
                geocodeThread.start();
            }
            adjustPanel.showStopRecordState();
        } else {
            TvuUtils.recordState = 0;
            cancelRecordingTimer();
            if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
                TVUEngine.getInstance().native_recording_stop();
            }
            recordingStatusText.setVisibility(View.INVISIBLE);
            recordButton.setEnabled(false);
            recordButton.setBackgroundResource(R.drawable.button_record_bg_style);
            recordButton.setEnabled(true);
            cameraMenuList.updateCameraEnabled(true);
            // Controls come back only when live is off, no peer call is active and rvfStarted is
            // clear. This mirrors onLiveStopped, which tests recordState instead.
            if (TvuUtils.liveState != 1 && !VoiceCallManager.peerCallActive
                    && !TvuUtils.rvfStarted) {
                flashIcon.setEnabled(true);
                scanButton.setEnabled(true);
                scanButton.setAlpha(1f);
                controlIcon.setEnabled(true);
                controlIcon.setAlpha(1f);
                cameraSwitchImage.setEnabled(true);
                actionButton.setEnabled(true);
            }
            if (geocodeThread != null) {
                geocodeThread.requestStop();
                geocodeThread = null;
            }
            adjustPanel.showStartRecordState();
            recordIndicatorText.setVisibility(View.INVISIBLE);
        }
    }

    public void setLiveButtonStarting() {
        liveButton.setEnabled(false);
        liveButton.setBackgroundResource(R.drawable.button_start_r_bg_style);
        if (TvuUtils.debugMode) {
            logText.append("\n");
            appendLog("Click to start live...");
        }
    }

    public void setLiveButtonStopping() {
        liveButton.setEnabled(false);
        liveButton.setBackgroundResource(R.drawable.button_stop_r_bg_style);
        if (TvuUtils.debugMode) {
            appendLog("Click to stop live...");
        }
    }
    private BeautySeekbar seekbarView;
    private boolean tvuReady = false;

    @Override
    public AssetFileDescriptor getRingtoneDescriptor(String ringtoneName) {
        try {
            // Returns null when the asset is missing or cannot be opened as a descriptor.
            return getAssets().openFd(ringtoneName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void requestIFrame() {
        resumeRecorderIfNeeded();
    }

    @Override
    public void showToast(int resId) {
        showRequestError(getString(resId));
    }


    @Override
    public void setCalling(boolean calling) {
        callLayout.setVisibility(calling ? View.VISIBLE : View.INVISIBLE);
    }


    public void sendFlags(Integer... flags) {
        // ORs the given values into arg1 of code 9: sendFlags(1, 8) sends 9, and no arguments send
        // 0. With 0, the restart keeps the encoder (unless switchingMode is set) and mainly
        // reopens the camera with a freshly loaded config.
        int flag = 0;
        for (Integer f : flags) {
            flag |= f;
        }
        Message msg = Message.obtain();
        msg.what = 9;
        msg.arg1 = flag;
        localHandler.sendMessage(msg);
    }

    @Override
    public void resetView() {
        callText.setText(R.string.str_fox_show_call_action);
        callText.setTextColor(getResources().getColor(R.color.white));
        callButton.setClickable(true);
        callButton.setBackground(getResources().getDrawable(R.drawable.fox_show_btn));
        appCompatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_phone_call_white_24dp));
        setCalling(false);
    }


    @Override
    public void setStatusText(int resId) {
        callText.setText(getString(resId));
    }

    public void appendLog(final String message) {
        // Writes nothing unless debug mode is on.
        if (!TvuUtils.debugMode)
            return;
        logText.append(TvuUtils.formatTimestamp(System.currentTimeMillis()) + " " + message + " \\n\n");
        int l = logText.getLineCount();
        // Scrolls the last line into view once there are more than eight lines: 20 lines of 40 px
        // in a 500 px view scroll to 300.
        int scrollAmount = logText.getLineCount() * logText.getLineHeight() - logText.getHeight();
        if (l > 8 && scrollAmount > 0) {
            logText.scrollTo(0, scrollAmount);
        }
    }


    @Override
    public void setRinging(boolean isCallRinging) {
        if (voiceCallManager != null)
            voiceCallManager.setSpeakerphone(isCallRinging);
    }

    /**
     * Toggles between the phone camera and an external source (DJI or UVC).
     */
    public void switchSource2() {
        stopObjectTracking();
        // With an external source active and no external switch requested, this goes back to the
        // phone camera. Otherwise it moves to whichever external device is connected, checking DJI
        // first.
        if (!TvuUtils.useCameraSource && !GlobalFlags.NestedFlags.externalSourceRequested) {
            // A running parse is reset; with none, a plain restart reopens the camera.
            if (LocalParseUtil.getInstance().hasThreads()) {
                LocalParseUtil.getInstance().reset();
            } else {
                sendFlags(new Integer[0]);
            }
            TvuUtils.useCameraSource = true;
            TvuUtils.switchedToCamera = true;
            getLocalParseDialog().updatePipState(false);
            if (DjiStatusManager.getInstance().isProductReady()) {
                dockImageView.setVisibility(View.GONE);
                hideOverlay();
            } else if (UvcCameraManager.getInstance().isConnected()) {
                TvuUtils.uvcSourceActive = false;
                playbackState.reset();
            }
            popMessageView.showMessageResource(R.string.str_switch_to_camera);
        } else {
            if (DjiStatusManager.getInstance().isProductReady()) {
                // A null listener means DJI frames were never routed, so switchSource sets them
                // up. Otherwise only the flags are flipped and the existing frame flow continues.
                if (VideoDecoder.getInstance().getFrameListener() == null) {
                    switchSource();
                } else {
                    TvuUtils.useCameraSource = false;
                    TvuUtils.osmoSourceActive = true;
                    TvuUtils.externalSourceActive = true;
                    popMessageView.showMessageResource(R.string.str_switch_to_osmo);
                }
                AnalyticsTracker.getInstance().logClick("ExtSourceSwitchToDJI");
            } else if (UvcCameraManager.getInstance().isConnected()) {
                if (UvcCameraManager.getInstance().getFrameListener() == null) {
                    switchUvcSource();
                } else {
                    TvuUtils.useCameraSource = false;
                    TvuUtils.uvcSourceActive = true;
                    TvuUtils.externalSourceActive = true;
                }
                AnalyticsTracker.getInstance().logClick("ExtSourceSwitchToUVC");
            }
            // The pending external request is consumed here.
            GlobalFlags.NestedFlags.externalSourceRequested = false;
            getLocalParseDialog().updatePipState(true);
            cameraMenuList.setPIPImgViewEnabled(true);
            updateBeautyButton(false);
        }
        LocalParseDialog dialog = localParseDialog;
        // checkExternalSource() runs only when the dialog field is set.
        if (dialog != null) {
            dialog.checkExternalSource();
        }
    }

    public void setMenuMode(int mode) {
        // The mode is kept in SettingPanelView.resolutionIndexDefault, which is shared with the
        // settings panel; getMenuMode reads the same field.
        SettingPanelView.resolutionIndexDefault = mode;
    }


    public void setRecordButtonEnabled(boolean enable) {
        recordButton.setEnabled(enable);
    }


    public void updateRecordButton() {
        // Disabled and greyed only when recording is restricted and not allowed.
        if (TvuUtils.recordRestricted && !TvuUtils.recordAllowed) {
            recordButton.setEnabled(false);
            recordButton.setBackgroundResource(R.drawable.button_record_grey);
        } else {
            recordButton.setEnabled(true);
        }
    }


    public void showRequestError(String errorMessage) {
        Logger.error("TVURecorderActivity", "onFoxShowRequestError: " + errorMessage);
        popMessageView.showMessage(errorMessage);
    }

    public void setRecordEnabledFlag(boolean enabled) {
        this.autoStartEnabled = enabled;
    }

    public FrameProcessor getVisionEngine() {
        return objectTracker;
    }

    public void setTvuReady(boolean ready) {
        this.tvuReady = ready;
    }

    public BottomPanelController getBottomPanel() {
        return bottomPanel;
    }


    public void updateNoSignalBackground(boolean visible) {
        // Sets the no-signal image only when none is set and clears it only when one is set. The
        // 480p image is chosen when the video height is 480.
        if (visible && glSurfaceView.getBackground() == null) {
            int backgroundRes = videoHeight == 480 ? R.drawable.tv_no_signal_480p : R.drawable.tv_no_signal;
            glSurfaceView.setBackground(getDrawable(backgroundRes));
        } else if (!visible && glSurfaceView.getBackground() != null)
            glSurfaceView.setBackground(null);
    }


    public CameraMenuList getCameraMenu() {
        return cameraMenuList;
    }

    @Subscribe
    public void getMessage(StringPair stringPair) {
        // "add_gallary" contains no regex metacharacters, so matches() is an exact comparison
        // here.
        if (stringPair.getFirst().matches("add_gallary")) {
            displayController.addToGallery(stringPair.getSecond());
        }
    }

    @Override
    public Resources getResources() {
        DisplayMetrics newDm = super.getResources().getDisplayMetrics();
        // Re-applies AutoSize only when the density values change, then remembers them. Every call
        // still returns the base resources.
        if (displayMetrics.density != newDm.density
                || displayMetrics.densityDpi != newDm.densityDpi
                || displayMetrics.scaledDensity != newDm.scaledDensity) {
            AutoSizeCompat.autoConvertDensityOfCustomAdapt(super.getResources(), this);
            displayMetrics.density = newDm.density;
            displayMetrics.densityDpi = newDm.densityDpi;
            displayMetrics.scaledDensity = newDm.scaledDensity;
            Logger.debug("TVURecorderActivity", "getResources: metrics changed. " + newDm.toString());
        }
        return super.getResources();
    }

    @Override
    public float getSizeInDp() {
        // Design width in dp that AutoSize scales against.
        return 375;
    }

    public int getMenuMode() {
        return SettingPanelView.resolutionIndexDefault;
    }


    public View getOverlayView() {
        return overlayView;
    }

    public View getPreviewView() {
        return dockImageView;
    }


    @Override
    public boolean isBaseOnWidth() {
        Logger.debug("TVURecorderActivity", "isBaseOnWidth: " + AutoSizeConfig.getInstance().isVertical());
        return AutoSizeConfig.getInstance().isVertical();
    }

    /**
     * Height of the current selected video resolution
     *
     * @return height in pixels
     */
    public int getVideoHeight() {
        return videoHeight;
    }


    public int getVideoWidth() {
        return videoWidth;
    }


    public FrameLayout getContentFrame() {
        return rootLayout;
    }


    public LocalParseDialog getLocalParseDialog() {
        // Created on first use, so callers can rely on the getter where the field may still be
        // null.
        if (localParseDialog == null)
            localParseDialog = new LocalParseDialog(this, R.style.streamDialog);
        return localParseDialog;
    }

    public PopMessageView getMessageView() {
        return popMessageView;
    }

    public StreamDialog getStreamDialog() {
        return streamDialog;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityTracker.register(this);
        // 291 is the scan request started from onClick. 3 returns a picked file for the
        // local-parse dialog.
        if (requestCode == 291) {
            if (resultCode == RESULT_OK && data != null) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                Logger.debug("TVURecorderActivity", "Scan Result len:"
                        + (scanResult == null ? 0 : scanResult.length()) + ",ResultFormat:" + scanFormat);
                PopMessageView view;
                int messageRes;
                // Empty results, or results longer than 1024 characters, are treated as scan
                // errors.
                if (!TextUtils.isEmpty(scanResult) && scanResult.length() <= 1024) {
                    // "####"-prefixed codes carry a pair code or a config request
                    if (scanResult.startsWith("####")) {
                        // The result is split into non-empty parts, and the phone and description
                        // extras are saved before the part count is checked.
                        String[] parts = TvuUtils.splitNonEmpty(scanResult, "####");
                        Logger.debug("TVURecorderActivity", "onActivityResult: parts=" + parts.length);
                        String phoneNumber = data.getStringExtra("EXTRA_PHONE_NUMBER");
                        String introduceInfo = data.getStringExtra("EXTRA_INTRODUCE_INFO");
                        SharedPreferences.Editor editor = configPrefs.edit();
                        editor.putString("TVUCC_PHONE", phoneNumber);
                        editor.putString("TVUCC_DESCRIPTION", introduceInfo);
                        editor.apply();
                        // One part is a pair code, and two parts go to the config request. Any
                        // other count only saves the extras.
                        if (parts.length == 1) {
                            String pairCode = parts[0];
                            String deviceId = SettingPanelView.ccBaseUrl(configPrefs);
                            String deviceName = SettingPanelView.buildDeviceInfoJson(this);
                            TVUCCTokenInfo.doPairCodeTask(activityContext, deviceId, deviceName, pairCode,
                                    phoneNumber, introduceInfo);
                            return;
                        }
                        if (parts.length == 2) {
                            TVUCCTokenInfo.doRequestConfigInfoTask(activityContext, configPrefs, parts[0], parts[1]);
                        }
                        return;
                    }
                    // The engine fills a 2048-byte buffer with token info. Result 2 asks the user
                    // to accept the token, other nonzero results end silently, and 0 falls through
                    // to an error message.
                    byte[] tokenInfo = new byte[2048];
                    int result = TVUEngine.getInstance().GetTokenInfo(scanResult, tokenInfo);
                    if (result == 2) {
                        showTokenDialog(scanResult, new String(tokenInfo).trim());
                        return;
                    }
                    if (result != 0) {
                        return;
                    }
                    if (data.getBooleanExtra("wrong_format", false)) {
                        view = popMessageView;
                        messageRes = R.string.str_scan_format_error;
                    } else {
                        view = popMessageView;
                        messageRes = R.string.str_get_token_error;
                    }
                } else {
                    view = popMessageView;
                    messageRes = R.string.str_scan_error;
                }
                view.showMessageResource(messageRes);
            } else if (resultCode == RESULT_CANCELED) {
                super.onActivityResult(requestCode, resultCode, data);
                Logger.debug("TVURecorderActivity", "Cancel Result!");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            getLocalParseDialog();
            localParseDialog.handlePickedIntent(data);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdjustProgressMessage(SliderMenuMessage msg) {
        if (msg.getType() == null)
            return;
        switch (msg.getType()) {
            case MESSAGE_TYPE_ADJUST_ZOOM:
                adjustPanel.adjustZoom(msg);
                break;
            case MESSAGE_TYPE_ADJUST_EXPOSURE:
                adjustPanel.adjustExposure(msg);
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        displayController.updateScreenSize();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomPanelMsg(BottomPanelMsg msg) {
        switch (msg) {
            case HIDE_TOP_DJI_INFO:
                hideOverlay();
                break;
            case SHOW_TOP_DJI_INFO:
                showOverlay();
                break;
        }
    }
	private TextView timerText;
	private FoxShowPresenter coreController;
	private int layoutMode;
	private int switchCounter = 0;
	private View cameraMenu;
	private Button leftKey, leftButton2;
	private View mainRecordView;
	private View nicknameLayout;


	@Override
	public void onClick(View v) {
		AnalyticsTracker.getInstance().logClick(Integer.valueOf(v.getId()));
		int id = v.getId();
		switch (id) {
			case R.id.img_scan:
				long currentClickTime = System.currentTimeMillis();
				// lastScanTime moves on every click, ignored or not, so taps 1.5 s apart are all
				// ignored after the first: each one restarts the two-second window.
				long interval = currentClickTime - lastScanTime;
				lastScanTime = currentClickTime;
				// ignore repeated clicks within two seconds
				if (interval < 2000L) {
					return;
				}
				// networkLinkManager is only created on API 21 and above (see onCreate). Below
				// that it stays null, so this guard is required.
				if (Build.VERSION.SDK_INT >= 21) {
					networkLinkManager.stopMultiLink(true);
				}
				// The scan screen gets its size, the request URL and device info. Its answer
				// arrives in onActivityResult with code 291.
				Intent i = new Intent("com.android.TALK_SHOW_SCAN");
				i.putExtra("SCAN_WIDTH", 800);
				i.putExtra("SCAN_HEIGHT", 800);
				i.putExtra("REQUEST_URL", SettingPanelView.ccBaseUrl(configPrefs));
				i.putExtra("REQUEST_PARAMS", SettingPanelView.buildDeviceInfoJson(this));
				i.putExtra("ENABLE_GROUP_TOKEN", SettingPanelView.groupTokenEnabled);
				startActivityForResult(i, 291);
				break;

			case R.id.input_nickname_close:
				String e = editText.getText().toString();
				// Only a changed text is saved. A blank entry is stored as empty, and peerIdText
				// then falls back to the peer ID.
				if (!e.equals(nickName)) {
					if ("".equals(e.trim())) {
						nickName = "";
					} else {
						nickName = e;
					}
					settingsPrefs.edit().putString(keyNickName, nickName).apply();
					peerIdText.setText("".equals(nickName.trim()) ?
                            TVUEngine.getInstance().native_get_peerID().substring(2)
                            : nickName);
				}
				rootLayout.removeView(nicknameLayout);
				// Hides the system UI again after the input form.
				displayController.hideSystemUi();
				break;

			case R.id.img_switch_orientation:
				// Set before requesting the new orientation so that onConfigurationChanged
				// performs the reload.
				needReloadView = true;
				int screenOrientation = getResources().getConfiguration().orientation;
				Logger.debug("TVURecorderActivity", "onClick: current screen orientation is : " + screenOrientation);
				// Only portrait and landscape are flipped. Any other orientation value leaves the
				// request unchanged, although needReloadView is still set.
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
				// While beauty is running, the first tap only shows the hidden seekbar, and a tap
				// while it is shown turns beauty off. When it is not running, a tap turns it on,
				// shows the seekbar and binds it to the frame handler with code 27.
				if (BeautyProcessor.getInstance().isRunning()) {
					if (!beautySeekbar.isShown()) {
						beautySeekbar.show();
						break;
					}
					beautyButton.setImageResource(R.drawable.icon_beauty_off);
					popMessageView.showMessageRes(R.string.str_close_beauty);
					beautySeekbar.hide();
					beautySeekbar.release();
				} else {
					beautyButton.setImageResource(R.drawable.icon_beauty_on);
					leftButton.setEnabled(false);
					popMessageView.showMessageRes(R.string.str_open_beauty);
					beautySeekbar.show();
					beautySeekbar.bindHandler(localHandler, 27);
				}
				break;
			case R.id.exposurePanel:
				bottomPanel.resetHideTimer();
				// Toggles the DJI control panel and the matching icon, and restarts the bottom
				// panel's hide timer.
				if (controlPanel.getVisibility() == View.VISIBLE) {
					hideOsmoPanels();
					dockImageView.setImageResource(R.drawable
							.ic_bottom_control_exposure_bg_normal);
				} else {
					showControlPanel();
					dockImageView.setImageResource(R.drawable
							.ic_bottom_control_exposure_bg);
				}
				break;
			case R.id.tv_select_r:
			case R.id.buttonSelectR:
				// Opens the receiver list only when it is not already showing, and hides the DJI
				// bar beneath it.
				if (!popupMenu.isShowing()) {
					showSelectRPanel();
					hideOverlay();
				}
				break;

			case R.id.buttonRecord:
				toggleRecording();
				break;

			case R.id.img_saveEnergy:
				// While TvuUtils.isLandscape is set, the button toggles screen brightness
				// directly; otherwise it shows or hides the save-power popup.
				if (TvuUtils.isLandscape) {
					TvuUtils.normalBrightness = !TvuUtils.normalBrightness;
					if (TvuUtils.normalBrightness) {
						TvuUtils.restoreScreenBrightness(activityContext);
					} else {
						TvuUtils.dimScreenBrightness(activityContext);
					}
				} else {
					if (savePowerPopView.getSavePowerPopup() == null) {
						savePowerPopView.showSavePowerView(v,
								beautyButton.getVisibility() == View.VISIBLE);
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
				// Created on first use and reused for later calls.
				if (coreController == null) {
					coreController = new FoxShowPresenter(voiceCallManager);
					coreController.attachView(this);
				}
				coreController.startCall(nickName, "");
				callText.setText(getString(R.string.str_fox_show_waiting));
				callText.setTextColor(getResources().getColor(R.color.white_40_percent));
				// The call button stays unclickable until resetView restores it.
				callButton.setClickable(false);
				callButton.setBackground(getResources().getDrawable(R.drawable.fox_show_btn_dark_green));
				appCompatImage.setImageDrawable(getResources()
						.getDrawable(R.drawable
								.ic_phone_call_gray_24dp));
				break;
			case R.id.fox_show_hang_up:
				voiceCallManager.stopSendAudio();
				voiceCallManager.hangUpAll();
				// Hanging up also stops a running live stream.
				if (TvuUtils.liveState == 1) {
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
				rvfAudioEnabled = !rvfAudioEnabled;
				int imgId = rvfAudioEnabled ? R.drawable.ic_vfb_sound_on : R.drawable.ic_vfb_sound_off;
				soundIcon.setImageResource(imgId);
				break;
			case R.id.ic_how_to_use:
				Intent intent = new Intent(this, AppIntroActivity.class);
				startActivity(intent);
				break;
			case R.id.text_vfb:
				// Returns without opening anything when the feature notice reports VFB
				// unavailable.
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

		// Only portrait and landscape lead to a reload, and reloadRecordView performs it only when
		// needReloadView is set.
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
		// Resets the flashlight preference to off before any view reads it.
		enableUploadInfo();

		Logger.debug("TVURecorderActivity", "onCreate");
		Thread.currentThread().setName("UI-thread");
		registerModelApps();

		activityState = 3;
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen; the screen turns on and the keyguard is dismissed when this activity shows.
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

		// The frame thread starts first. localHandler is assigned on that thread once it runs.
		startLocalThread();
		// MessageHandler uses the no-argument Handler constructor, which binds it to this thread's
		// looper, the main one.
		uiHandler = new MessageHandler();
		chatEngine = new ChatEngine(this, uiHandler);
		displayController = new TvuUtils(this, this);
		mainLayout = LayoutInflater.from(this).inflate(R.layout.record_activity_main, null);
		mainLayout.setVisibility(View.VISIBLE);
		rootLayout = (FrameLayout) findViewById(R.id.preview_field);
		rootLayout.addView(mainLayout);
		// Inflated once and reused by initNicknameView.
		nicknameLayout = LayoutInflater.from(this).inflate(R.layout.input_nickname, null);

		avConfigPrefs = getSharedPreferences("av_config_pre", 0);
		avConfigPrefs.registerOnSharedPreferenceChangeListener(
				prefChangeListener);
		loginPrefs = getSharedPreferences("personal_data", MODE_PRIVATE);

		configPrefs = getSharedPreferences("CONFIGURATION", MODE_PRIVATE);
		settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		nickName = settingsPrefs.getString(keyNickName, "");
		// A blank nickname opens the entry form at start.
		if ("".equals(nickName.trim())) {
			initNicknameView();
		}
		mainRecordView = LayoutInflater.from(this).inflate(R.layout.main_record_activity, null);
		rootLayout.addView(mainRecordView);
		// Both processors must exist before initViews, which attaches them to the overlay, and
		// before PlaybackState is built.
		objectTracker = new TrackerFactory().createOpencvProcessor(this);
		barcodeProcessor = new TrackerFactory().createDefaultProcessor(this);
		temperatureMonitor = new TemperatureMonitor(this);
		temperatureMonitor.startSensor();
		registerStatusReceiver();
		initViews(); // init UI
		landscapeValue = this
				.getString(R.string.str_orientation_landscape_value);

		// TvuUtils.isLandscape is true when the stored orientation differs from the landscape
		// value. A missing preference counts as the landscape value, which gives false.
		TvuUtils.isLandscape = !landscapeValue
				.equals(settingsPrefs.getString(
						getString(R.string.str_key_orientation_pref),
						getString(R.string.str_orientation_landscape_value)));

		displayController.installCrashHandler();

		displayController.hideSystemUi();
		displayController.updateScreenSize();

		webView = new WebView(getApplicationContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// networkLinkManager exists only from API 21, and every use of it checks the same version.
		if (Build.VERSION.SDK_INT >= 21) {
			networkLinkManager = new NetworkLinkManager(this, this);
		}
		wifiP2pService = new P2pService(this);
		wifiP2pService.registerLocalService();
		wifiP2pService.findService();
		if (!RecorderActivity.recordList.isEmpty()) {
			RecorderActivity.recordList.clear();
		}
		// StatusCheckTask runs now and then every second. ChatSessionTask runs first after five
		// minutes and then every five minutes, until it reschedules itself.
		timer = new Timer("Timer-check_r_list_timer");
		timer.schedule(new StatusCheckTask(), 0L, 1000L);
		sessionTimer = new Timer("Timer-getSessionTimer");
		sessionTimer.schedule(new ChatSessionTask(), 300000L, 300000L);

		logBuilder = new StringBuilder();
		formatter = new Formatter(logBuilder, Locale.getDefault());

		configPrefs.edit().putBoolean("REQUEST_IFRAME", true).apply();
		appBackgroundMonitor = new AppBackgroundMonitor(this);

		iframeRequested = configPrefs.getBoolean("REQUEST_IFRAME", true);
		// The AES preference mirrors whether the key file holds a key.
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
		// The camera surface starts beneath other views; the expand listener raises it.
		glSurfaceView.setZOrderOnTop(false);
		glSurfaceView.setZOrderMediaOverlay(false);
		FrameRenderManager.getInstance().attachView(glSurfaceView);
		glSurfaceView.setVisibility(View.VISIBLE);
		VideoDecoder.getInstance().init(glSurfaceView);

		noCameraBackground = this.findViewById(R.id.no_camera_background);
		FrameLayout.LayoutParams glSurfaceViewLayoutParam =
				(FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
		// noCameraBackground receives the very same LayoutParams object as the camera surface, so
		// in-place edits to the surface's params also apply to it.
		noCameraBackground.setLayoutParams(glSurfaceViewLayoutParam);
		displayController.startPhoneStateListener();
		shakeDetector = new ShakeDetector(this);
		// A shake resets zoom, exposure and crop, then tells the remote side.
		shakeDetector.setListener(new ShakeDetector.ShakeListener() {
			@Override
			public void onShake() {
				resetZoomAndCenter();
				TVUCCRemoteInfo.sendResetToMsgPipe();
			}
		});

		SettingPanelView.uvcEnabled = settingsPrefs.getBoolean(
				getString(R.string.str_key_enable_uvc_pref), false);
		if (SettingPanelView.uvcEnabled) {
			UvcCameraManager.getInstance().init(this, displayController.screenWidth, displayController.screenHeight);
		}
		StreamManager.getInstance().init(this);
		// objectTracker must already exist because it is passed in here. playbackState in turn
		// must exist before it is set as the parse callback below.
		playbackState = new PlaybackState(this,
				displayController.screenWidth,
				displayController.screenHeight, objectTracker);
		MediaMindController.getInstance().attachActivity(this);
		localParseHelper = LocalParseManager.getInstance();
		localParseHelper.setContext(this);
		// Parsed local frames go through PlaybackState, the same consumer used for camera, DJI and
		// UVC frames.
		localParseHelper.setFrameCallback(playbackState);
		TVUEngine.getInstance().setNativeParseReceiveListener(localParseHelper);

		AnalyticsTracker.getInstance().init(this);
		AnalyticsTracker.getInstance().logClick(Boolean.valueOf(TvuUtils.useNewRecorder));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 16 is a non-cancelable progress dialog that the MediaMind handlers show and
			// dismiss.
			case 16:
				ProgressDialog mDialog = new ProgressDialog(this);
				mDialog.setCancelable(false);
				return mDialog;
		}
		return null;
	}

    private TextView countdownText;

    private TemperatureMonitor devicePowerInfo;

    private boolean startBackgroundMode;
    private ImageView osmoIcon;

    private ImageView recordImageView;
    private ImageView pipView;

    private Timer countdownTimer = null;

    private int displayMode = 1;

    private boolean skipNextTap = false;
    private boolean restartPending = false;

    boolean longPressing = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDebugBindEvent(MediaMindMessage msg) {
         String debugInfo = null;
         switch (msg.getMsgType()){
             case MEDIA_MIND_MSG_TYPE_DEBUG_INFO_BIND_STORY:
                 debugInfo = "onBind Story, uuid = " + msg.getUuid();
                 break;
             case MEDIA_MIND_MSG_TYPE_DEBUG_INFO_UNBIND_STORY:
                 debugInfo = "unBind story";
                 break;
         }

         if (debugInfo != null){
             appendLog(debugInfo);
         }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            networkLinkManager.stopMultiLink(true);
        }
        VideoDecoder.getInstance().release();
        StreamManager.getInstance().releaseHttpClient();
        voiceCallManager.hangUpAll();
        voiceCallManager.stopSendAudio();
        if(this.coreController!=null){
            this.coreController.resetView();
            this.coreController.clearView();
        }
        Logger.debug("TVURecorderActivity", "onDestroy");
        if (temperatureMonitor != null) {
            temperatureMonitor.release();
            temperatureMonitor =null;
        }

        voiceCallManager.unregisterLogin();
        voiceCallManager.releaseDialing();
        autoPanMode = null;

        // The voice listener service starts after exit unless the app is restarting itself.
        if (!exitingToBackground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), TVUVoiceListenerService.class));
            } else {
                startService(new Intent(getApplicationContext(), TVUVoiceListenerService.class));
            }
        }

        activityState = 6;
        TvuUtils.isExiting = true;
        barcodeProcessor.release();
        objectTracker.release();
        stopRecord(false, 0);
        unregisterReceiver(statusReceiver);
        cancelRecordingTimer();
        cancelFocusFlashTimer();
        cancelMyTimer();
        cancelCheckRListTimer();
        cancelSessionTimer();
        if (beautySeekbar !=null){
            beautySeekbar.stopHideTimer();
        }
        stopLocalThread();
        try {
            if (localThread != null) {
                localThread.join();
                localThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (TvuUtils.debugMode) {
            String logStrString = logText.getText().toString();
            if (!TextUtils.isEmpty(logStrString)) {
                displayController.writeCrashLog(logStrString, "debug_info_anywhere.txt");
            }
        }

        displayController.releaseMediaPlayer();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        wifiP2pService.stopService();
        TVUEngine.getInstance().native_audio_stop();
        TVUEngine.getInstance().native_finalize();
        Logger.debug("TVURecorderActivity", "TvuApplication exit");
        ActivityTracker.unregister(this);
        displayController.stopPhoneStateListener();
        UvcCameraManager.getInstance().unregisterUsbListener();
        appBackgroundMonitor.stopMonitoring();
        rvfVideoHelper =null;
        System.exit(0);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        if(!TvuUtils.isLandscape&&!SettingPanelView.panelShowing&&!TvuUtils.doubleTapLocked){
            displayController.fitWidth = glSurfaceView.getWidth() < displayController.screenWidth;
            postArgsMessage(videoWidth, videoHeight);
            AnalyticsTracker.getInstance().logClick("DoubleClickAdjustFullScreen");
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (focusRect != null && focusRect.getVisibility() == View.VISIBLE) {
            return false;
        }
        // Landscape mode, don't handle fling operation
        if (TvuUtils.isLandscape||e1==null||e2==null||(beautySeekbar!=null&&beautySeekbar.isSeekbarVisible())) {
            return false;
        }
        skipNextTap = true;
        if (e2.getY() - e1.getY() > 100) {
            hideOverlay();
            dismissPopups();
            if (audioRecorder != null) {
                audioRecorder.dismissChannelPopup();
            }
            AnalyticsTracker.getInstance().logClick("SwipeDownHideDock");
        } else {
            if (dockImageView.getVisibility() == View.VISIBLE) {
                showOverlay();
            }
            showDock();
            AnalyticsTracker.getInstance().logClick("SwipeUpShowDock");
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStoryList( MediaMindStoryListBean bean){
        MediaMindController.getInstance().showStoryList(bean);
    }

    @Override
    public boolean  onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (event.getRepeatCount() == 0){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocalParseMsg(LocalParseEventMsg msg) {
        switch (msg) {
            case LOCAl_PARSE_START:
                updateNoSignalBackground(false);
                Logger.error("TVURecorderActivity","onLocalParseMsg: LOCAl_PARSE_START");
                getLocalParseDialog().selectItem(getLocalParseDialog().getCurrentItem());
                TvuUtils.useCameraSource = false;
                playbackState.reset();
                LocalParseManager.getInstance().switchDecoderIndex();
                if (!LocalParseUtil.getInstance().isFull()) {
                    sendFlags(new Integer[0]);
                } else {
                    LocalParseUtil.getInstance().stopCurrentParse();
                }
                getLocalParseDialog().updatePipState(true);
                hideOverlay();
                dockImageView.setVisibility(View.GONE);
                hideOsmoPanels();
                bottomPanel.setExternalCameraEnabled(true);
                orientationIcon.setEnabled(false);
                getLocalParseDialog().setClickable(true);
                stopVisionTracking();
                break;
            case EXTERNAl_THUMBNAIL_CREATED:

                if(localParseDialog != null) {
                    localParseDialog.refreshList();
                }
                break;

            case LOCAL_PARSE_START_PIP:
                Animation animation = cameraMenuList.getPipAnimation(getLocalParseDialog().getPipView(), getLocalParseDialog().getPipText());
                if (animation == null) {
                    return;
                }
                getLocalParseDialog().getPipView().startAnimation(animation);
                if (PlaybackState.pipActive) {
                    playbackState.setPipEnabled(false);
                    popMessageView.showMessage(getString(R.string.str_pip_mode_off));
                    sendFlags(new Integer[]{Integer.valueOf(4)});
                } else if (videoWidth  > 640 && videoHeight > 480) {
                    playbackState.setPipEnabled(true);
                    if (getMenuMode() == 0) {
                        cameraMenuList.hideMenu();
                    }
                    popMessageView.showMessage(getString(R.string.str_pip_mode_on));
                    sendFlags(new Integer[]{Integer.valueOf(1)});
                } else {
                    popMessageView.showMessage(getString(R.string.str_pip_mode_refuse));
                    return;
                }
                break;
            case LOCAl_PARSE_CHANGE_TO_EXTERNAL_CAMERA:
                switchSource2();
                break;

            case LOCAL_PARSE_STOP:
                if (LocalParseUtil.getInstance().hasThreads()) {
                    Logger.error("TVURecorderActivity","onLocalParseMsg: is changing file");
                    return;
                }
                Logger.error("TVURecorderActivity","onLocalParseMsg: LOCAl_PARSE_STOP");
                if (PlaybackState.pipMode) {
                    playbackState.setPipEnabled(false);
                }
                TVUEngine.getInstance().native_send_formatInput(videoWidth, videoHeight, frameRate == 24 ? 25 : frameRate);
                if (GlobalFlags.NestedFlags.externalSourceRequested) {
                    switchSource2();
                } else {
                    getLocalParseDialog().checkExternalSource();
                    updateNoSignalBackground(false);
                    if (PlaybackState.pipActive) {
                        playbackState.setPipEnabled(false);
                    }
                    getLocalParseDialog().updatePipState(false);
                    if (activityState >= 5 || activityState == 1) {
                        Logger.error("TVURecorderActivity","LOCAL_PARSE_STOP: no need to invoke configure_change()");
                    } else {
                        sendFlags(new Integer[0]);
                    }
                    if (TvuUtils.liveState == 0 && TvuUtils.recordState == 0 && !DjiStatusManager.getInstance().isProductReady() && !UvcCameraManager.getInstance().isConnected()) {
                        orientationIcon.setEnabled(true);
                    }
                    if (DjiStatusManager.getInstance().isProductReady() && "OSMO MOBILE 2".equals(DjiStatusManager.getInstance().getProductModelName())){
                        osmoIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case LOCAL_PARSE_EVENT_ERROR_MSG:
                bottomPanel.setExternalCameraEnabled(true);
                playbackState.reset();
                if(localParseDialog != null) {
                    localParseDialog.setClickable(true);
                    localParseDialog.checkExternalSource();
                }
                popMessageView.showMessage(msg.getMsg());
                break;
            case LOCAl_PARSE_DISABLE_SOURCE_BUTTON:
                bottomPanel.setExternalCameraEnabled(false);
                getLocalParseDialog().updatePipState(false);
                getLocalParseDialog().setClickable(false);
                break;
            case LOCAL_PARSE_EVENT_SWITCH_CAMERA:
                cameraMenuList.onSwitchCameraClicked((View) getLocalParseDialog().getSwitchCameraIcon(), getLocalParseDialog().getSwitchCameraTitle());
                break;
            case LOCAL_PARSE_EVENT_HIDE_PIP_BUTTON:
                getLocalParseDialog().updatePipState(false);
                break;
            case EXTERNAL_NO_UVC_DATA:
                if (!(activityState >= 5 || activityState == 1)) {
                    TvuUtils.deleteFile(TvuUtils.cameraImageDirPath);
                    popMessageView.showMessageRes(R.string.str_uvc_no_signal);
                    if (localParseDialog != null) {
                        localParseDialog.clearSelection();
                    }
                    TvuUtils.noSignal = true;
                    updateNoSignalBackground(true);
                    playbackState.reset();
                }
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Logger.debug("TVURecorderActivity", "onLongPress: (x * y) = " + e.getX() + " * " + e.getY());
        longPressing = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaMindStatusChange(MediaMindEventBusMsgType type) {
        PopMessageView view;
        int messageRes;
        switch (type) {
            case MEDIA_MIND_MSG_TYPE_NET_ERROR:
                view = popMessageView;
                messageRes = R.string.net_error_tip;
                break;
            case MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_SUCCESS:
                view = popMessageView;
                messageRes = R.string.media_mind_story_bind_tip;
                break;
            case MEDIA_MIND_MSG_TYPE_UPLOAD_AUDIO_FILE_SUCCESS:
                view = popMessageView;
                messageRes = R.string.media_mind_post_audio_success;
                break;
            case MEDIA_MIND_MSG_TYPE_UPLOAD_AUDIO_FILE_FAIL:
                view = popMessageView;
                messageRes = R.string.media_mind_post_audio_fail;
                break;
            case MEDIA_MIND_MSG_TYPE_CHECK_R_LIVE_STATUS_READY:
                Logger.error("TVURecorderActivity", "handleMessage: show loading view");
                showDialog(16);
                return;
            case MEDIA_MIND_MSG_TYPE_CHECK_R_LIVE_STATUS_FIND_USEFUL_R:
                Logger.error("TVURecorderActivity", "handleMessage: hide loading view");
                MediaMindController.getInstance().dismissStoryListDialog();
                MediaMindController.getInstance().saveStoryPair();
                dismissDialog(16);
                return;
            case MEDIA_MIND_MSG_TYPE_NOT_USEFUL_RECEIVER:
                popMessageView.showMessageRes(R.string.media_mind_not_useful_receiver);
                dismissDialog(16);
                return;
            case MEDIA_MIND_MSG_TYPE_NOT_FIND_SPECIFIC_CODEC_TIP:
                popMessageView.showMessageRes(R.string.media_mind_not_find_specific_codec);
                MediaMindController.getInstance().dismissVoiceRecordingDialog();
                return;
            case MEDIA_MIND_MSG_TYPE_GET_NULL_STORY_LIST:
                view = popMessageView;
                messageRes = R.string.media_mind_response_data_is_null;
                break;
            case MEDIA_MIND_MSG_TYPE_REQUEST_I_FRAME:
                requestIFrame();
                return;
            default:
                return;
        }
        view.showMessageRes(messageRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        if (beautyPopup.isShowing()) {
            beautyPopup.dismiss();
        }
        Logger.debug("TVURecorderActivity", "onPause");
        activityState = 1;
        if (TvuUtils.recordState == 1) {
            toggleRecording();
        }
        dismissPopups();
        if (imagePopup != null) {
            imagePopup.dismiss();
        }

        if (localParseDialog != null){
            localParseDialog.updatePipState(false);
        }
        if (LocalParseUtil.getInstance().hasThreads()) {
            LocalParseUtil.getInstance().reset();
        }
        CameraFacade.getInstance().closeCamera();
        StreamManager.getInstance().stopPush();

        shakeDetector.stop();

        if (audioRecorder != null) {
            audioRecorder.dismissChannelPopup();
        }
        if (savePowerPopView != null ){
            savePowerPopView.hideSavePowerView();
        }

        if (Build.VERSION.SDK_INT < 23) {
            android.app.ActivityManager am = (ActivityManager) getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<android.app.ActivityManager.RunningTaskInfo> rtis = am.getRunningTasks(1);
            ComponentName cn = new ComponentName(this, RecorderActivity.class);
            startBackgroundMode = !cn.equals(rtis.get(0).topActivity);
            Logger.debug("TVURecorderActivity", "onPause: startBackgroundMode = " + startBackgroundMode);
        }
    }

    // RVF message callbacks
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRVFMessage(RvfMessageType msgType) {

        switch (msgType) {
            case RVF_MSG_START_FAIL:
            case RVF_MSG_STOP_FAIL:
                loadingView.dismissIfShowing();
                popMessageView.showMessageRes(R.string.tvu_rvf_request_fail_tip);
                break;

            case RVF_MSG_START_SUCCESS:
                loadingView.dismissIfShowing();
                setupRvfViews();
                updateStartStopText();
                break;

            case RVF_MSG_STOP_SUCCESS:
                loadingView.dismissIfShowing();
                releaseRvfPreview();
                updateStartStopText();
                setControlsEnabled(true);
                break;

            case RVF_MSG_STOP_ACTION:
                loadingView.dismissIfShowing();
                releaseRvfPreview();
                updateStartStopText();
                setControlsEnabled(true);
                break;

            case RVF_MSG_NOT_RECEIVE_DATA:
                loadingView.dismissIfShowing();
                popMessageView.showMessageRes(R.string.tvu_rvf_request_fail_tip);
                setControlsEnabled(true);
                break;

            case RVF_MSG_DECODE_FIRST_FRAME:
                clearCropRect();
                setControlsEnabled(false);
                break;
        }
    }
	private String storagePosition;
	private boolean secondaryFlag = false;
	private int gestureCounter = 0;
	private boolean skipMultiLinkToggle = false;

	// Posts message 7 with an increasing counter in arg1 on each run
	public class CountTimerTask extends TimerTask {
		private int count = 0;

		@Override
		public void run() {
			Message message = Message.obtain();
			message.what = 7;
			message.arg1 = count++;
			uiHandler.sendMessage(message);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRVFMessage(RvfMessage msg) {
		switch (msg.getType()) {
			case RVF_MSG_START_FAIL: {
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
		TvuUtils.useH265 = configPrefs.getBoolean("USE_H265", false);
		TvuUtils.recordWithH265 = configPrefs.getBoolean("RECORD_WITH_H265", false);
		TvuUtils.enableQcomMtkH265 = configPrefs.getBoolean("ENABLE_QCOM_MTK_H265", false);
		TvuUtils.checkFps = configPrefs.getBoolean("CHECK_FPS", true);
		TvuUtils.scaleWindow = configPrefs.getBoolean("SCALE_WINDOW", true);
		SettingPanelView.camera2Enabled = configPrefs.getBoolean("TVU_ENABLE_CAMERA2", true);
		TVUEngine.getInstance().native_control_h265_record(TvuUtils.recordWithH265);
		String orientationSetting = settingsPrefs.getString(getString(R.string.str_key_orientation_pref), getString(R.string.str_orientation_landscape_value));
		if (!orientationSetting.equals(landscapeValue)) {
			needReloadView = true;
			landscapeValue = orientationSetting;
			if (getString(R.string.str_orientation_landscape_value).equals(orientationSetting)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					popMessageView.showMessageRes(R.string.str_switch_orientation_error);
					landscapeValue = getString(R.string.str_orientation_landscape_value);
					settingsPrefs.edit().putString(getString(R.string.str_key_orientation_pref), landscapeValue).apply();
					return;
				}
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

        
        if (TvuUtils.recordState == 0) {
			recordButton.setVisibility(View.INVISIBLE);
			recordButton.setEnabled(false);
			recordButton.setBackgroundResource(R.drawable.button_record_bg_style);
			recordButton.setVisibility(View.VISIBLE);
			recordButton.setEnabled(true);
			recordingStatusText.setVisibility(View.INVISIBLE);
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
				gestureCounter = 0;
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
		if (TvuUtils.objectTrackingOn) {
			objectTracker.onTouch(event);
			AnalyticsTracker.getInstance().logClick("TapObjectTrackFocus");
			return true;
		}

		CameraFacade.getInstance().reset();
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

			if (DjiStatusManager.getInstance().isProductReady() && !TvuUtils.useCameraSource) {
				PointF djiFocusPoint = new PointF();
				djiFocusPoint.x = x / displayController.surfaceWidth;
				djiFocusPoint.y = y / displayController.surfaceHeight;
				DjiStatusManager.getInstance().focusCameraAt(djiFocusPoint);
				showFocusRect(targetFocusRect);
				AnalyticsTracker.getInstance().logClick("TapSetDJICameraFocus");
			}

			if (TvuUtils.useCameraSource) {
				focusAt(targetFocusRect);
				CameraFacade.getInstance().setExposureCompensation(0.0f);
				if (sharedLevel > 0) {
					popMessageView.showMessageRes(R.string.str_slide_tip);
					sharedLevel--;
				}
				AnalyticsTracker.getInstance().logClick("TapSetCameraFocus");
			}
		}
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
		rvfVideoHelper.setPaused(false);
		exitingToBackground = false;
		TvuUtils.cancelNotification(this, 18);
        
        EventBusHolder.getInstance().registerEventBus(this);

			Intent intent = getIntent();
			if (intent != null
					&& !TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_PATH"))
					&& !TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_INFO"))) {
				if (TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_URL"))) {
					TVUCCTokenInfo.doPairCodeTask(activityContext, SettingPanelView.ccBaseUrl(configPrefs),
							SettingPanelView.buildDeviceInfoJson(this), intent.getStringExtra("INTENT_EXTRA_INFO"),
							configPrefs.getString("TVUCC_PHONE", null), configPrefs.getString("TVUCC_DESCRIPTION", null));
				} else {
					TVUCCTokenInfo.doRequestConfigInfoTask(activityContext, configPrefs, intent.getStringExtra("INTENT_EXTRA_INFO"),
							intent.getStringExtra("INTENT_EXTRA_URL"));
				}
				intent.putExtra("INTENT_EXTRA_PATH", "").putExtra("INTENT_EXTRA_INFO", "").putExtra("INTENT_EXTRA_URL", "");
			}
			if (intent != null) {
				String storyId = intent.getStringExtra("media_mind_offline_story");
				MediaMindController.getInstance().onStoryTagScanned(storyId);
				Logger.error("TVURecorderActivity", "onStart: offlineStoryId=" + storyId);
			}
		activityState = 2;
		autoLoginIfNeeded();
		appBackgroundMonitor.stopMonitoring();
		if (!skipMultiLinkToggle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			networkLinkManager.startMultiLink();
			networkLinkManager.scheduleCheck();
		}
		skipMultiLinkToggle = false;
		FrameRenderManager.getInstance().onResume();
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
		rvfVideoHelper.setPaused(true);
		activityState = 5;

		TVUEngine.getInstance().native_set_camera_status(0);
		EventBusHolder.getInstance().unregisterEventBus(this);
		stopObjectTracking();
		
		if (autoPanMode != null) {
			autoPanMode.stop();
			autoPanMode = null;
		}
		if (PlaybackState.active) {
			playbackState.stop();
		}
		FrameRenderManager.getInstance().onPause();
		appBackgroundMonitor.startMonitoring();
		if (!skipMultiLinkToggle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			networkLinkManager.stopMultiLink(false);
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
			startBackgroundMode = new ComponentName(this, RecorderActivity.class).equals(runningAppProcesses.get(0).getTaskInfo().topActivity);
			Logger.debug("TVURecorderActivity", "onStop: startBackgroundMode = " + startBackgroundMode);
		}
	}
    public static boolean hasFreeStorage;
    public static boolean isFirstBitmap = false;
    private TextView recordText;
    private boolean waitingToExit;
    private float firstPointerX;
    private float firstPointerY;
    private float secondPointerX;
    private float secondPointerY;
    private DrawScaleLine drawScaleLine;
    private int pendingLiveCheck = 0;
    private boolean panningEnabled = false;
    private boolean initialized = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (TvuUtils.objectTrackingOn) {
            this.objectTracker.onTouch(event);
            AnalyticsTracker.getInstance().logClick("TouchObjectTrackFocus");
            return true;
        }
        try {
            if (TvuUtils.useCameraSource) {
                CameraScale.scaleDetector.onTouchEvent(event);
            }
        } catch (Exception e5) {
            Logger.debug("TVURecorderActivity", "Got mScaleGestureDetector exception");
        }
        this.gestureDetector.onTouchEvent(event);
        int switchKey = event.getAction() & 0xff;
        int pointCount = event.getPointerCount();
        switch (switchKey) {
            case MotionEvent.ACTION_DOWN://0
                //手指接触屏幕（第一个手指）
                firstPointerX = event.getX();
                firstPointerY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE://2
                //手指在屏幕上滑动
                if (SettingPanelView.cropModeEnabled && !autoPanEnabled && longPressing) {
                    onTouchCrop(event.getX(), event.getY());
                    break;
                }

                if (PlaybackState.active && longPressing) {
                    playbackState.moveTo(event.getX(), event.getY());
                }

                // two fingers scale the preview
                if (TvuUtils.useCameraSource && (event.getPointerCount() >= 2)) {
                    try {
                        if (cameraScale.scaleState == 0) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.error("ONSCALE", "Got exception");
                        break;
                    }
                    firstPointerX = event.getX(0);
                    firstPointerY = event.getY(0);
                    secondPointerX = event.getX(1);
                    secondPointerY = event.getY(1);
                    DrawLine oldLine = drawLine;
                    if (oldLine != null) {
                        rootLayout.removeView(oldLine);
                        drawLine = null;
                    }
                    DrawScaleLine oldScaleLine = drawScaleLine;
                    if (oldScaleLine != null) {
                        rootLayout.removeView(oldScaleLine);
                        drawScaleLine = null;
                    }
                    drawLine = new DrawLine(this, firstPointerX, firstPointerY, secondPointerX, secondPointerY, screenWidth, screenHeight);
                    rootLayout.addView(drawLine);
                    drawScaleLine = new DrawScaleLine(this, firstPointerX, firstPointerY, secondPointerX, secondPointerY, screenWidth, screenHeight);
                    try {
                        Logger.debug("ONSCALE", "scale cause to draw,length:" + CameraScale.zoomRatio);
                        drawScaleLine.setScaleLocation(CameraScale.zoomRatio);
                        rootLayout.addView(drawScaleLine);
                    } catch (Exception e2) {
                        Logger.error("ONSCALE", "Got exception");
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP://1
                //最后一个手指离开屏幕（只有一个点的时候）
                if (longPressing) {
                    longPressing = false;
                    if (SettingPanelView.cropModeEnabled && !autoPanEnabled) {
                        AnalyticsTracker.getInstance().logClick("LongPressAdjustPAN");
                    }
                }
                DrawLine upLine = drawLine;
                if (upLine != null) {
                    rootLayout.removeView(upLine);
                    drawLine = null;
                }
                View view = drawScaleLine;
                if (view != null) {
                    rootLayout.removeView(view);
                    drawScaleLine = null;
                }
                break;
            case 5:
                //有非主要的手指按下（不是第一个，也不是最后一个）
                if (TvuUtils.useCameraSource && event.getPointerCount() < 3) {
                    secondPointerX = event.getX(1);
                    secondPointerY = event.getY(1);
                    drawLine = new DrawLine(this, firstPointerX, firstPointerY, secondPointerX, secondPointerY, screenWidth, screenHeight);
                    drawScaleLine = new DrawScaleLine(this, firstPointerX, firstPointerY, secondPointerX, secondPointerY, screenWidth, screenHeight);
                    try {
                        Logger.debug("ONSCALE", "scale cause to draw,length:" + CameraScale.zoomRatio);
                        if (CameraScale.zoomRatio == 0.0f) {
                            CameraScale.zoomRatio = 100.0f;
                        }
                        rootLayout.addView(drawLine);
                        drawScaleLine.setScaleLocation(CameraScale.zoomRatio);
                        rootLayout.addView(drawScaleLine);
                    } catch (Exception e) {
                        Logger.error("ONSCALE", "Got exception");
                    }
                }
                break;
            case 6:
                //有非主要的手指离开屏幕（不是第一个，也不是最后一个）
                AnalyticsTracker.getInstance().logClick("ZoomGestureZoom");
                DrawLine pointerUpLine = drawLine;
                if (pointerUpLine != null) {
                    rootLayout.removeView(pointerUpLine);
                    drawLine = null;
                }
                DrawScaleLine pointerUpScaleLine = drawScaleLine;
                if (pointerUpScaleLine != null) {
                    rootLayout.removeView(pointerUpScaleLine);
                    drawScaleLine = null;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            displayController.hideSystemUi();
        }
    }

    public TextView getStatusTextView() {
        return statusTextView;
    }

    public WaitingDialog getWaitingDialog() {
        return loadingView;
    }

    public AudioRecorder2 getRecorderController() {
        return audioRecorder;
    }

    public TopInfoPanel getSliderController() {
        return topInfoPanel;
    }

    public boolean isModeOneActive() {
        return (TvuUtils.useCameraSource && (getMenuMode() == 1));
    }

    public boolean isModeZeroActive() {
        return (TvuUtils.useCameraSource && (getMenuMode() == 0));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateResolutionPref(OsmoMessageType messageType) {
        switch (messageType) {
            case OSMO_MESSAGE_SUPPORT_1080P_STREAM:
                appendLog(DjiStatusManager.getInstance().getProductModelName() + " support 1080P");
                break;
            case OSMO_MESSAGE_NOT_SUPPORT_1080P_STREAM:
                appendLog(DjiStatusManager.getInstance().getProductModelName() + " not support 1080P");
                break;
            default:
                break;
        }
        VideoDecoder.getInstance().resume();
    }

    public boolean isReadyState() {
        return autoStartEnabled;
    }

    public boolean isPanningEnabled() {
        return panningEnabled;
    }

    public void toggleLiveStream() {
        if (0L == TVUEngine.getInstance().native_post_ntp_offset()) {
            popMessageView.showMessageRes(R.string.tip_ntp_not_sync);
            return;
        }
        String peerId = TVUEngine.getInstance().native_get_R_peerID(SelectRView.getCurrentR());
        if (liveStatusPending == 1) {
            return;
        }
        // the command URL is built but not sent from here
        String requestParams;
        if (TvuUtils.liveState == 0) {
            String roomList = ChatEngine.getRoomList();
            if (TextUtils.isEmpty(roomList) || !roomList.contains(SelectRView.getCurrentR())) {
                popMessageView.showMessageRes(R.string.tip_select_online_receiver);
                return;
            }
            setLiveButtonStarting();
            liveRequestState = 1;
            requestParams = "http://127.0.0.1:5003/T_CMD?A=LIVE&PEERID=" + peerId + "&FORCE=0";
        } else {
            setLiveButtonStopping();
            liveRequestState = 1;
            requestParams = "http://127.0.0.1:5003/T_CMD?A=STOPLIVE&PEERID=" + peerId;
        }
        loadingView.showWithMessage(getString(R.string.msg_waiting));
        selectRView.startStopR(TvuUtils.liveState);
        liveStatusPending = 1;
    }

    public void switchPanMode() {
        if (System.currentTimeMillis() - startTime < 800L) {
            return;
        } else {
            startTime = System.currentTimeMillis();
        }
        boolean manualSetChecked = false;
        if (autoPanEnabled || SettingPanelView.cropModeEnabled) {
            manualSetChecked = true;
        }
        String selectedPtzMode = settingsPrefs.getString(getString(R.string.str_key_pan_mode_pref),
                getString(R.string.pan_mode_manual));
        boolean isManualPtzSelected = selectedPtzMode.equalsIgnoreCase("Manual") || selectedPtzMode.equals("手动");
        boolean isAutoPtzSelected = selectedPtzMode.equalsIgnoreCase("Auto") || selectedPtzMode.equals("自动");
        TvuUtils.panModeChanged = true;
        if (manualSetChecked) {
            SettingPanelView.cropModeEnabled = false;
            if (isManualPtzSelected) {
                popMessageView.showMessageRes(R.string.str_disable_pan_mode);
            } else if (isAutoPtzSelected) {
                autoPanEnabled = false;
                popMessageView.showMessageRes(R.string.str_disable_auto_pan_mode);
            }
            manualSetChecked = false;
        }
        bottomPanel.hideTextPan();
        settingsPrefs.edit().putBoolean(getString(R.string.str_key_crop_pref), manualSetChecked).apply();
        sendFlags(new Integer[0]);
    }

    public void showControlView() {
        if (controlView.getVisibility() != View.VISIBLE
                && TvuUtils.liveState == 1) {
            if (!TvuUtils.isLandscape) {
                displayController.animateTopEnter(controlView);
            }
            controlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dock: the top status (while live), the source list, the bottom menu and the right panel.
     * The visibility checks keep the slide-in from replaying on a part already shown.
     */
    private void showDock() {
        showControlView();
        cameraMenuList.showMenu();
        if (constraintLayout.getVisibility() != View.VISIBLE) {
            displayController.animateShowBar(constraintLayout);
            constraintLayout.setVisibility(View.VISIBLE);
        }
        if (rightControlPanel.getVisibility() != View.VISIBLE) {
            displayController.animateShowOverlay(rightControlPanel);
            rightControlPanel.setVisibility(View.VISIBLE);
        }
    }

    /** Hides what showDock shows; the bottom menu goes GONE and the right panel INVISIBLE, as at the start. */
    private void dismissPopups() {
        hideTopPanel();
        cameraMenuList.hideMenu();
        if (constraintLayout.getVisibility() == View.VISIBLE) {
            displayController.animateBottomExit(constraintLayout);
            constraintLayout.setVisibility(View.GONE);
        }
        if (rightControlPanel.getVisibility() == View.VISIBLE) {
            displayController.animateRightSlideOut(rightControlPanel);
            rightControlPanel.setVisibility(View.INVISIBLE);
        }
    }

    private class ChatSessionTask extends TimerTask {
        @Override
        public void run() {
            byte[] roomBuffer = new byte[64];
            byte[] peerIdBuffer = new byte[64];
            byte[] codeBuffer = new byte[8];
            String sessionId = SessionManager.getUserId();
            if (TextUtils.isEmpty(sessionId)) {
                Logger.error("TVURecorderActivity", "GetSessionTask: session is null, so return!");
                return;
            }
            long id = TVUEngine.getInstance().native_chat_get_info(sessionId, peerIdBuffer, codeBuffer, roomBuffer);
            if (lastEventTime == id) {
                Logger.debug("TVURecorderActivity", "getSessionTimerTask response code:" + TvuUtils.parseHexSuffix(id) + ", info :" + new String(roomBuffer).trim());
            } else {
                // poll slowly once a session exists, quickly otherwise
                startSessionTimer(0L, id == 0L ? 300000L : 5000L);
                lastEventTime = id;
            }
        }
    }

    public class StatusCheckTask extends TimerTask {
        private int pollCounter = 0;
        private boolean previousPeer = false;
        private int tickCounter = 0;
        private int idleSeconds = 0;

        @Override
        public void run() {
            if (waitingToExit) {
                idleCounter++;
                if (idleCounter == 180) {
                    if (coreController != null) {
                        coreController.resetView();
                    }
                    finish();
                }
            } else {
                idleCounter = 0;
            }
            SharedPreferences sp = getSharedPreferences("msg_pipe_sp", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("msg_pipe_connection", TVUEngine.getInstance().IsMsgPipeConnectSuccess());
            editor.apply();
            if (pollCounter == 10) {
                previousPeer = VideoEncoder.hasFreeStorage();
                if (RecorderActivity.hasFreeStorage != previousPeer) {
                    RecorderActivity.hasFreeStorage = previousPeer;
                    Message msg = Message.obtain();
                    msg.what = previousPeer ? 13 : 12;
                    uiHandler.sendMessage(msg);
                }
                pollCounter = 0;
            }
            pollCounter++;
            if (temperatureMonitor != null) {
                temperatureMonitor.getTemperature();
            }
            if (AudioRecorder2.recordingActive && VideoEncoder.encoding) {
                setRecordEnabledFlag(true);
                if (isPanningEnabled()) {
                    setTvuReady(false);
                }
            }
            if (TvuUtils.bluetoothAudioActive || TvuUtils.phoneAudioActive) {
                Message msg = Message.obtain();
                msg.what = 18;
                uiHandler.sendMessage(msg);
            }
            // warn when the frame rate stays well below the configured one while live
            if (TvuUtils.liveState == 1 && TvuUtils.recordState == 1) {
                if ((frameRate - FramePreProcessor.currentFps) >= 5L) {
                    idleSeconds++;
                    if (idleSeconds == 5) {
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        idleSeconds = 0;
                                        toggleRecording();
                                        cameraMenuList.updateCameraEnabled(true);
                                        popMessageView.showMessageRes(R.string.tip_system_not_power);
                                    }
                                }
                        );
                    }
                } else {
                    idleSeconds = 0;
                }
            }
            String roomList = ChatEngine.getRoomList();
            if (!lastSessionId.equals(roomList)) {
                if (liveRequestState == 1) {
                    return;
                }
                lastSessionId = roomList;
                Message msg;
                if (TextUtils.isEmpty(roomList)) {
                    msg = Message.obtain();
                    msg.what = 4;
                } else {
                    msg = Message.obtain();
                    msg.what = 3;
                }
                uiHandler.sendMessage(msg);
            }
            if (liveRequestState == 1) {
                int liveState = TvuUtils.liveState;
                if (liveState == 0) {
                    if ((liveStatusPending != 1 || tickCounter <= 8) && RecorderActivity.this.pendingLiveCheck != 1) {
                        tickCounter++;
                    } else {
                        RecorderActivity.this.pendingLiveCheck = 0;
                        tickCounter = 0;
                        Message msg = Message.obtain();
                        msg.what = 5;
                        uiHandler.sendMessage(msg);
                    }
                } else if (liveState != 1) {
                    tickCounter = 0;
                } else if (liveStatusPending != 1 || tickCounter <= 8) {
                    tickCounter++;
                } else {
                    tickCounter = 0;
                    Message msg = Message.obtain();
                    msg.what = 6;
                    uiHandler.sendMessage(msg);
                }
            } else {
                liveStatusPending = 0;
                tickCounter = 0;
            }
            if (voiceCallManager != null) {
                voiceCallManager.refreshCallState();
            }
            if (coreController != null && coreController.isCallActive()) {
                coreController.queryStatus();
            }
            boolean callActive = VoiceCallManager.peerCallActive;
            if (aesEnabled != callActive) {
                aesEnabled = callActive;
                Message msg = Message.obtain();
                msg.what = VoiceCallManager.peerCallActive ? 36 : 37;
                uiHandler.sendMessage(msg);
            }

            boolean needShowSlideMenu = false;
            if (TvuUtils.useCameraSource || PlaybackState.active) {
                needShowSlideMenu = true;
            }
            Logger.debug("TVURecorderActivity", "needShowSlideMenu = " + needShowSlideMenu);
            if (resolutionChanged != needShowSlideMenu && activityState == 4) {
                resolutionChanged = needShowSlideMenu;
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus == null) {
                    return;
                }
                eventBus.post(needShowSlideMenu
                        ? SliderMenuMessageType.MESSAGE_TYPE_SHOW_MENU
                        : SliderMenuMessageType.MESSAGE_TYPE_HIDE_MENU);
            }
        }
    }
    private boolean focusRemovalPending = false;
    private String sourceName;
    private int counter = 0;
    private long lastTimeMillis = 0L;

    // Posts an increasing count to the UI handler on every run.
    public class RecordingClockTask extends TimerTask {
        private int count = 0;

        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 7;
            msg.arg1 = count;
            count++;
            uiHandler.sendMessage(msg);
        }

    }

    // After the third run asks the UI handler to remove the focus rect.
    public class FocusFlashTask extends TimerTask {
        @Override
        public void run() {
            focusFlashCount++;
            if (focusFlashCount == 3) {
                focusRemovalPending = true;
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = focusFlashCount;
                uiHandler.sendMessage(msg);
            }
        }
    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7: {
                    if (msg.arg1 == 3) {
                        recordButton.setBackgroundResource(R.drawable.button_stop_record_bg_style);
                        if (cameraMenuList.enabled) {
                            recordButton.setEnabled(true);
                            cameraMenuList.updateCameraEnabled(true);
                        }
                    }

                    String timeStr = formatTime(msg.arg1);
                    recordingStatusText.setText(String.format(RecorderActivity.this.getString(R.string.recording_prompt), timeStr));
                    recordingStatusText.setVisibility(View.VISIBLE);
                    recordIndicatorText.setText(String.format(RecorderActivity.this.getString(R.string.recording_prompt), timeStr));
                    recordIndicatorText.setVisibility(View.VISIBLE);
                    break;
                }
                case 13: {
                    if (TvuUtils.recordState == 0) {
                        recordButton.setVisibility(View.INVISIBLE);
                        recordButton.setEnabled(false);
                        recordButton.setBackgroundResource(R.drawable.button_record_bg_style);
                        recordButton.setVisibility(View.VISIBLE);
                        recordButton.setEnabled(true);
                    }
                    break;
                }
                case 12: {
                    TvuUtils.recordState = 0;
                    cancelRecordingTimer();
                    recordingStatusText.setVisibility(View.INVISIBLE);
                    recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
                    if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
                        TVUEngine.getInstance().native_recording_stop();
                    }
                    break;
                }
                case 3: {
                    if (TvuUtils.liveState == 1) {
                        liveButton.setEnabled(true);
                        leftButton.setEnabled(false);
                        flashIcon.setEnabled(false);
                        scanButton.setEnabled(false);
                        scanButton.setAlpha(0.3f);
                        controlIcon.setEnabled(false);
                        controlIcon.setAlpha(0.3f);
                        cameraSwitchImage.setEnabled(false);
                        actionButton.setEnabled(false);
                        orientationIcon.setEnabled(false);
                        liveButton.setBackgroundResource(R.drawable.button_stop_r);
                        if (popupMenu.isShowing() && !leftButton.isEnabled()) {
                            popupMenu.dismiss();
                        }
                        if (beautyPopup.isShowing() && !cameraSwitchImage.isEnabled()) {
                            beautyPopup.dismiss();
                        }
                        return;
                    }

                    if (popupMenu != null && popupMenu.isShowing()) {
                        selectRView.buildRadioList();
                    }

                    String selectRName = SelectRView.getCurrentR();
                    if (!lastSessionId.contains(selectRName)) {
                        selectRName = getString(R.string.str_top_panel_select_r);
                    }
                    topInfoPanel.setSelectRName(selectRName);
                    liveButton.setEnabled(true);
                    liveButton.setBackgroundResource(R.drawable.button_start_r);
                    leftButton.setEnabled(true);
                    if (TvuUtils.recordState == 1
                            || VoiceCallManager.peerCallActive
                            || TvuUtils.rvfStarted) {
                        return;
                    }
                    flashIcon.setEnabled(true);
                    scanButton.setEnabled(true);
                    scanButton.setAlpha(1.0f);
                    controlIcon.setEnabled(true);
                    controlIcon.setAlpha(1.0f);
                    cameraSwitchImage.setEnabled(true);
                    actionButton.setEnabled(true);
                    orientationIcon.setEnabled(TvuUtils.useCameraSource
                            && !SettingPanelView.cropModeEnabled
                            && !BeautyProcessor.getInstance().isRunning()
                            && !DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")
                    );
                    break;
                }
                case 4: {
                    if (popupMenu != null && popupMenu.isShowing()) {
                        selectRView.buildRadioList();
                    }
                    topInfoPanel.setSelectRName(getString(R.string.str_top_panel_select_r));
                    liveButton.setEnabled(false);
                    liveButton.setBackgroundResource(R.drawable.button_start_r_grey);
                    leftButton.setEnabled(false);
                    flashIcon.setEnabled(false);
                    if (TvuUtils.recordState == 1 || VoiceCallManager.peerCallActive) {
                        return;
                    }
                    scanButton.setEnabled(true);
                    scanButton.setAlpha(1.0f);
                    controlIcon.setEnabled(true);
                    controlIcon.setAlpha(1.0f);
                    cameraSwitchImage.setEnabled(true);
                    actionButton.setEnabled(true);
                    orientationIcon.setEnabled(TvuUtils.useCameraSource
                            && !SettingPanelView.cropModeEnabled
                            && !BeautyProcessor.getInstance().isRunning()
                            && !DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")
                    );
                    break;
                }
                case 5: {
                    TvuUtils.liveState = 0;
                    liveRequestState = 0;
                    liveStatusPending = 0;
                    liveButton.setEnabled(true);
                    liveButton.setBackgroundResource(R.drawable.button_start_r);
                    menuStopText.setText(R.string.menu_start_r);
                    liveStatusText.setText(getText(R.string.live_status_standby));
                    liveStatusText.setTextColor(getResources().getColor(R.color.light_grey_2));
                    liveStatusText.setBackgroundResource(R.drawable.live_info_bg_standby);
                    loadingView.dismissIfShowing();
                    break;
                }
                case 6: {
                    liveRequestState = 0;
                    liveStatusPending = 0;
                    liveButton.setEnabled(true);
                    loadingView.dismissIfShowing();
                    break;
                }
                case 18: {
                    long timeNtpOffset = TVUEngine.getInstance().native_post_ntp_offset();
                    DecoderStruct decoderStruct = LocalParseManager.getInstance().getCurrentStruct();

                    String hintInfo = String.format(getString(R.string.str_top_show_info),
                            AudioRecorder2.lastFps,
                            AudioRecorder2.lastReadErrors,
                            AudioRecorder2.encodeQueueSize,
                            AudioRecorder2.averageOffset,
                            VideoDecoder.frameQueueSize,
                            PlaybackState.receivedFrames,
                            PlaybackState.decodedFrames,
                            VideoRenderer.lastFps,
                            FramePreProcessor.currentFps,
                            FramePreProcessor.currentDroppedFrames,
                            RvfVideoHelper.videoStampFps,
                            RvfVideoHelper.videoFps,
                            RvfVideoHelper.videoLateFrames,
                            RvfVideoHelper.decodedFps,
                            ((double) timeNtpOffset) / 1000f + ", " + ((double) (TVUEngine.getInstance().native_post_ntp_offset_now())) / 1000f,
                            VoiceCallManager.connectionStatus,
                            String.valueOf(VoiceCallManager.getConnectedPeers().size()),
                            decoderStruct.parseVideoSpeed,
                            decoderStruct.parseAudioSpeed,
                            PlaybackState.decodedAudioFrames,
                            GlobalFlags.silentAudioBufferCount,
                            audioRecorder == null ? -1 : audioRecorder.getSource(),
                            VideoEncoder.iFrameRequestCount,
                            TVUEngine.getInstance().getMuxRate(),
                            VoiceCallManager.peerIceStats,
                            RvfVideoHelper.audioStampFps,
                            RvfVideoHelper.audioFps,
                            RvfVideoHelper.audioLateFrames,
                            RvfVideoHelper.decodeLateFrames
                    );

                    debugLeftText.setText(hintInfo);
                    break;
                }
                case 1: {
                    String timeStr = formatTime(msg.arg1);
                    int[] speed = TVUEngine.getInstance().getOutputSpeed(2);
                    int uploadSpeed = speed[1];
                    int downloadSpeed = speed[0];
                    int totalSpeed = uploadSpeed + downloadSpeed;

                    liveTimeText.setText(timeStr);
                    liveTimeText.setVisibility(View.VISIBLE);

                    // Update total, upload and download bitrate text
                    liveBitrateText.setText(String.format(getString(R.string.live_info_bitrate), "", totalSpeed));
                    wifiBitrateText.setText(String.format(getString(R.string.live_info_bitrate), " : ", uploadSpeed));
                    downloadBitrateText.setText(String.format(getString(R.string.live_info_bitrate), " : ", downloadSpeed));

                    // 24 fps is shown as 25
                    int timeFps = frameRate == 24 ? 25 : frameRate;
                    if (TvuUtils.isLandscape) {
                        liveResolutionText.setText(String.format(getString(R.string.live_info_resolution), " : ", 480, timeFps));
                    } else {
                        liveResolutionText.setText(String.format(getString(R.string.live_info_resolution), " : ", videoHeight, timeFps));
                    }

                    // Pick the network icon
                    int signalIcon = R.drawable.live_ic_4g;
                    if ("5G".equals(displayController.getCallState())) {
                        signalIcon = R.drawable.live_ic_5g;
                    }

                    // Update top info panel
                    topInfoPanel.updateStreamInfo(
                            timeStr,
                            totalSpeed,
                            uploadSpeed,
                            downloadSpeed,
                            videoHeight,
                            timeFps,
                            signalIcon
                    );
                    break;
                }
                case 20: {
                    loadingView.dismissIfShowing();
                    AlertDialog.Builder warningDialog = new AlertDialog.Builder(RecorderActivity.this, 2).setTitle(getString(R.string.str_warning)).setMessage((String) msg.obj).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg, int arg1) {
                            arg.dismiss();
                        }
                    });
                    AlertDialog dialog = warningDialog.show();
                    TextView dialogTextView = (TextView) dialog.findViewById(android.R.id.message);
                    dialogTextView.setTextSize(14.0f);
                    dialogTextView.setGravity(Gravity.CENTER);
                    dialogTextView.setTextColor(getResources().getColor(R.color.light_grey_2));
                    break;
                }
                case 16: {
                    break;
                }
                case 19:
                    displayController.fitSurfaceView(glSurfaceView, msg.arg1, msg.arg2);
                    break;
                case 21: {
                    updateFlashlightIcon();
                    break;
                }
                case 8: {
                    if (focusRect != null) {
                        rootLayout.removeView(focusRect);
                        focusRect = null;
                        cancelFocusFlashTimer();
                    }

                    focusRemovalPending = false;
                    focusFlashCount = 0;
                    break;
                }
                case 10: {
                    if (focusRemovalPending) {
                        return; // the flash timer is about to remove the rect
                    }
                    focusFlashCount = 0;
                    if (focusRect != null) {
                        rootLayout.removeView(focusRect);
                        focusRect = null;
                    }
                    focusRect = new DrawFocusRect(RecorderActivity.this, focusLeft, focusTop, 1);
                    rootLayout.addView(focusRect);
                    if (focusFlashTimer == null) {
                        focusFlashTimer = new Timer("Timer-focus_flash_timer");
                        focusFlashTimer.schedule(new FocusFlashTask(), 0, 1000);
                    }
                    break;
                }
                case 35: {
                    if (audioRecorder == null)
                        return;

                    int iconRes = audioRecorder.getChannelIconRes();
                    if (audioChannelIcon != null) audioChannelIcon.setImageResource(iconRes);

                    break;
                }
                // Show the hint and lock the controls
                case 36:
                    infoText2.setVisibility(View.VISIBLE);
                    endVoipIcon.setVisibility(View.VISIBLE);

                    flashIcon.setEnabled(false);
                    scanButton.setEnabled(false);
                    scanButton.setAlpha(0.3f);
                    controlIcon.setEnabled(false);
                    controlIcon.setAlpha(0.3f);
                    cameraSwitchImage.setEnabled(false);
                    actionButton.setEnabled(false);
                    break;

                // Hide the hint and unlock the controls when idle
                case 37:
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    infoText2.setVisibility(View.GONE);
                    endVoipIcon.setVisibility(View.GONE);

                    if (TvuUtils.liveState == 1 ||
                            TvuUtils.recordState == 1 ||
                            TvuUtils.rvfStarted
                    ) return;

                    flashIcon.setEnabled(true);
                    scanButton.setEnabled(true);
                    scanButton.setAlpha(1.0f);
                    controlIcon.setEnabled(true);
                    controlIcon.setAlpha(1.0f);
                    cameraSwitchImage.setEnabled(true);
                    actionButton.setEnabled(true);
                    break;

                case 33: {
                    bottomControlPanel = true;
                    SettingPanelView.cropModeEnabled = true;
                    Logger.debug("TVURecorderActivity",
                            "connectOrDisconnectWithExternalCameras: isOk = "
                                    + bottomPanel.getTextPanButton().callOnClick());
                    break;
                }
                case 28: {
                    cameraMenuList.updateCameraEnabled(false);
                    orientationIcon.setEnabled(false);
                    bottomPanel.showTextPan();
                    bottomPanel.getExternalCameraButton().setVisibility(View.GONE);
                    if (localParseDialog != null && localParseDialog.isShowing())
                        localParseDialog.dismiss();
                    break;
                }
                case 29: {
                    removeOverlayView();
                    cameraMenuList.updateCameraEnabled(true);
                    bottomPanel.hideTextPan();
                    bottomPanel.getExternalCameraButton().setVisibility(View.VISIBLE);
                    break;
                }
                case 34: {
                    popMessageView.showMessageRes(R.string.tip_ntp_not_sync);
                    MediaMindController.getInstance().unbindUuid();
                    break;
                }
                case 32: {
                    bottomPanel.getTextPanButton().setSelected(!SettingPanelView.cropModeEnabled);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    public static final int STOP_RECORDING        = 30;
    public static final int FRAME_READY_FOR_PROC  = 27;
    public static final int RESTART_RECORDER      = 9;
}
