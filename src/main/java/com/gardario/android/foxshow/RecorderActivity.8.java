package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.bottomPanel.PressHoldTouchListener;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCRemoteInfo;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.recorder.VideoEncoder;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener,
        RequestIFrameCallback, MediaMindPresenter, FoxShowView, CustomAdapt {

    public static SelectRView selectRView;
    /**
     * These statics are shared by every instance. onLiveStarted resets both to 0.
     */
    public static int liveRequestState;
    public static int liveStatusPending;
    public static boolean globalFlag = false;

    private FrameLayout rootLayout;
    private RadioButton sdiRadio;
    private RadioButton receiverRadio;
    private PopMessageView popMessageView;
    private CameraMenuList cameraMenuList;
    private SavePowerPopView savePowerPopView;
    private TextView statusText;
    private TextView bitrateTextView;
    private TextView infoText;
    private TextView fpsTextView;
    private TextView menuStopText;
    private TextView bottomBar;
    private RecorderActivity activityContext;
    private TextView recordedTimeText;
    private TextView sideText;
    private TextView infoText2;
    private ImageView arrowImage;
    private ImageView focusIcon;
    private String recordType;
    private ImageView trackingIcon;
    private ImageView dockImageView;
    private BottomPanelController bottomPanel;
    private float lastTouchX;
    private ImageView audioChannelIcon;
    private float lastTouchY;
    private ImageView cameraSwitchImage;
    private ReverseGeocodeThread appSettings;
    private ImageView flashIcon;
    private View controlView;
    private ImageView beautyIcon;
    private MainViewControlPanel adjustPanel;
    private Button recordButton;
    private TopInfoPanel mainViewController;
    private Button liveButton;
    private Button leftButton;
    private TextView recordIndicatorText;
    private Button actionButton;
    private TextView hintText;
    private VoiceCallManager voiceCallManager;
    private TextView logText;
    public GLSurfaceView glSurfaceView;
    private Handler uiHandler;
    private AlertDialog alertDialog;
    private VideoRecorder recorderEngine;
    private View callLayout;
    private View bottomPanel2;
    private TextView callText;
    private AppCompatImageView appCompatImage;
    private ImageView sideIcon;
    private AudioProgressBar leftAudioBar;
    private AudioProgressBar rightAudioBar;
    private PopupWindow vfbPopup;
    private PopupWindow popupMenu;
    private TextView confirmButton;
    private PopupWindow beautyPopup;
    private RadioGroup vfbTypeGroup;
    private BeautySeekbar beautySeekbar;
    private RadioGroup receiverGroup;

    private Timer liveTimer = null;
    private Timer timer = null;
    private Timer recordingTimer = null;
    private Timer sessionTimer = null;

    private int videoWidth = SettingPanelView.defaultWidth;
    private int videoHeight = SettingPanelView.defaultHeight;
    private int lastWidth = 0;
    private int frameRate = SettingPanelView.defaultFramerate;
    /**
     * 5 * 1024 * 1024 = 5,242,880.
     */
    private int maxFileSize = 5 * 1024 * 1024;
    private int cameraId = 1;
    private int topInset = 0;

    private RecorderHandler localHandler = null;

    private boolean autoStartEnabled = true;
    private boolean autoPanEnabled = false;

    public TvuUtils displayController = null;

    private boolean recorderPaused = false;
    private boolean initDone = false;
    private boolean paused = false;

    private FrameProcessor objectTracker = null;

    long lastActionTime = -1L;

    // "sdi" or "receiver"
    private String rvfSource = "sdi";
    private String selectedReceiver = "";

    private View.OnClickListener sdiClickListener = v -> {
        vfbTypeGroup.check(R.id.vfb_item_sdi);
        rvfSource = "sdi";
    };

    private View.OnClickListener receiverClickListener = v -> {
        vfbTypeGroup.check(R.id.vfb_item_receiver);
        rvfSource = "receiver";
    };

    private View.OnClickListener confirmClickListener = v -> {
        // flagB0 picks the action: finish the running session, or start an RVF connection to the
        // chosen receiver. The popup closes either way.
        if (TvuUtils.flagB0) {
            finishRecordingSession();
        } else {
            startRvfConnection(selectedReceiver);
        }
        vfbPopup.dismiss();
    };

    /**
     * Runs on the Timer thread and only posts to uiHandler. arg1 counts seconds from 0 for this
     * task instance, so a new task restarts the count.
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
     * Same per-second counter as CounterTimerTask but posted as what 7. It is scheduled by
     * toggleRecording for the recording clock.
     */
    public class MessageCounterSevenTask extends TimerTask {

        private int count = 0;

        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 7;
            msg.arg1 = count;
            count += 1;
            RecorderActivity.this.uiHandler.sendMessage(msg);
        }

    }

    public class FocusFlashTask extends TimerTask {
        @Override
        public void run() {
            // The counter is never reset here, so after the third tick the equality never holds
            // again and the message goes out once per reset.
            RecorderActivity.this.focusTickCount++;
            // notify once after the third tick
            if (RecorderActivity.this.focusTickCount == 3) {
                RecorderActivity.this.focusTimeout = true;
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = RecorderActivity.this.focusTickCount;
                RecorderActivity.this.uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The what codes in these senders must match the cases the handler switches on.
     */
    private void sendRecordingStopMessage() {
        Message msg = Message.obtain();
        msg.what = 29;
        uiHandler.sendMessage(msg);
    }

    private void sendRecordingFailedMessage() {
        Message msg = Message.obtain();
        msg.what = 21;
        uiHandler.sendMessage(msg);
    }

    private void sendUpdateUiMessage() {
        Message msg = Message.obtain();
        msg.what = 28;
        uiHandler.sendMessage(msg);
    }

    private void sendOverlayMessage() {
        Message msg = Message.obtain();
        msg.what = 30;
        // This goes to localHandler, not uiHandler. localHandler starts as null and must be
        // assigned before this is called.
        localHandler.sendMessage(msg);
    }

    private void sendRefreshMessage() {
        uiHandler.sendEmptyMessage(32);
    }

    private void sendResolutionInfo() {
        // Video width and height go out as 0 unless advancedOptionB is on.
        TVUCCRemoteInfo.sendResolutionToMsgPipe(displayController.screenWidth, displayController.screenHeight,
                SettingPanelView.advancedOptionB ? videoWidth : 0, SettingPanelView.advancedOptionB ? videoHeight : 0,
                autoPanEnabled);
    }

    private void onLiveStopped() {
        TvuUtils.counterB = 0;
        leftButton.setEnabled(true);
        // Controls stay locked if recording (counterC == 1), a peer call or flagB0 still needs
        // them locked. leftButton is re-enabled in every case.
        if (TvuUtils.counterC != 1 && !VoiceCallManager.peerCallActive && !TvuUtils.flagB0) {
            flashIcon.setEnabled(true);
            bottomPanel2.setEnabled(true);
            bottomPanel2.setAlpha(1f);
            sideIcon.setEnabled(true);
            sideIcon.setAlpha(1f);
            cameraSwitchImage.setEnabled(true);
            actionButton.setEnabled(true);
        }
        Message msg = Message.obtain();
        msg.what = 5;
        uiHandler.sendMessage(msg);
        // The push is stopped only when one is running, so this path can run after a push has
        // already ended.
        if (StreamManager.getInstance().isPushing()) {
            StreamManager.getInstance().stopPush2();
        }
        cancelMyTimer();
        // Cleared here and set in onLiveStarted, so it is true only while live.
        FramePreProcessor.thumbnailBusy = false;
        if (recorderEngine != null) {
            recorderEngine.setOrientation(maxFileSize);
        }
    }

    private void onLiveStarted() {
        TvuUtils.counterB = 1;
        liveRequestState = 0;
        liveStatusPending = 0;
        liveButton.setEnabled(true);
        liveButton.setBackgroundResource(R.drawable.button_stop_r);
        leftButton.setEnabled(false);
        flashIcon.setEnabled(false);
        bottomPanel2.setEnabled(false);
        bottomPanel2.setAlpha(0.3f);
        sideIcon.setEnabled(false);
        sideIcon.setAlpha(0.3f);
        cameraSwitchImage.setEnabled(false);
        actionButton.setEnabled(false);
        statusText.setText(SelectRView.getCurrentR());
        menuStopText.setText(R.string.menu_stop_r);
        infoText.setText(getText(R.string.live_status_live));
        infoText.setTextColor(getResources().getColor(R.color.white));
        infoText.setBackgroundResource(R.drawable.live_info_bg_live);
        // The null check keeps repeated starts from stacking timers. The first tick arrives at
        // once with arg1 = 0.
        if (liveTimer == null) {
            liveTimer = new Timer("Timer-MyTimerTask");
            liveTimer.schedule(new CounterTimerTask(), 0L, 1000L);
        }
        FramePreProcessor.thumbnailBusy = true;
    }

    private void resumeRecorderIfNeeded() {
        if (recorderPaused && recorderEngine != null) {
            recorderEngine.stop2();
        }
    }

    public void hideTopPanel() {
        if (controlView.getVisibility() == View.VISIBLE) {
            // The exit animation runs only in portrait. The view is hidden in both orientations.
            if (!TvuUtils.isLandscape) {
                displayController.animateTopExit(controlView);
            }
            controlView.setVisibility(View.INVISIBLE);
        }
    }

    public void showHangupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(String.format(getString(R.string.str_hangup_voip_tip),
                voiceCallManager.getIncomingCaller())).setCancelable(false)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {
                    // Outgoing audio stops before all calls are hung up. The dialog cannot be
                    // cancelled by an outside touch, only by its buttons.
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
            int rightDrawable = mainViewController.getSelectRView().getCompoundDrawablesRelative()[0].getIntrinsicWidth();
            Logger.debug("TVURecorderActivity", "showSelectRPanel: top view w*h = " + topViewWidth + " * " + topViewHeight
                    + ", drawableWidth=" + rightDrawable);
            selectRView.buildRadioList();
            int menuMaxHeight = displayController.screenHeight;
            int menuHeight = (menuMaxHeight - topViewHeight - arrowHeight - topInset - bottomBarHeight) * 3 / 5;
            // The landscape popup takes two fifths of the screen height, e.g. 432 px on a 1080 px
            // screen.
            popupMenu.setHeight(menuMaxHeight * 2 / 5);
            popupMenu.setWidth(topViewWidth - rightDrawable);
            int loc[] = new int[2];
            controlView.getLocationOnScreen(loc);
            // Gravity.TOP leaves the horizontal axis unset, so the popup is centred and x is an
            // offset from screen centre. Subtracting half the screen and adding half the top view
            // lines the popup up with the view's centre. The extra half drawable width offsets the
            // width cut at 356. For example, loc[0]=600, screen 2340, view 1000 and drawable 40
            // give 600-1170+500+20 = -50, minus cutoutSize.
            int x = loc[0] - displayController.screenWidth / 2 + topViewWidth / 2 + rightDrawable / 2
                    - displayController.cutoutSize;
            popupMenu.showAtLocation(controlView, Gravity.TOP, x,
                    topViewHeight + topInset / 2);
            arrowImage.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            selectRView.buildRadioList();
            // In portrait the popup takes three tenths of the screen height and is centred over
            // the root layout.
            popupMenu.setHeight(displayController.screenHeight * 3 / 10);
            popupMenu.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    public void showVfbPopup() {
        // The method toggles, and a second call while the popup is shown only dismisses it.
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
            // Paired with showOverlay in the dismiss listener, so the overlay returns however the
            // popup closes.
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
            timer.start();
            vfbPopup.setTouchInterceptor(new PressHoldTouchListener(timer));
            // Every close path lands here: timeout, outside touch or confirm. Cancelling the timer
            // stops a later onFinish from acting on a newer popup.
            vfbPopup.setOnDismissListener(()-> {
                timer.cancel();
                bottomPanel.getVfbButton().setImageResource(R.drawable.ic_bottom_control_vfb_bg_normal);
                bottomPanel.getVfbButton().setEnabled(true);
                vfbPopup = null;
                showOverlay();});
            vfbTypeGroup = rvView.findViewById(R.id.group_vfb_type);
            sdiRadio = rvView.findViewById(R.id.vfb_item_sdi);
            receiverRadio = rvView.findViewById(R.id.vfb_item_receiver);
            // Any value other than "receiver" selects SDI.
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
            String rooms = ChatEngine.getRoomList();
            receiverGroup.clearCheck();
            // The room list is comma separated. Empty entries are skipped, so "a,,b" gives two
            // buttons.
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
                    // Each room adds a button followed by a divider view, so children alternate.
                    // The loops below test instanceof before changing the text colour.
                    receiverGroup.addView(radioButton);
                    receiverGroup.addView(line, layoutParams);
                    // The match ignores case. It is checked before the listener is attached at
                    // 446, so restoring the selection does not fire checkedChangeListener.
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
            // Confirm is enabled here only when the saved receiver is still in the room list.
            // Otherwise it keeps the state the layout gives it.
            if (registered) {
                confirmButton.setEnabled(true);
                // While flagB0 is set, confirm finishes the session instead of starting one, so
                // source and receiver choices are greyed and locked.
                if (TvuUtils.flagB0) {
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
        // Returns early when tracking is off, so repeated calls do nothing.
        if (!TvuUtils.objectTrackingEnabled) {
            return;
        }
        objectTracker.stopTracking();
        trackingIcon.setImageResource(R.drawable.ic_bottom_control_object_tracking_bg_normal);
        TvuUtils.objectTrackingEnabled = false;
    }

    public void switchToNativeCameraView() {
        Logger.debug("TVURecorderActivity", "switchToNativeCameraView ");
        // Posted to the UI thread so camera callbacks on other threads can call it.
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
                // The surface is refit to the video size only when flagB0 is clear.
                if (!TvuUtils.flagB0) {
                    displayController.fitSurfaceView(glSurfaceView, videoWidth, videoHeight);
                }
                bottomPanel.setFlashlightEnabled(true);
                cameraMenuList.updateCameraEnabled(true);
                focusIcon.setEnabled(false);
                // A ready DJI product takes precedence over a connected UVC camera.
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
        if (TvuUtils.flagN && !TvuUtils.flagO) {
            popMessageView.showMessageRes(R.string.str_disable_record_under_hevc);
            return;
        }
        if (TvuUtils.counterC == 0) {
            if (TvuUtils.counterB == 1) {
                // Recording cannot start while live if the measured fps falls five or more below
                // the configured rate. For example, 30 configured and 24 measured gives 6 and is
                // refused, while 26 gives 4 and is allowed.
                long diff = frameRate - FramePreProcessor.currentFps;
                if (diff >= 5) {
                    popMessageView.showMessageRes(R.string.tip_system_not_power);
                    return;
                }
            }
            // With no free storage the button is only greyed. counterC stays 0, so the next press
            // checks again.
            if (!VideoEncoder.hasFreeStorage()) {
                recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
                return;
            }
            // counterC is set before the rest of the UI changes, so it already reads as recording.
            // The stop branch and onLiveStopped test it to decide whether controls may be
            // re-enabled.
            TvuUtils.counterC = 1;
            recordButton.setEnabled(false);
            flashIcon.setEnabled(false);
            bottomPanel2.setEnabled(false);
            bottomPanel2.setAlpha(0.3f);
            sideIcon.setEnabled(false);
            sideIcon.setAlpha(0.3f);
            cameraSwitchImage.setEnabled(false);
            actionButton.setEnabled(false);
            cameraMenuList.updateCameraEnabled(false);
            focusIcon.setEnabled(false);
            // Native recording starts only for this record type. The stop branch tests recordType
            // again, so it must not change between start and stop or the native stop is skipped.
            if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
                TVUEngine.getInstance().native_recording_start();
            }
            // Each start creates a new timer without a null check. The stop branch cancels it
            // through cancelRecordingTimer before another start can run.
            recordingTimer = new Timer("Timer-recording_timer");
            recordingTimer.schedule(new MessageCounterSevenTask(), 0L, 1000L);
            // Only one ReverseGeocodeThread runs. The stop branch stops it and clears the field so
            // the next start creates a fresh one.
            if (appSettings == null) {
                appSettings = new ReverseGeocodeThread();
                appSettings.start();
            }
            adjustPanel.showStopRecordState();
        } else {
            TvuUtils.counterC = 0;
            cancelRecordingTimer();
            if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
                TVUEngine.getInstance().native_recording_stop();
            }
            fpsTextView.setVisibility(View.INVISIBLE);
            recordButton.setEnabled(false);
            recordButton.setBackgroundResource(R.drawable.button_record_bg_style);
            recordButton.setEnabled(true);
            cameraMenuList.updateCameraEnabled(true);
            // Controls come back only when live is off, no peer call is active and flagB0 is
            // clear. This mirrors onLiveStopped, which tests counterC instead.
            if (TvuUtils.counterB != 1 && !VoiceCallManager.peerCallActive
                    && !TvuUtils.flagB0) {
                flashIcon.setEnabled(true);
                bottomPanel2.setEnabled(true);
                bottomPanel2.setAlpha(1f);
                sideIcon.setEnabled(true);
                sideIcon.setAlpha(1f);
                cameraSwitchImage.setEnabled(true);
                actionButton.setEnabled(true);
            }
            if (appSettings != null) {
                appSettings.stopThread();
                appSettings = null;
            }
            adjustPanel.showStartRecordState();
            recordIndicatorText.setVisibility(View.INVISIBLE);
        }
    }

    public void setLiveButtonStarting() {
        // The button stays disabled until onLiveStarted re-enables it.
        liveButton.setEnabled(false);
        liveButton.setBackgroundResource(R.drawable.button_start_r_bg_style);
        if (TvuUtils.flagD) {
            // The blank line separates each start attempt in the on-screen log.
            logText.append("\n");
            appendLog("Click to start live...");
        }
    }

    public void setLiveButtonStopping() {
        liveButton.setEnabled(false);
        liveButton.setBackgroundResource(R.drawable.button_stop_r_bg_style);
        if (TvuUtils.flagD) {
            appendLog("Click to stop live...");
        }
    }
}
