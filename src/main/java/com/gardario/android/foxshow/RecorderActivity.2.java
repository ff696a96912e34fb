package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.SuperTokenInfo;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;
import java.util.Timer;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        FoxShowView, CustomAdapt {
    private static final String TAG = "TVURecorderActivity";
    private VideoRecorder recorderEngine;
    private int frameRate = SettingPanelView.defaultFrameRate;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private int maxFileSize = 5 * 1024 * 1024;
    private DrawFocusRect focusRect = null;

    private RecorderHandler localHandler = null;
    private LooperThread looperThread = null;

    private static final int MSG_UPDATE_OBSERVER = 20;

    private boolean surfaceReady = false;

    private boolean localVideoPlaying = false;

    public static boolean vfbSoundOn = false;

    private boolean autoStartEnabled = true;
    private boolean previewRunning = false;

    public TvuUtils displayController = null;

    private P2pService broadcastDispatcher = null;

    private RecorderActivity activityContext;

    private String infoXmlPath = null;
    private String recordedFileName = null;
    private long lastEventTime = 0l;
    private boolean aesEnabled = false;
    private int tapCount = 0;

    private int batteryLevel;
    private int lastBatteryLevel;
    private boolean lastCharging = false;
    private boolean exitingToBackground = false;

    long lastTapTime = -1L;

    /**
     * Handles every broadcast this screen listens for by its action string. After its own branch
     * runs, each intent also goes to broadcastDispatcher at the end. The one exception is the
     * "Receiver:" warning while receiver checking is active, which returns early and skips the
     * dispatcher too.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TVU_R_STATUS".equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                String rName = intent.getStringExtra("RName");
                MediaMindController.getInstance().onRecordingLevel(status);
                Logger.debug(TAG, "status:" + status + ", rName:" + rName);
                // Any nonzero status counts as live. Only 0 returns the UI to the stopped state.
                if (status != 0) {
                    SelectRView.setCurrentR(rName);
                    onLiveStarted();
                    adjustPanel.showStopLiveState();
                    if (popMessageView.isShown()) {
                        popMessageView.hide();
                    }
                    showControlView();
                    mainViewController.showStreamInfo();
                    setHintView(R.drawable.live_status_bg, R.string.live_status_live, View.VISIBLE);
                } else {
                    onLiveStopped();
                    hideTopPanel();
                    adjustPanel.showStartLiveState();
                    mainViewController.onResume();
                    setHintView(R.drawable.live_status_bg, R.string.live_status_live, View.INVISIBLE);
                }
                // Runs after both the live and stopped paths, so a pending wait dialog closes
                // whichever status arrives.
                loadingView.dismissIfShowing();

            } else if ("android.intent.action.BITRATE_UPDATE".equals(intent.getAction())) {
                int newBitrate = intent.getIntExtra("bitrate", 0);
                if (recorderEngine != null) {
                    recorderEngine.updateBitrate(newBitrate);
                }
            } else if ("android.intent.action.TVU_FRESH_G_GALLARY".equals(intent.getAction())) {

                String file_path = intent.getStringExtra("file_path");

                if (ExternalSdManager.externalSdEnabled) {
                    // Keeps the leading '/' and drops the extension. For example, "/a/b/clip.ts"
                    // becomes "/clip", then "/clip.mp4", which is appended to the external SD
                    // path. The path must contain both '/' and a '.' after it, or substring
                    // throws.
                    String fileName = file_path.substring(file_path.lastIndexOf('/'),
                            file_path.lastIndexOf('.'));
                    fileName += ".mp4";
                    String destFilePath = ExternalSdManager.getExternalSdPath() + fileName;
                    ExternalSdManager.copyFileToExternalSd(file_path, destFilePath);

                    // From here on, the xml path and file name come from the copy on the external
                    // SD, not from the original file.
                    file_path = destFilePath;

                } else {
                    displayController.addToGallery(file_path);
                }

                // Sets the info xml beside the media file. For example, "/x/clip.mp4" gives
                // "/x/clip.xml" and fname "clip.mp4".
                String temp = file_path.substring(0, file_path.lastIndexOf("."));
                String path_substring = temp + ".xml";
                String fname = file_path.substring(file_path.lastIndexOf("/") + 1, file_path.length());

                Logger.debug(TAG, "temp = " + temp + ", path_substring=" + path_substring + ",fname=" + fname);
                infoXmlPath = path_substring;
                recordedFileName = fname;

                saveRecordingInfo();

            } else if ("android.intent.action.TVU_T_WARNING".equals(intent.getAction())) {
                String warning = intent.getStringExtra("warning");
                if (warning.startsWith("StartTransfer_Live")) {
                    TVUEngine.getInstance().setIsLive(true);
                    // The UUID timestamp is stored in whole seconds, and StopTransfer resets it to
                    // 0.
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

                    // Set before posting, so the UI thread sees the new state when it handles
                    // MSG_UPDATE_OBSERVER.
                    receiverState = 1;

                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE_OBSERVER;
                    msg.obj = warning;
                    uiHandler.sendMessage(msg);
                } else if (warning.startsWith("Message:")) {
                    // Takes everything after the first colon. "Message:a:b" shows "a:b".
                    String message = warning.substring(warning.indexOf(":") + 1);
                    popMessageView.showMessage(message);

                } else {
                    appendLog(warning);
                }

            } else if ("android.intent.action.TVU_T_NAME".equals(intent.getAction())) {
                String tokenName = intent.getStringExtra("t_name");
                TVUEngine.getInstance().native_set_token_name(tokenName);

                // The new name is kept in three places: the engine, preferences and
                // TVUTokenName.txt.
                settingsPrefs.edit().putString(getString(R.string.str_key_devicename_pref), tokenName).apply();

                TvuUtils.writeFileContent("TVUTokenName.txt", tokenName);

                appendLog("onReceive: new device name = " + tokenName);
                Logger.debug(TAG, "onReceive: new device name = " + tokenName);

            } else if ("r_send_message_action".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                String msgStr = bundle.getString("r_send_message_content");
                int msgLen = bundle.getInt("r_send_message_length");
                int msgType = bundle.getInt("r_send_message_type");

                execCommandFromRemote(msgStr);

                appendLog("msgStr:" + msgStr + ",msgLen:" + msgLen + ",msgType:" + msgType);
                Logger.debug(TAG, "msgStr:" + msgStr + ",msgLen:" + msgLen + ",msgType:" + msgType);
            } else if ("r_send_message_from_native".equals(intent.getAction())) {
                String message = intent.getStringExtra("r_send_message_content_from_native");
                // Any reply text containing "success" re-parses the token info before the message
                // is shown.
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

                popMessageView.showMessage(String.format(getString(R.string.str_unsupport_dji_tip),
                        djiModel, width, height));
            } else if ("DELAY_RESTART_APP".equals(intent.getAction())) {
                // Set before the restart so the activity's teardown can tell this exit apart from
                // a normal one.
                exitingToBackground = true;

                TvuUtils.restartApp(activityContext);
            } else if ("low_fps_change_resolution".equals(intent.getAction())) {
                // The UVC preview is stopped before the resolution switch, and only when a UVC
                // camera is in use.
                if (TvuUtils.uvcCameraEnabled) {
                    UvcCameraManager.getInstance().stopPreview();
                }

                changeResolution(new Integer[0]);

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
                // Starts as charging. On API 23 and later, only the CHARGING and FULL states keep
                // it true. Before that, only being plugged in keeps it true.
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

                // Integer percent. For example, level 45 with scale 50 gives 90. A missing scale
                // defaults to 100.
                batteryLevel = level * 100 / scale;
                // Redraws the battery display only when the percent or the charging state changed.
                if (lastBatteryLevel != batteryLevel || isCharging != lastCharging) {
                    cameraMenuList.showPhoneBattery(batteryLevel, batteryText, batteryIcon, isCharging);
                    lastBatteryLevel = batteryLevel;
                    lastCharging = isCharging;
                }
            } else if ("key_dji_info_change".equals(intent.getAction())) {
                updateBattery(intent);
            } else if ("dji_mode_status_changed".equals(intent.getAction())) {
                boolean isOpened = intent.getBooleanExtra("extra_dji_mode_status_changed",
                        false);
                Logger.debug(TAG, "onReceive: dji mode status changed = " + isOpened);

                // Local parse stays enabled while DJI mode is closed, or while parse threads
                // already exist.
                getLocalParseDialog().setLocalParseEnabled(!isOpened || LocalParseUtil.getInstance().hasThreads());
            } else if ("key_scale_reach_the_critical".equals(intent.getAction())) {
                boolean reached = intent.getBooleanExtra("extra_scale_reach_the_critical",
                        false);
                showScaleLimitMessage(reached);
            } else {
                // Every other registered action is treated as a device connection change, and the
                // camera image directory is deleted first.
                TvuUtils.deleteFile(TvuUtils.cameraImageDirPath);
                onDeviceConnectionChanged(intent.getAction());
            }

            // Called on every path except the early return above.
            broadcastDispatcher.onReceive(context, intent);
        }
    };


    // Worker thread that owns the local handler's looper.
    class LooperThread extends Thread {
        @Override
        public void run() {
            // Uses audio-level priority so this thread's messages are not delayed behind normal
            // work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Set up a looper to be used by handler.
            Looper.prepare();

            Thread.currentThread().setName("Thread-LocalThread");

            // Once the looper created, get a handler reference.
            if (localHandler == null) {
                localHandler = new RecorderHandler(Looper.myLooper());
            }

            // Loop through incoming messages so that we can do background work.
            Looper.loop();
        }

    }

    // The UI thread's handler.
    private Handler uiHandler;

    // UI relevant flags.

    private boolean resolutionChanged = false;

    private int receiverState = 0;
    private int idleCounter = 0;
    private int lastWidth = 0;
    private int lastHeight = 0;

    private int defaultWidth = SettingPanelView.defaultWidth;
    private int defaultHeight = SettingPanelView.defaultHeight;


    private Timer timer = null;
    private Timer sessionTimer = null;

    private String cameraId2;

    private FrameLayout rootLayout;
    private int previewWidth;
    private int previewHeight;
    private ImageView soundIcon;
    private BottomPanelController bottomPanel;
    private MainViewControlPanel adjustPanel;
    private PopMessageView popMessageView;
    private TextView infoText, infoText2, batteryText, hintText2, logText;
    private TextView statusText;
    private TextView labelText;
    private TextView confirmButton;
    private View controlPanel;
    private View bottomBar2;

    private ImageView callIcon, batteryIcon;
    private EditText editText;
    private RadioGroup radioGroup;
    private PopupWindow popupMenu;
    private TextView infoTextView;
    private Button actionButton;
    private BeautySeekbar beautySeekbar;
    private CameraMenuList cameraMenuList;

    private View nicknameLayout, mainPanelView, callButton;

    private ImagePopup imagePopup;
    private PopupWindow beautyPopup;

    private float lastTouchX, lastTouchY;
    private String nickName = "";

    private WaitingDialog loadingView;
    private TopInfoPanel mainViewController;

    private DrawLine drawLine;

    private SharedPreferences settingsPrefs, configPrefs;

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

    private void updateFlashlightIcon() {
        // Menu mode 1 has no flashlight.
        if (getMenuMode() == 1) {
            bottomPanel.setFlashlightEnabled(false);
        } else {
            bottomPanel.setFlashlightEnabled(true);
            // A stored value of 2 shows the torch-on icon. Anything else, including the default 1,
            // shows the off icon.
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

    private void resetSoundIcon() {
        vfbSoundOn = false;
        soundIcon.setImageResource(R.drawable.ic_vfb_sound_off);
        soundIcon.setVisibility(View.VISIBLE);
    }

    private void updateDebugVisibility() {
        // The infoText2 can be turned off by settings.
        TvuUtils.catchDebug = configPrefs.getBoolean("CATCH_DEBUG", false);
        if (TvuUtils.catchDebug) {
            infoText2.setVisibility(View.VISIBLE);
            logText.setVisibility(View.VISIBLE);
        } else {
            if (TvuUtils.showDebugInfo) {
                infoText2.setVisibility(View.VISIBLE);
            } else {
                infoText2.setVisibility(View.GONE);
            }

            logText.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a new thread only when none exists or the previous one has ended.
     */
    private void startLocalThread() {
        if ((looperThread == null) || (!looperThread.isAlive())) {
            looperThread = new LooperThread();
            looperThread.start();
        }
    }

    private void updateStartStopText() {
        // The button label follows TvuUtils.isStarted, so call this after that flag changes.
        if (TvuUtils.isStarted) {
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
            if (looperThread != null) {
                // Blocks the calling thread until the loop ends. Both references are cleared only
                // after a successful join.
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
        rootLayout.addView(nicknameLayout);
        callIcon = (ImageView) findViewById(R.id.input_nickname_close);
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
        // Shows the peer ID without its first two characters. The long-press copy takes this
        // trimmed text.
        infoTextView.setText(TVUEngine.getInstance().native_get_peerID().substring(2));
        callIcon.setOnClickListener(this);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug(TAG, "changed:key:" + key);
        }
    };

}
