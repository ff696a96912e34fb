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
import com.gardario.android.foxshow.component.TopBar;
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

// Recorder screen: view references, timers, preference stores, the RVF preview
// and its click listeners, together with the frame handler and its looper thread.
@SuppressWarnings("deprecation")
public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        FoxShowView, CustomAdapt {

	class RecorderHandler extends Handler {
		public RecorderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				// Every consumer gets the same byte array. Only cameraSensorManager is
				// null-checked, so the encoder helper, backVision and objectTracker must already
				// exist before frames are posted.
				case 27: {
					// Hand the frame to every consumer
					encoderHelper.onFrame((byte[]) message.obj);
					backVision.onFrame((byte[]) message.obj);
					objectTracker.onFrame((byte[]) message.obj);
					if (cameraSensorManager != null) {
						cameraSensorManager.offerFrame((byte[]) message.obj);
					}
					break;
				}
				case 9: {
					Logger.debug("TVURecorderActivity",
							"receive restart_recorder\n");
					// arg1 is passed through unchanged to restartEncoder.
					restartEncoder(message.arg1);
					break;
				}
				case 30: {
					stopRecord(true, 0);
					break;
				}
				default: {
					// Any other message code falls through to the default Handler handling.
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
			// The priority is raised before the looper starts, so every message handled on this
			// thread runs at that priority.
			android.os.Process.setThreadPriority(-19); // set thread priority
			Looper.prepare(); // Create Looper object
			Thread.currentThread().setName("Thread-LocalThread");
			// localHandler stays null until this line runs, so senders must expect null before
			// then. A second run keeps the first handler, which stays bound to the first thread's
			// looper.
			if (localHandler == null) {
				localHandler = new RecorderHandler(Looper.myLooper());
			}
			// This call blocks for the life of the thread; nothing after it runs until the looper
			// quits.
			Looper.loop(); // Start message loop
		}
	}// LooperThread (end)

	public static SelectRView selectRView;
	private static String lastSessionId = "N/A";
	public static int liveRequestState;
	public static int liveStatusPending;
	public static boolean statusFlag;
	private static WebView webView;
	public static int statusCode;
	public static int statusExtra;
	public static Hashtable<String, Object> modelAppTable = new Hashtable<String, Object>();
	public static List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();
	public static NetworkLinkManager mediaEngineController = null;
	public static int activityState = 0;
	private static int sharedLevel = 3;
	public static boolean pendingFlag = false;
	public static boolean cameraOn = true;

	private FrameLayout rootLayout2;
	private DrawPreviewMask previewMask;
	private RadioButton primaryRadioButton;
	private int viewWidth;
	private ShakeDetector cameraHelper;
	private RadioButton secondaryRadioButton;
	private int viewHeight;
	private DrawPreviewRect previewRect;
	private PopMessageView popMessageView;
	private PlaybackState encoderHelper;
	private CameraMenuList cameraMenuList;
	private LooperThread looperThread;
	private SavePowerPopView savePowerPopView;
	private StreamDialog streamDialog;
	private TextView statusTextView;
	private TextView timerTextView;
	private int displayWidth;
	private TextView bitrateTextView;
	private int displayHeight;
	private TextView fpsTextView;
	private TextView durationText;
	private TextView batteryText;
	private boolean paused;
	private TextView recordTimeText;
	private TextView hintText;
	private TemperatureMonitor deviceInfo;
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
	private TextView infoText;
	private TextView labelText;
	public int screenWidth;
	private String landscapeValue;
	private TextView downloadBitrateText;
	public int screenHeight;
	private FoxShowPresenter foxShowPresenter;
	private TextView uploadBitrateText;
	private a.e.a.a.a_2 serviceHelper;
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
	private ImageView focusIcon;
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
	private ImageView exposureIcon;
	private View bottomPanelView;
	private float lastTouchX;
	private ImageView callIcon;
	private AppSettings appSettings;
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
	private MenuManager menuManager;
	private TopInfoPanel mainViewController;
	private DrawLine drawLine;
	private Button setButton;
	private TextView nickNameText;
	private DrawScaleLine scaleLine;
	private Button previewSwitch;
	private String userData;
	private TextView deviceNameText;
	private Button settingButton;
	private TextView deviceBitrateText;
	private TextView elapsedText;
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
	private Handler uiHandler;
	private View contentView;
	private ImageView usbDockImage;
	private View callLayout;
	private TopBar topBar;
	private View noCameraBackground;
	StringBuilder mFormatBuilder;
	private View dialView;
	private AlertDialog alertDialog;

	/**
	 * Implement local content parsing tool class
	 */
	private LocalParseManager localParseHelper;
	Formatter mFormatter;
	private View controlsView;
	private View mainLayout;
	private int pendingCount;
	private VideoRecorder recorderEngine;
	private View menuLayer;
	private View overlayView;
	private long lastActionTime;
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
	private PopupWindow receiverPopup;
	private PopupWindow beautyPopup;
	private EditText inputEditText;
	private TextView confirmButton;
	private PopupWindow popupMenu;
	private TextView titleText;
	private RadioGroup sourceRadioGroup;
	private BeautySeekbar beautySeekbar;
	private TextView messageText;
	private RadioGroup receiverRadioGroup;

	/**
	 * Timer for stopping Live
	 */
	private Timer liveTimer = null;
	private Timer recordingTimer = null;
	private Timer statusTimer = null;
	private Timer batteryTimer = null;
	private Timer uploadTimer = null;
	private int frameCount = 0;
	private AudioPlayer audioPlayer = null;
	private LiveController liveController = null;

	private int videoWidth = SettingPanelView.defaultWidth;
	private int videoHeight = SettingPanelView.defaultHeight;
	private int lastWidth = 0;
	private int lastHeight = 0;
	private int frameRate = SettingPanelView.defaultFramerate;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	private int maxFileSize = 5 * 1024 * 1024;

	private int cameraId = 1;
	private int modeIndex = 0;
	private DrawFocusRect focusRect = null;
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
	private FrameProcessor backVision = null;
	private AutoPanMode cameraSensorManager = null;
	private boolean parseDialogShown = false;
	private String nickName = "";
	private String keyNickName = "key_nick_name";
	private RvfVideoHelper backgroundMonitor = new RvfVideoHelper();
	long startTime = -1L;
	long lastScanTime = 0;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	boolean layoutAdjusted = false;
	/**
	 * -1 means no receiver radio has been checked yet. selectedRadio is set together with it, so
	 * it is non-null whenever this is not -1.
	 */
	private int selectedReceiverId = -1;

	/**
	 * This holds either "sdi" or "receiver", as set by the two click listeners below, and defaults
	 * to "sdi".
	 */
	private String rvfSource = "sdi";
	/**
	 * This stays empty until a receiver radio is checked, and the confirm listener passes it as
	 * is.
	 */
	private String selectedReceiver = "";

	private View.OnClickListener sdiClickListener = view -> {
		sourceRadioGroup.check(R.id.vfb_item_sdi);
		rvfSource = "sdi";
	};

	private View.OnClickListener receiverClickListener = view -> {
		sourceRadioGroup.check(R.id.vfb_item_receiver);
		rvfSource = "receiver";
	};

	private View.OnClickListener confirmClickListener = view -> {
		// Confirm acts as a toggle: it ends the active RVF session or connects to the chosen
		// receiver. The popup is dismissed in both cases.
		if (TvuUtils.rvfActive) {
			finishRecordingSession();
		} else {
			startRvfConnection(selectedReceiver);
		}
		receiverPopup.dismiss();
	};

	RadioButton selectedRadio = null;
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = (group, checkedId) -> {
		// Confirm is enabled as soon as any receiver is checked.
		confirmButton.setEnabled(true);
		// The previously highlighted radio is reset to white before the new one is coloured, so
		// only one entry is highlighted at a time.
		if (selectedReceiverId != -1) {
			selectedRadio.setTextColor(getResources().getColor(R.color.white));
		}
		RadioButton selectedRadioBtn = group.findViewById(checkedId);
		selectedRadioBtn.setTextColor(getResources().getColor(R.color.vfb_text_color_select));
		selectedReceiver = selectedRadioBtn.getText().toString();
		selectedReceiverId = checkedId;
		selectedRadio = selectedRadioBtn;
	};

	private boolean rvfExpanded = false;
	private long lastClickTime = 0L;

	// Shows the RVF preview full size and shrinks the camera surface to a small window
	private View.OnClickListener expandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks within 1500 ms of the last expand or collapse are ignored. Both listeners
			// share lastClickTime, so a quick tap on the small window right after a switch does
			// not flip the layout back.
			if (System.currentTimeMillis() - lastClickTime < 1500) {
				return;
			}
			lastClickTime = System.currentTimeMillis();
			rvfExpanded = true;
			// A view can have only one parent, so the preview is detached before it is re-added
			// full size. Index 0 puts it behind every other child of rootLayout2.
			rootLayout2.removeView(previewTextureView);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			rootLayout2.addView(previewTextureView, 0, frameParams);
			// The tip label is rebuilt only if one already exists. Index 1 keeps it directly above
			// the full-size preview.
			if (cropRectLabel != null) {
				clearCropRect();
				cropRectLabel = new TextView(RecorderActivity.this);
				FrameLayout.LayoutParams frameParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				cropRectLabel.setBackgroundColor(0xff000000);
				cropRectLabel.setTextColor(0xffffffff);
				cropRectLabel.setGravity(Gravity.CENTER);
				cropRectLabel.setText(R.string.tvu_rvf_preview_tip);
				rootLayout2.addView(cropRectLabel, 1, frameParams1);
			}
			backgroundMonitor.setRenderer(previewTextureView);

			int width = (int) getResources().getDimension(R.dimen.vfb_surface_width);
			int height = (int) getResources().getDimension(R.dimen.vfb_surface_height);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glSurfaceView
					.getLayoutParams();
			params.width = width;
			params.height = height;
			params.gravity = Gravity.BOTTOM;
			int l = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_start);
			int b = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_top);
			// Odd margins are rounded up to the next even value, for example 15 becomes 16. The
			// collapse path applies the same rule so both layouts match.
			params.leftMargin = l % 2 != 0 ? l + 1 : l;
			params.bottomMargin = b % 2 != 0 ? b + 1 : b;
			((TvuGLSurfaceView) glSurfaceView).setInterceptor(true);
			// The shrunken camera surface and the no-camera background now act as the tap target
			// that switches back.
			glSurfaceView.setOnClickListener(collapseClickListener);
			noCameraBackground.setOnClickListener(collapseClickListener);
			// The small camera surface must draw above the full-size preview, which now sits under
			// it.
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
			// The preview is detached first, so the index of mainLayout below is measured without
			// it.
			rootLayout2.removeView(previewTextureView);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glSurfaceView
					.getLayoutParams();
			params.width = FrameLayout.LayoutParams.MATCH_PARENT;
			params.height = FrameLayout.LayoutParams.MATCH_PARENT;
			params.gravity = Gravity.CENTER;
			params.leftMargin = 0;
			params.bottomMargin = 0;
			// The surface is full size again, so it no longer needs to sit above other windows.
			// Its click listeners are cleared so taps on the full view do not collapse anything.
			glSurfaceView.setZOrderOnTop(false);
			glSurfaceView.setZOrderMediaOverlay(false);
			glSurfaceView.setOnClickListener(null);
			noCameraBackground.setOnClickListener(null);

			int width = (int) getResources().getDimension(R.dimen.vfb_surface_width);
			int height = (int) getResources().getDimension(R.dimen.vfb_surface_height);
			// These are the same size and even-rounded margins the camera surface uses when shrunk
			// in the expand path.
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
			int l = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_start);
			int b = (int) getResources().getDimension(R.dimen.vfb_surface_default_margin_top);
			params1.leftMargin = l % 2 != 0 ? l + 1 : l;
			params1.bottomMargin = b % 2 != 0 ? b + 1 : b;
			previewTextureView.setOnClickListener(expandClickListener);
			int index = rootLayout2.indexOfChild(mainLayout);
			// If mainLayout is not a child, index 3 is assumed and the preview goes in at 2. If
			// mainLayout is at index 0, index - 1 is -1, which addView treats as append at the
			// end.
			if (index < 0) {
				index = 3;
			}
			// Inserting at index - 1 places the preview below the child that was just under
			// mainLayout. The label then goes at index, directly above the preview.
			rootLayout2.addView(previewTextureView, index - 1, params1);
			if (cropRectLabel != null) {
				clearCropRect();
				cropRectLabel = new TextView(RecorderActivity.this);
				cropRectLabel.setBackgroundColor(0xff000000);
				cropRectLabel.setTextColor(0xffffffff);
				cropRectLabel.setGravity(Gravity.CENTER);
				cropRectLabel.setText(R.string.tvu_rvf_preview_tip);
				rootLayout2.addView(cropRectLabel, index, params1);
			}
			// Both layout changes rebind the renderer after the preview view has been re-added.
			backgroundMonitor.setRenderer(previewTextureView);
		}
	};

}
