package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.osmo.OsmoMessageType;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.VideoEncoder;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import app.chat.engine.ChatEngine;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener,
        MediaMindPresenter, RequestIFrameCallback, CancelAdapt {

    private static String netType = "N/A";

    public static int livePusherBusy;

    public static int liveSecondTotal;

    public static boolean storageAvailable;

    private static final String TAG = "TVURecorderActivity";

    private Timer cameraTimer = null;
    private Timer recordTimer = null;
    private Timer chatTimer = null;

    private int osmoState = 0;

    public TvuUtils cameraConfig = null;

    private int previewWidth = SettingPanelView.defaultWidth;
    private int previewHeight = SettingPanelView.defaultHeight;

    private int CAMERA_MODE = 0;
    private int HEIGHT = 0;

    private int FRAME_REQUIRED_RATE = SettingPanelView.defaultFramerate;

    private int topStickiness = 0;
    private int bottomStickiness = 0;

    private Handler mHandler;

    private float startX;
    private float startY;

    public GLSurfaceView glSurfaceView;
    private Button propertiesButton;
    private Button recordButton;
    private Button btnMode;
    private Button btnExit;
    private Button btnAccount2;

    private TextView batteryButton;
    private TextView batteryPercentTextView;
    private TextView previewResolutionView;
    private TextView recordRedRoundView;
    private TextView labelText;
    private TextView rtmpStatusText;
    private TextView resolutionText;
    private TextView voiceTextView;
    public TextView infoTextView;
    private TextView tipTextView;
    private CameraMenuList cameraMenuList;

    private ImageView flashLightButton;
    private ImageView flagImage;
    private ImageView pip_switch_image_view;
    private ImageView statusImageView;
    private ImageView signalImageView;
    private ImageView trackingImageView;
    private ImageView tvu_icon;
    private ImageView osmoStatusIcon;
    private FrameLayout osmo_image_view;
    private View cameraOverlayView;

    private ReverseGeocodeThread streamLocThread;

    private WaitingDialog waitingDialog;

    private VoiceCallManager voiceCallManager;

    private PopMessageView popMessageView;

    private TemperatureMonitor temperatureMonitor;

    private ImagePopup imagePopup;

    private PopupWindow popupWindow;

    private SettingPanelView settingPanelView;

    private SharedPreferences tvuccPreferences;
    private SharedPreferences sharedPrefs;

    private String recordType;

    private boolean delayElapsed = false;

    private boolean isInitialized = false;

    private long lastChatInfo = 0L;

    private boolean isUsbFinishOnIdle;

    private boolean needResumeRecordWhenIdle = false;

    private int delayTicks = 0;

    private FrameProcessor objectTracker = null;

    private int periodCount = 0;

    public void clearCameraOverlay() {
        // objectTracker is used only while flagK is set, so it must exist whenever the flag is
        // true.
        if (!TvuUtils.flagK) {
            return;
        }
        objectTracker.stop();
        if (tvu_icon != null) {
            tvu_icon.setVisibility(View.VISIBLE);
            trackingImageView.setVisibility(View.GONE);
        }
        TvuUtils.flagK = false;
    }

    public void updatePopupLayout() {
        // View sizes read below are 0 until the views have been laid out; orientations other than
        // landscape and portrait leave the popup untouched.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int osmo_h = pip_switch_image_view.getHeight();
            int exit_h = btnExit.getHeight();
            int exit_w = btnExit.getWidth();
            int button_h = batteryButton.getHeight();
            // Height is 3/5 of the screen height left after the exit button, the pip view, the
            // bottom margin and the battery view. Example: 1080 - 120 - 100 - 0 - 80 = 780, giving
            // 468.
            int h = (cameraConfig.screenHeight - exit_h - osmo_h - bottomStickiness - button_h) * 3 / 5;
            popupWindow.setHeight(h);
            int[] location = new int[2];
            btnExit.getLocationOnScreen(location);
            // With Gravity.CENTER the offsets are measured from the screen center; this centers
            // the popup over the exit button and shifts it left by the cutout size.
            int x = (location[0] - cameraConfig.screenWidth
                    / 2) + exit_w / 2 - cameraConfig.cutoutSize;
            // Places the popup's center half its height above the stacked views. With the numbers
            // above: 540 - 300 - 234 = 6.
            int y = (cameraConfig.screenHeight / 2 - exit_h - osmo_h - bottomStickiness - button_h - h / 2);
            settingPanelView.updateResolutionText();
            popupWindow.showAtLocation(pip_switch_image_view, Gravity.CENTER, x, y);
            pip_switch_image_view.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            popupWindow.setHeight((int) (cameraConfig.screenHeight * 3 / 10));
            popupWindow.showAtLocation(osmo_image_view, Gravity.CENTER, 0, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateResolutionPref(OsmoMessageType osmoMessageType) {
        switch (osmoMessageType) {
            case OSMO_MESSAGE_SUPPORT_1080P_STREAM:
                appendLog(DjiStatusManager.getInstance().getProductModelName() + " support 1080P");
                break;
            case OSMO_MESSAGE_NOT_SUPPORT_1080P_STREAM:
                appendLog(DjiStatusManager.getInstance().getProductModelName() + " not support 1080P");
                break;
        }
        // The decoder is resumed for every message type, not only the two 1080P cases.
        VideoDecoder.getInstance2().resume();
    }

    public void switchToNativeCameraView() {
        Logger.debug(TAG, "switchToNativeCameraView ");
        // Posted to the UI thread so the method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraMenuList.updateFlashlightVisibility(true);
                cameraMenuList.setExternalCameraLineVisible(false);
                cameraMenuList.setCameraLineVisible(true);
                setNoSignalBackground(false);
            }
        });
    }

    public void switchToThirdPartyCameraView() {
        Logger.debug(TAG, "switchToThirdPartyCameraView ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraConfig.fitSurfaceView(glSurfaceView, previewWidth, previewHeight);
                cameraMenuList.updateFlashlightVisibility(true);
                cameraMenuList.updateCameraEnabled(true);
                flashLightButton.setEnabled(false);
                cameraMenuList.setExternalCameraLineVisible(true);
                if (DjiStatusManager.getInstance().isProductReady()) {
                    showOverlay();
                    osmoStatusIcon.setVisibility(View.VISIBLE);
                    cameraOverlayView.setVisibility(View.GONE);
                } else if (UvcCameraManager.getInstance().isConnected()) {
                    popMessageView.showMessageRes(R.string.str_switch_to_uvccamera);
                    setNoSignalBackground(false);
                }
            }
        });
    }

    private class SessionPollTask extends TimerTask {
        @Override
        public void run() {
            byte[] info = new byte[64];
            byte[] respInfoType = new byte[64];
            byte[] respCodeBytes = new byte[8];
            String userSession = SessionManager.getUserId();
            if (TextUtils.isEmpty(userSession)) {
                Logger.error(TAG, "GetSessionTask: session is null, so return!");
                return;
            }
            // The native call fills the three caller-sized buffers (64, 64 and 8 bytes); trim()
            // strips the unused zero padding of info before logging.
            long response_code = TVUEngine.getInstance().native_chat_get_info(userSession,
                    respInfoType, respCodeBytes, info);
            // The first call starts lastChatInfo at 0, so a first response of 0 only logs and
            // never reschedules; only a change in the response code restarts the timer.
            if (lastChatInfo == response_code) {
                Logger.debug(TAG, "getSessionTimerTask response code:"
                        + TvuUtils.parseHexSuffix(response_code)
                        + ", info :" + new String(info).trim());
            } else {
                // Poll slowly once the session info is fine, retry quickly otherwise
                long delay;
                if (response_code == 0L) {
                    delay = 300000L;
                } else {
                    delay = 5000L;
                }
                // Reschedules from this timer thread; lastChatInfo is stored afterwards, so the
                // same code is not rescheduled twice.
                startSessionTimer(0L, delay);
                lastChatInfo = response_code;
            }
        }
    }

    public class TickTask extends TimerTask {
        private int taskCount = 0;

        @Override
        public void run() {
            // Runs on the timer thread; the message hands the tick to mHandler, with arg1 counting
            // runs from 0.
            Message localMessage = Message.obtain();
            localMessage.what = 1;
            localMessage.arg1 = taskCount;
            taskCount += 1;
            OldRecorderActivity.this.mHandler.sendMessage(localMessage);
        }
    }

    public class CounterTask extends TimerTask {
        private int taskCount = 0;

        @Override
        public void run() {
            // Sent every second from the start of recording, so arg1 is the elapsed whole seconds,
            // starting at 0.
            Message localMessage = Message.obtain();
            localMessage.what = 7;
            localMessage.arg1 = taskCount;
            taskCount += 1;
            OldRecorderActivity.this.mHandler.sendMessage(localMessage);
        }
    }

    /**
     * counterC holds the recording state: 0 idle, 1 recording. recordType must be non-null before
     * this is called.
     */
    public void toggleRecording() {
        if (TvuUtils.counterC == 0) {
            // Refuses to start when counterB is 1 and the frame rate already falls 5 or more below
            // the target, the same rule that later stops recording.
            if (TvuUtils.counterB == 1
                    && FRAME_REQUIRED_RATE - FramePreProcessor.currentFps >= 5) {
                popMessageView.showMessageRes(R.string.tip_system_not_power);
                return;
            }
            if (!VideoEncoder.hasFreeStorage()) {
                recordButton
                        .setBackgroundResource(R.drawable.button_full_record_grey);
                return;
            }
            // The state is set before the controls are locked so a second call takes the stop
            // branch.
            TvuUtils.counterC = 1;
            recordButton.setEnabled(false);
            propertiesButton.setEnabled(false);
            btnMode.setEnabled(false);
            btnExit.setEnabled(false);
            btnAccount2.setEnabled(false);
            cameraMenuList.updateCameraEnabled(false);
            flashLightButton.setEnabled(false);
            // The native recorder is started and stopped only for the MP4 audio-video type; other
            // types still run the timer.
            if (recordType
                    .equals(getString(R.string.recordtype_options_mp4_av))) {
                TVUEngine.getInstance().native_recording_start();
            }
            recordTimer = new Timer("Timer-recording_timer");
            recordTimer.schedule(new CounterTask(), 0L, 1000L);
            // Only one geocode thread runs; it is quit and cleared when recording stops.
            if (streamLocThread == null) {
                streamLocThread = new ReverseGeocodeThread();
                streamLocThread.start();
            }
        } else {
            TvuUtils.counterC = 0;
            cancelRecordingTimer();
            if (recordType
                    .equals(getString(R.string.recordtype_options_mp4_av))) {
                TVUEngine.getInstance().native_recording_stop();
            }
            // 更新界面
            recordRedRoundView.setVisibility(View.INVISIBLE);
            recordButton.setEnabled(false);
            recordButton
                    .setBackgroundResource(R.drawable.button_record_bg_style);
            recordButton.setEnabled(true);
            cameraMenuList.updateCameraEnabled(true);
            // Other controls stay locked while counterB is 1, a peer call is active or flagB0 is
            // set.
            if (TvuUtils.counterB != 1
                    && !VoiceCallManager.peerCallActive
                    && !TvuUtils.flagB0) {
                propertiesButton.setEnabled(true);
                btnMode.setEnabled(true);
                btnExit.setEnabled(true);
                btnAccount2.setEnabled(true);
            }
            if (streamLocThread != null) {
                streamLocThread.quit();
                streamLocThread = null;
            }
        }
    }

    public class PeriodicCheckTask extends TimerTask {
        private int taskCount = 0;
        private boolean currentStorageStatus = false;
        private int osmoCounter = 0;
        private int lowPowerCount = 0;

        @Override
        public void run() {
            // Finish the activity after 180 idle ticks
            if (isUsbFinishOnIdle) {
                periodCount++;
                // Uses == so finish() is called once; periodCount keeps growing afterwards and
                // resets to 0 whenever the flag is cleared.
                if (periodCount == 180) {
                    finish();
                }
            } else {
                periodCount = 0;
            }
            getSharedPreferences("msg_pipe_sp", MODE_PRIVATE)
                    .edit()
                    .putBoolean("msg_pipe_connection",
                            TVUEngine.getInstance().IsMsgPipeConnectSuccess())
                    .apply();

            // taskCount starts at 0 and is raised after this check, so storage is first checked on
            // the 11th tick and then every 10th tick.
            if (taskCount == 10) {
                taskCount = 0;
                currentStorageStatus = VideoEncoder.hasFreeStorage();
                // Messages 12 and 13 are sent only on a change; storageAvailable starts false, so
                // free storage at the first check sends 13.
                if (storageAvailable != currentStorageStatus) {
                    storageAvailable = currentStorageStatus;
                    if (!currentStorageStatus) {
                        Message message = Message.obtain();
                        message.what = 12;
                        mHandler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.what = 13;
                        mHandler.sendMessage(message);
                    }
                }
            }

            taskCount++;

            if (temperatureMonitor != null) {
                temperatureMonitor.getTemperature();
            }
            if (AudioRecorder2.recordingActive && VideoEncoder.encoding) {
                setAudioEnabled(true);
                if (isPreviewEnabled()) {
                    setPreviewEnabled(false);
                }
            }
            if (TvuUtils.flagD
                    || TvuUtils.flagE) {
                Message localMessage3 = Message.obtain();
                localMessage3.what = 18;
                mHandler.sendMessage(localMessage3);
            }
            // A run of 5 consecutive ticks whose frame rate falls at least 5 below the target
            // stops recording on the main thread; one good tick resets the run. Example: target
            // 30, current 24 gives a gap of 6, which counts.
            if (TvuUtils.counterB == 1
                    && TvuUtils.counterC == 1) {
                if (FRAME_REQUIRED_RATE - FramePreProcessor.currentFps >= 5) {
                    lowPowerCount++;
                    if (lowPowerCount == 5) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                lowPowerCount = 0;
                                toggleRecording();
                                cameraMenuList.updateCameraEnabled(true);
                                popMessageView.showMessageRes(R.string.tip_system_not_power);
                            }
                        });
                    }
                } else {
                    lowPowerCount = 0;
                }
            }

            // While livePusherBusy is 1, a changed room list is neither stored nor reported, and
            // the early return skips every later check in this tick, including the voice call
            // refresh and peer call tracking.
            String str = ChatEngine.getRoomList();
            if (!netType.equals(str)) {
                if (livePusherBusy == 1) {
                    return;
                }
                // netType starts as "N/A", so the first room list read always differs and is
                // reported: an empty list sends 4, any other sends 3.
                netType = str;
                if (TextUtils.isEmpty(str)) {
                    Message localMessage8 = Message.obtain();
                    localMessage8.what = 4;
                    mHandler.sendMessage(localMessage8);
                } else {
                    Message localMessage9 = Message.obtain();
                    localMessage9.what = 3;
                    mHandler.sendMessage(localMessage9);
                }
            }
            if (livePusherBusy == 1) {
                int mode = TvuUtils.counterB;
                if (mode == 0) {
                    // osmoCounter must exceed 8, so message 5 needs at least 9 counted ticks with
                    // liveSecondTotal at 1; osmoState 1 sends it at once and is cleared with the
                    // counter.
                    if ((liveSecondTotal == 1 && osmoCounter > 8)
                            || osmoState == 1) {
                        osmoState = 0;
                        osmoCounter = 0;
                        Message localMessage4 = Message.obtain();
                        localMessage4.what = 5;
                        mHandler.sendMessage(localMessage4);
                    } else {
                        osmoCounter += 1;
                    }
                } else if (mode == 1) {
                    if (liveSecondTotal == 1 && osmoCounter > 8) {
                        osmoCounter = 0;
                        Message localMessage5 = Message.obtain();
                        localMessage5.what = 6;
                        mHandler.sendMessage(localMessage5);
                    } else {
                        osmoCounter += 1;
                    }
                } else {
                    osmoCounter = 0;
                }
            } else {
                liveSecondTotal = 0;
                osmoCounter = 0;
            }
            if (voiceCallManager != null) {
                voiceCallManager.refreshCallState();
            }

            boolean peerCallActive = VoiceCallManager.peerCallActive;
            // Edge triggered: 36 is sent when a peer call starts and 37 when it ends. The flag
            // starts false, so nothing is sent until a call first becomes active.
            if (needResumeRecordWhenIdle != peerCallActive) {
                needResumeRecordWhenIdle = peerCallActive;
                if (VoiceCallManager.peerCallActive) {
                    Message localMessage5 = Message.obtain();
                    localMessage5.what = 36;
                    mHandler.sendMessage(localMessage5);
                } else {
                    Message localMessage5 = Message.obtain();
                    localMessage5.what = 37;
                    mHandler.sendMessage(localMessage5);
                }
            }
        }
    }

    public class DelayCountTask extends TimerTask {
        @Override
        public void run() {
            delayTicks++;
            // delayTicks is never reset, so message 8 is sent exactly once, on the third tick.
            if (delayTicks == 3) {
                delayElapsed = true;
                Message localMessage = Message.obtain();
                localMessage.what = 8;
                localMessage.arg1 = delayTicks;
                mHandler.sendMessage(localMessage);
            }
        }
    }
}
