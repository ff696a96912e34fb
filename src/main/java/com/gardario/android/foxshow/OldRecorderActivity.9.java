package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.ExploreNewThemeDialog;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.ActivityTracker;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindMessage;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;
import com.gardario.android.foxshow.model.TVUCCRemoteInfo;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.service.TVUVoiceListenerService;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.vision.TrackerFactory;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity hosting the recorder preview, touch gestures and MediaMind events; CancelAdapt opts it
 * out of AndroidAutoSize screen adaptation.
 */
public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        CancelAdapt {

    public TvuUtils cameraConfig = null;
    StringBuilder formatBuilder;
    Formatter formatter;
    private FrameLayout previewContainer;
    public View liveInfoView;
    private CameraMenuList cameraMenuList;
    private SettingPanelView cameraSettingsPanel;
    private TextView controlSignalText;
    private TextView aircraftSignalText;
    private TextView aircraftBatteryText;
    private TextView batteryPercentView;
    private TextView bitrateText;
    private TextView bitrateTextView;
    private TextView headerText;
    private TextView batteryText;
    private TextView batteryText2;
    private TextView bitrateTotalText;
    private TextView liveStatusText;
    public GLSurfaceView glSurfaceView;
    private ChatEngine chatEngine;
    private TextView debugInfoView;
    private BeautySeekbar beautySeekbar;
    private ShakeDetector backgroundCoordinator;
    private WaitingDialog loadingDialog;
    private SavePowerPopView savePowerPopView;

    private DrawLine drawLine;
    private TemperatureMonitor cpuTemperatureHelper;

    private PlaybackState frameDispatcher;
    private AudioRecorder2 recorderController;
    private Timer pollTimer = null;
    private Timer sessionTimer = null;
    private RvfVideoHelper messageSender = new RvfVideoHelper();
    private P2pService cameraHelper = null;
    private Thread loginThread;
    private static WebView webView;
    private View mainLayout;
    private Handler uiHandler;
    private ImageView ledIconView;
    private ImageView aesBadge;
    private ImageView dockIconView;
    private ImageView audioIconView;
    private Button recordButton;
    private Button actionButton;
    private SharedPreferences appPrefs;
    private SharedPreferences tvuccPrefs;
    private SharedPreferences avConfigPrefs;
    private SharedPreferences appPrefs2;
    private String orientationValue;
    public static NetworkLinkManager mediaProjectionHelper;
    private float touchStartX, touchStartY;
    private LocalParseManager localParseManager;
    public static int lifecycleState;
    private int previewWidth = SettingPanelView.defaultWidth;
    private int previewHeight = SettingPanelView.defaultHeight;
    public int exposureLevel;
    public int currentMode;
    private DrawFocusRect focusRect = null;
    private AppBackgroundMonitor mediaMindSync;
    private boolean iframeRequested = false;
    private VoiceCallManager voiceCallManager;

    private FrameProcessor objectTracker = null;
    private FrameProcessor detectProcessor = null;

    private AutoPanMode autoPanMode = null;

    private boolean skipNextTap = false;

    private ImagePopup imagePopup;
    private OldRecorderActivity selfActivity;
    private boolean keepVoiceService = false;

    /**
     * SharedPreferences keeps its listeners weakly, so this field holds the listener alive; it
     * only logs the changed key.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug("TVURecorderActivity", "changed:key:" + key);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug("TVURecorderActivity", "=============================================> Enter function onConfigurationChanged ");
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Logger.debug("TVURecorderActivity", "=============================================> ORIENTATION_PORTRAIT---2 ");
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.debug("TVURecorderActivity", "=============================================> ORIENTATION_LANDSCAPE---2");
                break;
            default:
                // Any orientation other than portrait or landscape returns early, so switchToMode
                // only ever receives those two values.
                if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
                    Logger.debug("TVURecorderActivity", "=============================================> KEYBOARDHIDDEN_YES");
                }
                return;
        }
        switchToMode(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableUploadInfo();
        Logger.debug("TVURecorderActivity", "onCreate");
        Thread.currentThread().setName("UI-thread");
        setupGalleryPackages();

        lifecycleState = 3;
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // requestWindowFeature must run before setContentView; the framework throws if the content
        // is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(6292480, 6292480);
        setContentView(R.layout.record_activity);
        ActivityTracker.register(this);
        selfActivity = this;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // exposureLevel holds the display width in pixels and currentMode the height, as read at
        // creation.
        exposureLevel = displaymetrics.widthPixels;
        currentMode = displaymetrics.heightPixels;
        startLocalThread();
        uiHandler = new UiHandler();
        chatEngine = new ChatEngine(this, uiHandler);

        cameraConfig = new TvuUtils(this, this);
        mainLayout = LayoutInflater.from(this).inflate(R.layout.record_activity_main, null);
        mainLayout.setVisibility(View.VISIBLE);
        previewContainer = (FrameLayout) findViewById(R.id.preview_field);
        previewContainer.addView(mainLayout);

        objectTracker = new TrackerFactory().createOpencvProcessor(this);
        detectProcessor = new TrackerFactory().createDefaultProcessor(this);

        cpuTemperatureHelper = new TemperatureMonitor(this);
        cpuTemperatureHelper.startSensor();
        initViews();
        registerStatusReceiver();

        avConfigPrefs = getSharedPreferences("av_config_pre", MODE_PRIVATE);
        avConfigPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        appPrefs = getSharedPreferences("personal_data", MODE_PRIVATE);
        tvuccPrefs = getSharedPreferences("CONFIGURATION", MODE_PRIVATE);
        appPrefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        orientationValue = getString(R.string.str_orientation_landscape_value);
        // isLandscape is true only when the stored orientation differs from the landscape value; a
        // missing preference falls back to the landscape value, giving false.
        TvuUtils.isLandscape = !orientationValue.equals(appPrefs2.getString(getString(R.string.str_key_orientation_pref), getString(R.string.str_orientation_landscape_value)));
        cameraConfig.installCrashHandler();
        cameraConfig.hideSystemUi();
        cameraConfig.updateScreenSize();

        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The helper is created only on API 21 and up; onDestroy uses the same guard before
        // touching it.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mediaProjectionHelper = new NetworkLinkManager(this, this);
        }
        cameraHelper = new P2pService(this);
        cameraHelper.registerLocalService();
        cameraHelper.findService();

        // The shared record list is emptied before the 1 s poll timer starts reading it.
        if (!RecorderActivity.recordList.isEmpty()) {
            RecorderActivity.recordList.clear();
        }
        // The list check runs at once and then every 1000 ms.
        pollTimer = new Timer("Timer-check_r_list_timer");
        pollTimer.schedule(new PeriodicCheckTask(), 0, 1000);
        sessionTimer = new Timer("Timer-getSessionTimer");
        // The session poll first runs after 300000 ms (5 minutes) and then every 5 minutes.
        sessionTimer.schedule(new SessionPollTask(), 300000, 300000);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        // apply() updates the in-memory preferences at once, so the read two lines below always
        // sees true and iframeRequested starts true.
        tvuccPrefs.edit().putBoolean("REQUEST_IFRAME", true).apply();
        mediaMindSync = new AppBackgroundMonitor(this);
        iframeRequested = tvuccPrefs.getBoolean("REQUEST_IFRAME", true);

        (hasEncryptionKey() ?
                appPrefs2.edit().putBoolean(getString(R.string.str_key_aes_encryption_pref), true) :
                appPrefs2.edit().putBoolean(getString(R.string.str_key_aes_encryption_pref), false)
        ).apply();

        voiceCallManager = new VoiceCallManager(selfActivity);
        imagePopup = new ImagePopup(this);
        // The surface is handed to the render manager before the decoder is initialised with it.
        glSurfaceView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
        FrameRenderManager.getInstance().attachView(glSurfaceView);
        glSurfaceView.setVisibility(View.VISIBLE);
        VideoDecoder.getInstance2().init(glSurfaceView);
        cameraConfig.startPhoneStateListener();
        backgroundCoordinator = new ShakeDetector(this);
        backgroundCoordinator.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                resetCameraState();
                TVUCCRemoteInfo.sendResetToMsgPipe();
            }
        });

        // The static UVC flag is loaded from preferences, and the UVC manager is set up only when
        // it is on.
        SettingPanelView.advancedOptionE = appPrefs2.getBoolean(getString(R.string.str_key_enable_uvc_pref), false);
        if (SettingPanelView.advancedOptionE) {
            UvcCameraManager.getInstance().init(this, cameraConfig.screenWidth, cameraConfig.screenHeight);
        }

        StreamManager.getInstance().init(this);
        frameDispatcher = new PlaybackState(this, cameraConfig.screenWidth, cameraConfig.screenHeight, objectTracker);

        MediaMindController.getInstance().attachActivity(this);
        localParseManager = LocalParseManager.getInstance();
        localParseManager.setContext(this);
        // frameDispatcher must be built above before it is passed here, or the parse manager would
        // get a null frame callback.
        localParseManager.setFrameCallback(frameDispatcher);
        TVUEngine.getInstance().setNativeParseReceiveListener(localParseManager);

        AnalyticsTracker.getInstance().init(this);
        AnalyticsTracker.getInstance().setEnabled(Boolean.valueOf(TvuUtils.flagY));

        // The dialog keeps showing on each start while SHOW_EXPLORE_THEME_DIALOG is true or unset.
        if (tvuccPrefs.getBoolean("SHOW_EXPLORE_THEME_DIALOG", true)) {
            ExploreNewThemeDialog.newInstance().show(getFragmentManager(), "explore_dialog");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 16 yields a dialog, a progress dialog that cannot be cancelled; any other id
        // gets null.
        if (id != 16) {
            return null;
        } else {
            ProgressDialog pd = new ProgressDialog(selfActivity);
            pd.setCancelable(false);
            return pd;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDebugBindEvent(MediaMindMessage msg) {
        String message;
        // Only bind and unbind debug messages reach the log; every other type returns without
        // output.
        switch (msg.getMsgType()) {
            case MEDIA_MIND_MSG_TYPE_DEBUG_INFO_BIND_STORY:
                message = "onBind Story, uuid = " + msg.getUuid();
                break;
            case MEDIA_MIND_MSG_TYPE_DEBUG_INFO_UNBIND_STORY:
                message = "unBind story";
                break;
            default:
                return;
        }
        appendLog(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mediaProjectionHelper.stopMultiLink(true);
        }
        VideoDecoder.getInstance2().release();
        StreamManager.getInstance().releaseHttpClient();
        voiceCallManager.hangUpAll();
        voiceCallManager.stopSendAudio();
        Logger.debug("TVURecorderActivity", "onDestroy");

        if (cpuTemperatureHelper != null) {
            cpuTemperatureHelper.release();
            cpuTemperatureHelper = null;
        }
        voiceCallManager.unregisterLogin();
        voiceCallManager.releaseDialing();
        autoPanMode = null;

        // The voice listener service is started as the activity goes away unless keepVoiceService
        // is set; API 26 and up need startForegroundService.
        if (!keepVoiceService) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(new Intent(this.getApplicationContext(),
                        TVUVoiceListenerService.class));
            } else {
                this.startService(new Intent(this.getApplicationContext(),
                        TVUVoiceListenerService.class));
            }
        }
        // lifecycleState is static, so other classes can read it; it goes from 3 in onCreate to 6
        // here.
        lifecycleState = 6;

        TvuUtils.flagV = true;
        detectProcessor.release();
        objectTracker.release();
        stopRecording(false, 0);
        unregisterReceiver(statusReceiver);
        cancelRecordingTimer();
        cancelFocusFlashTimer();
        cancelMyTimer();
        cancelCheckRListTimer();
        cancelSessionTimer();
        if (beautySeekbar != null) beautySeekbar.stopHideTimer();
        stopLocalThread();

        try {
            if (loginThread != null) {
                // join() blocks the main thread until the login thread ends, so a login stuck on
                // the network stalls onDestroy.
                loginThread.join();
                loginThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Debug text is saved to a file only when flagD is set and the view holds some text.
        if (TvuUtils.flagD) {
            String debugInfoText = debugInfoView.getText().toString();
            if (!TextUtils.isEmpty(debugInfoText)) {
                cameraConfig.writeCrashLog(debugInfoText, "debug_info_anywhere.txt");
            }
        }

        cameraConfig.releaseMediaPlayer();
        // webView is static, so it is nulled here to drop the reference after destroy.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        cameraHelper.stopService();
        TVUEngine.getInstance().native_audio_stop();
        TVUEngine.getInstance().native_finalize();
        Logger.debug("TVURecorderActivity", "TvuApplication exit");
        ActivityTracker.unregister(this);
        cameraConfig.stopPhoneStateListener();
        UvcCameraManager.getInstance().unregisterUsbListener();
        mediaMindSync.stopMonitoring();
        messageSender = null;
        // System.exit(0) ends the whole process, so every release, unregister and file write above
        // must finish before this line, and nothing placed after it will run.
        System.exit(0);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The double tap acts only in non-landscape mode with both flags clear; it returns true to
        // consume the event.
        if (!TvuUtils.isLandscape && !SettingPanelView.advancedOptionB
                && !TvuUtils.flagB0) {
            // fitWidth is true when the surface is narrower than the screen, say 1080 px against
            // 1440 px.
            cameraConfig.fitWidth = glSurfaceView.getWidth() < cameraConfig.screenWidth;
            postResolution(previewWidth, previewHeight);
            AnalyticsTracker.getInstance().logClick("DoubleClickAdjustFullScreen");
            return true;
        }
        return false;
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
        // A visible focus rectangle, landscape mode or an active beauty seekbar makes flings fall
        // through unhandled.
        if (focusRect != null && focusRect.getVisibility() == View.VISIBLE) {
            return false;
        } else if (TvuUtils.isLandscape) {
            return false;
        } else if (e1 == null || e2 == null) {
            return false;
        } else if (beautySeekbar != null && beautySeekbar.isActive()) {
            return false;
        }
        // skipNextTap is set for every fling that gets past the checks above, whichever way it
        // points.
        skipNextTap = true;
        // Only a downward drag of more than 100 px hides the dock; an upward drag or a short
        // downward one, say 60 px, shows it.
        if (e2.getY() - e1.getY() > 100.0f) {
            if (TvuUtils.counterB != 0) {
                if (liveInfoView.getVisibility() == View.VISIBLE && !TvuUtils.isLandscape) {
                    cameraConfig.animateTopExit(liveInfoView);
                    liveInfoView.setVisibility(View.GONE);
                }
            }
            hideOverlay();
            hideBottomViews();
            recorderController.dismissChannelPopup();
            AnalyticsTracker.getInstance().logClick("SwipeDownHideDock");
        } else {
            if (TvuUtils.counterB != 0) {
                if (liveInfoView.getVisibility() != View.VISIBLE && !TvuUtils.isLandscape) {
                    cameraConfig.animateTopEnter(liveInfoView);
                    liveInfoView.setVisibility(View.VISIBLE);
                }
            }
            if (dockIconView.getVisibility() == View.VISIBLE) showOverlay();
            showOverlayViews();
            AnalyticsTracker.getInstance().logClick("SwipeUpShowDock");
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStoryList(MediaMindStoryListBean bean) {
        MediaMindController.getInstance().showStoryList(bean);
        dismissSettingPopup();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first press of a held back key sends the home intent; repeats are ignored.
            if (event.getRepeatCount() == 0) {
                Intent backHomeIntent = new Intent();
                backHomeIntent.setAction(Intent.ACTION_MAIN);
                backHomeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(backHomeIntent);
            }
        }
        // super is never called, so the back key moves the app to the home screen instead of
        // finishing this activity.
        return false;
    }

    public class FocusFlashTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the timer thread and only signals the UI thread through the handler.
            focusTickCount++;
            // The message goes out once, on the third tick; later ticks keep counting but never
            // equal 3 again.
            if (focusTickCount == 3) {
                focusFlashActive = true;
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = focusTickCount;
                uiHandler.sendMessage(msg);
            }
        }
    }

    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Messages arrive on the local looper thread, not the UI thread.
            int messageType = message.what;
            switch (messageType) {
                case 27:
                    // a recorded frame is handed to every frame consumer
                    frameDispatcher.dispatchFrame((byte[]) message.obj);
                    // The same array instance goes to each consumer; none of them gets its own
                    // copy.
                    detectProcessor.onFrame((byte[]) message.obj);
                    objectTracker.onFrame((byte[]) message.obj);
                    if (autoPanMode != null) {
                        autoPanMode.offerFrame((byte[]) message.obj);
                    }
                    break;
                case 9:
                    Logger.debug("TVURecorderActivity", "receive restart_recorder\n");
                    restartEncoder(message.arg1);
                    break;
                case 30:
                    stopRecording(true, 0);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    class LooperThread extends Thread {

        @Override
        public void run() {
            // The looper thread runs at urgent-audio priority, which puts frame handling above
            // normal threads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Looper.prepare() must come before the handler is built on Looper.myLooper(), and
            // Looper.loop() blocks until the looper quits.
            Looper.prepare();
            Thread.currentThread().setName("Thread-LocalThread");
            // The handler is created only once, even if the thread is started again.
            if (cropHandler == null) {
                cropHandler = new MessageHandler(Looper.myLooper());
            }
            Looper.loop();
        }
    }
}
