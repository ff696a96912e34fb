package com.gardario.android.foxshow;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawScaleLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.foxshowcore.FoxShowPresenter;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.mainview.SliderMenuMessageType;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.osmo.OsmoMessageType;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.VideoEncoder;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import app.chat.engine.ChatEngine;
import java.util.Formatter;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        FoxShowView, CustomAdapt {

    public static SelectRView selectRView;
    /**
     * Starts as "N/A" so the first status tick always sees a change and reports the room list.
     */
    private static String lastSessionId = "N/A";
    /**
     * Set by toggleLiveStream and read by StatusCheckTask on the timer thread. Being static, it is
     * shared by every instance.
     */
    public static int liveRequestState;
    public static int liveStatusPending;
    public static boolean hasFreeStorage;
    public static int activityState = 0;
    public static boolean isFirstBitmap = false;
    private FrameLayout rootLayout;
    private PopMessageView popMessageView;
    private PlaybackState encoderHelper;
    private CameraMenuList cameraMenuList;
    private SavePowerPopView savePowerPopView;
    private TextView labelText;
    private TextView recordText;
    private TextView elapsedText;
    private TextView statusTextView;
    private TemperatureMonitor deviceInfo;
    private TextView fpsTextView;
    public int screenWidth;
    private TextView infoText;
    public int screenHeight;
    private FoxShowPresenter coreController;
    private boolean waitingToExit;
    private SharedPreferences settingsPrefs;
    private float firstPointerX;
    private BottomPanelController bottomPanel;
    private float firstPointerY;
    private ImageView callIcon;
    private float secondPointerX;
    private float secondPointerY;
    private WaitingDialog loadingView;
    private View controlView;
    private GestureDetector gestureDetector;
    private ImageView batteryIcon;
    private MainViewControlPanel adjustPanel;
    private CameraScale cameraScale;
    private Button actionButton;
    private TopInfoPanel mainViewController;
    private DrawLine drawLine;
    private DrawScaleLine drawScaleLine;
    private Button leftButton;
    private Button recordButton;
    private TextView infoText2;
    private VoiceCallManager voiceCallManager;
    private Handler uiHandler;
    StringBuilder logBuilder;
    private View controlsView;
    Formatter formatter;
    private AudioRecorder2 audioRecorder;
    private ImageView audioChannelIcon;
    private TextView bitrateTextView;
    private RadioGroup radioGroup;
    private int pendingLiveCheck = 0;
    private int videoHeight = SettingPanelView.defaultHeight;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int frameRate = SettingPanelView.defaultFramerate;
    private int cameraId = 1;
    private int currentMode = 0;
    private boolean focusFlashDone = false;
    private boolean autoStartEnabled = true;
    private boolean panningEnabled = false;
    private boolean autoPanEnabled = false;
    public TvuUtils displayController = null;
    private String currentUrl = null;
    private long lastEventTime = 0L;
    private boolean initialized = false;
    private boolean aesEnabled = false;
    private int focusTickCount = 0;
    private FrameProcessor objectTracker = null;
    long startTime = -1L;
    boolean longPressing = false;
    private boolean resolutionChanged = false;
    private int idleCounter = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Object tracking takes every touch event while it is on, so zoom, pan and the gesture
        // detector never see those events.
        if (TvuUtils.objectTrackEnabled) {
            this.objectTracker.onTouch(event);
            AnalyticsTracker.getInstance().logClick("TouchObjectTrackFocus");
            return true;
        }
        // Scale detector failures are logged and swallowed so the rest of the touch handling still
        // runs.
        try {
            if (TvuUtils.zoomSupported) {
                CameraScale.scaleDetector.onTouchEvent(event);
            }
        } catch (Exception e5) {
            Logger.debug("TVURecorderActivity", "Got mScaleGestureDetector exception");
        }
        this.gestureDetector.onTouchEvent(event);
        // Masking with 0xff drops the pointer index bits, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP arrive as 5 and 6.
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
                if (SettingPanelView.touchPanEnabled && !autoPanEnabled && longPressing) {
                    onTouchCrop(event.getX(), event.getY());
                    break;
                }

                if (PlaybackState.active && longPressing) {
                    encoderHelper.onTouchMove(event.getX(), event.getY());
                }

                // two fingers scale the preview
                if (TvuUtils.zoomSupported && (event.getPointerCount() >= 2)) {
                    try {
                        // Lines are drawn only while a scale gesture is in progress, that is,
                        // while scaleState is nonzero.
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
                    // Each move replaces the overlays instead of adding to them, so at most one
                    // pair is attached to rootLayout at a time.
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
                    if (SettingPanelView.touchPanEnabled && !autoPanEnabled) {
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
                if (TvuUtils.zoomSupported && event.getPointerCount() < 3) {
                    secondPointerX = event.getX(1);
                    secondPointerY = event.getY(1);
                    drawLine = new DrawLine(this, firstPointerX, firstPointerY, secondPointerX, secondPointerY, screenWidth, screenHeight);
                    drawScaleLine = new DrawScaleLine(this, firstPointerX, firstPointerY, secondPointerX, secondPointerY, screenWidth, screenHeight);
                    try {
                        Logger.debug("ONSCALE", "scale cause to draw,length:" + CameraScale.zoomRatio);
                        // A ratio of 0 is replaced by 100 before drawing, so the scale overlay
                        // never starts from zero.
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
            // Cancel and other actions are reported as unhandled.
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs and other windows, and the system bars are hidden again
        // each time.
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
        return mainViewController;
    }

    public boolean isModeOneActive() {
        return (TvuUtils.zoomSupported && (getMenuMode() == 1));
    }

    public boolean isModeZeroActive() {
        return (TvuUtils.zoomSupported && (getMenuMode() == 0));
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
        // The decoder is resumed for every message type, including ones that are not logged.
        VideoDecoder.getInstance2().resume();
    }

    public boolean isReadyState() {
        return autoStartEnabled;
    }

    public boolean isPanningEnabled() {
        return panningEnabled;
    }

    public void toggleLiveStream() {
        // A zero NTP offset is taken to mean the clock is not synchronized, and no request is
        // started.
        if (0L == TVUEngine.getInstance().native_post_ntp_offset()) {
            popMessageView.showMessageRes(R.string.tip_ntp_not_sync);
            return;
        }
        String peerId = TVUEngine.getInstance().native_get_R_peerID(SelectRView.getCurrentR());
        // A request already in flight blocks a second one. StatusCheckTask clears the flag once
        // liveRequestState is no longer 1.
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
            // Both branches mark a request as outstanding, and StatusCheckTask times it out
            // through its tick counter.
            liveRequestState = 1;
            requestParams = "http://127.0.0.1:5003/T_CMD?A=LIVE&PEERID=" + peerId + "&FORCE=0";
        } else {
            setLiveButtonStopping();
            liveRequestState = 1;
            requestParams = "http://127.0.0.1:5003/T_CMD?A=STOPLIVE&PEERID=" + peerId;
        }
        loadingView.showWithMessage(getString(R.string.msg_waiting));
        // Passes the state from before this call, so 0 asks to start and 1 asks to stop.
        selectRView.startStopR(TvuUtils.liveState);
        liveStatusPending = 1;
    }

    public void switchPanMode() {
        // Calls within 800 ms of the last accepted one are ignored. startTime starts at -1, so the
        // first call always passes.
        if (System.currentTimeMillis() - startTime < 800L) {
            return;
        } else {
            startTime = System.currentTimeMillis();
        }
        boolean manualSetChecked = false;
        if (autoPanEnabled || SettingPanelView.touchPanEnabled) {
            manualSetChecked = true;
        }
        String selectedPtzMode = settingsPrefs.getString(getString(R.string.str_key_pan_mode_pref),
                getString(R.string.pan_mode_manual));
        // Both English and Chinese labels are matched, so the check works in whichever language
        // the preference was stored.
        boolean isManualPtzSelected = selectedPtzMode.equalsIgnoreCase("Manual") || selectedPtzMode.equals("手动");
        boolean isAutoPtzSelected = selectedPtzMode.equalsIgnoreCase("Auto") || selectedPtzMode.equals("自动");
        TvuUtils.panModeChanged = true;
        // manualSetChecked ends false on every path, so the crop preference is always written as
        // false.
        if (manualSetChecked) {
            SettingPanelView.touchPanEnabled = false;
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
            // Shown only while live; the entry animation is used only in portrait.
            if (!TvuUtils.isLandscape) {
                displayController.animateTopEnter(controlView);
            }
            controlView.setVisibility(View.VISIBLE);
        }
    }

    private class ChatSessionTask extends TimerTask {
        @Override
        public void run() {
            // Fixed-size buffers filled by the native call; the room text is trimmed before
            // logging.
            byte[] roomBuffer = new byte[64];
            byte[] peerIdBuffer = new byte[64];
            byte[] codeBuffer = new byte[8];
            String sessionId = SessionManager.getUserId();
            // With no user id there is no native query and no rescheduling, so the task keeps its
            // current schedule.
            if (TextUtils.isEmpty(sessionId)) {
                Logger.error("TVURecorderActivity", "GetSessionTask: session is null, so return!");
                return;
            }
            long id = TVUEngine.getInstance().native_chat_get_info(sessionId, peerIdBuffer, codeBuffer, roomBuffer);
            // Rescheduling happens only when the returned id differs from the last one. A zero id
            // selects the 300000 ms period and any other id 5000 ms. An unchanged id is only
            // logged.
            if (lastEventTime == id) {
                Logger.debug("TVURecorderActivity", "getSessionTimerTask response code:" + TvuUtils.parseHexSuffix(id) + ", info :" + new String(roomBuffer).trim());
            } else {
                // poll slowly once a session exists, quickly otherwise
                startSessionTimer(0L, id == 0L ? 300000L : 5000L);
                lastEventTime = id;
            }
        }
    }

    public class CounterTimerTask extends TimerTask {
        private int count = 0;

        @Override
        public void run() {
            // Runs on the timer thread and hands the count to the UI handler as arg1. The count
            // starts at 0 and increases by one per run.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = count;
            uiHandler.sendMessage(msg);
            this.count++;
        }
    }

    public class MessageCounterSevenTask extends TimerTask {
        private int count = 0;

        @Override
        public void run() {
            // Works like CounterTimerTask but sends message 7.
            Message msg = Message.obtain();
            msg.what = 7;
            msg.arg1 = count;
            uiHandler.sendMessage(msg);
            this.count++;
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
                // This is equality, not >=, so finish() runs once after 180 consecutive ticks
                // spent waiting to exit. Any tick that is not waiting restarts the count.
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
            // Checked before the increment, so the first storage check runs on the eleventh tick
            // and then on every tenth. Messages 12 and 13 go out only when availability flips.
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
            if (deviceInfo != null) {
                deviceInfo.getTemperature();
            }
            // Only when audio and video recording are both active; with panning enabled, the ready
            // flag is cleared as well.
            if (AudioRecorder2.recordingActive && VideoEncoder.encoding) {
                setRecordEnabledFlag(true);
                if (isPanningEnabled()) {
                    setTvuReady(false);
                }
            }
            // Sent on every tick while either audio route is active, not only on a change.
            if (TvuUtils.bluetoothAudioActive || TvuUtils.phoneAudioActive) {
                Message msg = Message.obtain();
                msg.what = 18;
                uiHandler.sendMessage(msg);
            }
            // warn when the frame rate stays well below the configured one while live
            if (TvuUtils.liveState == 1 && TvuUtils.fpsMonitorState == 1) {
                // For example, 30 fps configured and 24 measured gives 6, which counts. Five such
                // ticks in a row post the low-power handling. The counter is cleared on the UI
                // thread when the posted runnable runs, not here.
                if ((frameRate - FramePreProcessor.currentFps) >= 5L) {
                    idleSeconds++;
                    if (idleSeconds == 5) {
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        idleSeconds = 0;
                                        handleLowPower();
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
                // While a live request is outstanding, the rest of this tick is skipped.
                // lastSessionId is left unchanged, so the room change is picked up again on a
                // later tick.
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
                    // While a start request is pending and the state is still 0, timeout message 5
                    // goes out once tickCounter passes 8, which is the tenth tick after counting
                    // starts. pendingLiveCheck == 1 sends it at once.
                    if ((liveStatusPending != 1 || tickCounter <= 8) && RecorderActivity.this.pendingLiveCheck != 1) {
                        tickCounter++;
                    } else {
                        RecorderActivity.this.pendingLiveCheck = 0;
                        tickCounter = 0;
                        Message msg11 = Message.obtain();
                        msg11.what = 5;
                        uiHandler.sendMessage(msg11);
                    }
                } else if (liveState != 1) {
                    tickCounter = 0;
                } else if (liveStatusPending != 1 || tickCounter <= 8) {
                    tickCounter++;
                } else {
                    tickCounter = 0;
                    Message msg12 = Message.obtain();
                    msg12.what = 6;
                    uiHandler.sendMessage(msg12);
                }
            } else {
                // With no request outstanding, the pending flag is cleared on each tick, which
                // lets toggleLiveStream send again.
                liveStatusPending = 0;
                tickCounter = 0;
            }
            if (voiceCallManager != null) {
                voiceCallManager.refreshCallState();
            }
            if (coreController != null && coreController.isCallActive()) {
                coreController.queryStatus();
            }
            boolean callActive = VoiceCallManager.callActive;
            // Messages 36 and 37 go out only when the call state changes, with aesEnabled holding
            // the last value seen.
            if (aesEnabled != callActive) {
                aesEnabled = callActive;
                Message msg = Message.obtain();
                msg.what = VoiceCallManager.callActive ? 36 : 37;
                uiHandler.sendMessage(msg);
            }

            boolean needShowSlideMenu = false;
            if (TvuUtils.zoomSupported || PlaybackState.active) {
                needShowSlideMenu = true;
            }
            Logger.debug("TVURecorderActivity", "needShowSlideMenu = " + needShowSlideMenu);
            // Posted only on a change and only while activityState is 4. A change seen in any
            // other state is sent once that state is reached.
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

    public class FocusFlashTask extends TimerTask {
        @Override
        public void run() {
            RecorderActivity.this.focusTickCount++;
            // Equality means message 8 is sent once, on the third run. The counter is never reset,
            // so later runs send nothing.
            if (RecorderActivity.this.focusTickCount == 3) {
                RecorderActivity.this.focusFlashDone = true;
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = RecorderActivity.this.focusTickCount;
                RecorderActivity.this.uiHandler.sendMessage(msg);
            }
        }
    }
}
