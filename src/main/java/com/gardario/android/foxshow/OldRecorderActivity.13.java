package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.localparse.DecoderStruct;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.RecorderController;
import com.gardario.android.foxshow.recorder.VideoEncoder;
import com.gardario.android.foxshow.render.VideoRenderer;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        CancelAdapt {
    public GLSurfaceView glSurfaceView;

    private FrameLayout previewContainer;
    private Button snapshotButton;
    private TextView connectingText;
    private ImageView connectingImage;
    private AlertDialog alertDialog;
    private Button recordButton;
    private TextView recordingIndicator;
    private LocalParseDialog localParseDialog;
    private Button accountButton, modeButton, accountButton2;
    private Button exitButton;
    private ImageView flashButtonImage;
    private TextView statusText;
    private ImageView cameraPreviewView;
    private PopupWindow popupWindow;
    private PopupWindow leftPopupWindow;
    private ImagePopup imagePopup;
    private Button liveToggleButton;
    private ImageView micImage;
    private ImageView cameraSwitch;
    private TextView liveResolutionText;
    private TextView bitrateTotalText, bitrateTextView, bitrateInText, batteryText2, distanceText;
    private TextView fpsTextView;
    private TextView debugLeftText;
    private PopMessageView popMessageView;
    private SettingPanelView cameraSettingsPanel;
    private int previewHeight = SettingPanelView.defaultHeight;
    private String recordType;
    private SavePowerPopView savePowerPopView;
    private int cameraMode = 0;
    private int frameRate = SettingPanelView.defaultFramerate;
    private TextView accountText;
    private int encoderIndex = 0;
    private int bottomMargin = 0;
    // Focus
    private DrawFocusRect focusRect = null;
    private int focusX, focusY;
    private TextView infoText;
    private Timer focusFlashTimer = null;
    private Timer sessionTimer = null;
    private boolean externalCameraConnected;
    private OldRecorderActivity selfActivity;
    private float touchStartX, touchStartY;
    private TextView batteryText;
    private CameraMenuList cameraMenuList;
    public View liveInfoView;
    /**
     * Static, so the state is shared by all instances. Cases 5 and 6 reset it to 0.
     */
    public static int liveRequestState;
    public static int liveSecondTotal;
    private SharedPreferences appPrefs;
    private a.e.a.a.a_2 sdkClient;
    private DrawLine drawLine;
    private TextView labelText;
    private ImageView aesBadge;
    private ImageView batteryImageView, audioIconView;
    private TextView liveStatusText;
    private AudioProgressBar audioProgressBar;
    private RecorderController recorderController;

    StringBuilder formatBuilder;
    Formatter formatter;

    public TvuUtils cameraConfig = null;
    private P2pService cameraHelper = null;

    // Error Handling
    private WaitingDialog loadingDialog;

    private ImageView ledIconView;

    private int focusTickCount = 0; // 0,1,2,3
    /**
     * True from the third focus tick until case 8 clears it.
     */
    private boolean focusFlashActive = false;

    /**
     * -1 matches no drawable, so the first live refresh always sets the network icon.
     */
    private int networkIconRes = -1;

    private View.OnClickListener vfbClickListener = view -> {
        // flagB0 decides the direction: when set, the receiver is stopped; otherwise it is started
        // with pendingMessage. The popup is closed either way.
        if (TvuUtils.flagB0) {
            stopReceiver();
        } else {
            startReceiver(pendingMessage);
        }
        vfbPopup.dismiss();
    };

    // self define handler
    private class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // one second refresh
                case 1: {
                    // Skips the whole refresh while the live info panel is hidden.
                    if (liveInfoView.getVisibility() != View.VISIBLE) {
                        break;
                    }
                    String text = formatDuration(msg.arg1);
                    // getOutputSpeed(2) returns at least two values: index 0 is upload and index 1
                    // is download. The total shown is their sum, e.g. 300 + 50 gives 350.
                    int[] speeds = TVUEngine.getInstance().getOutputSpeed(2);
                    int uploadSpeed = speeds[0];
                    int downloadSpeed = speeds[1];
                    bitrateTextView.setText(text);
                    bitrateTextView.setVisibility(View.VISIBLE);
                    bitrateTotalText.setText(String.format(getString(R.string.live_info_bitrate), "", uploadSpeed
                            + downloadSpeed));
                    batteryText2.setText(String.format(getString(R.string.live_info_bitrate), " : ", downloadSpeed));
                    bitrateInText.setText(String.format(getString(R.string.live_info_bitrate), " : ", uploadSpeed));
                    // 24 fps is shown as 25
                    int frameRateL = frameRate == 24 ? 25 : frameRate;
                    // In landscape the height is always shown as 480. In portrait the preview
                    // height is used.
                    if (TvuUtils.isLandscape) {
                        liveResolutionText.setText(String.format(getString(R.string.live_info_resolution), " : ",
                                480, frameRateL));
                    } else {
                        liveResolutionText.setText(String.format(getString(R.string.live_info_resolution), " : ",
                                previewHeight, frameRateL));
                    }
                    int networkIcon = "5G".equals(cameraConfig.getCallState())
                            ? R.drawable.live_ic_5g
                            : R.drawable.live_ic_4g;
                    // The drawable is only replaced when the network type changes, not on every
                    // one-second tick.
                    if (networkIconRes != networkIcon) {
                        networkIconRes = networkIcon;
                        bitrateInText.setCompoundDrawablesWithIntrinsicBounds(networkIcon, 0, 0, 0);
                    }
                    break;
                }
                case 3:

                    // counterB == 1 means live is on: only the stop button stays usable, and open
                    // popups are closed.
                    if (TvuUtils.counterB == 1) {

                        liveToggleButton.setEnabled(true);
                        liveToggleButton.setBackgroundResource(R.drawable.button_stop_r);
                        snapshotButton.setEnabled(false);
                        accountButton.setEnabled(false);
                        modeButton.setEnabled(false);
                        exitButton.setEnabled(false);
                        accountButton2.setEnabled(false);
                        flashButtonImage.setEnabled(false);
                        if (leftPopupWindow.isShowing()) {
                            // snapshotButton has just been disabled, so this check always passes
                            // and the open left popup is always closed while live. The same holds
                            // for exitButton below.
                            if (!snapshotButton.isEnabled()) {
                                leftPopupWindow.dismiss();
                            }
                        }
                        if (popupWindow.isShowing()) {
                            if (!exitButton.isEnabled()) {
                                popupWindow.dismiss();
                            }
                        }

                    } else {

                        liveToggleButton.setEnabled(true);
                        liveToggleButton.setBackgroundResource(R.drawable.button_start_r);
                        snapshotButton.setEnabled(true);
                        // Controls stay locked while recording (counterC == 1), in a voice call,
                        // or while flagB0 is set. This way, stopping a live session does not
                        // unlock them too early.
                        if (TvuUtils.counterC != 1 && !VoiceCallManager.inCall && !TvuUtils.flagB0) {
                            accountButton.setEnabled(true);
                            modeButton.setEnabled(true);
                            exitButton.setEnabled(true);
                            accountButton2.setEnabled(true);
                            // The flash is only usable when flagF is set, advancedOptionB is off,
                            // beauty processing is off and the gimbal is not an Osmo Mobile 2.
                            flashButtonImage.setEnabled(TvuUtils.flagF && !SettingPanelView.advancedOptionB
                                    && !BeautyProcessor.getInstance().isEnabled()
                                    && !DjiStatusManager.getInstance().getDeviceName().equals("OSMO MOBILE 2")); // excluding Osmo mobile 2
                        }

                    }
                    break;
                case 4:
                    liveToggleButton.setEnabled(false);
                    liveToggleButton.setBackgroundResource(R.drawable.button_start_r_grey);
                    snapshotButton.setEnabled(false);
                    accountButton.setEnabled(false);
                    // Unlike case 3, flagB0 is not checked here, and the account button stays
                    // disabled whatever the call and recording state.
                    if (TvuUtils.counterC != 1 && !VoiceCallManager.inCall) {
                        modeButton.setEnabled(true);
                        exitButton.setEnabled(true);
                        accountButton2.setEnabled(true);
                        flashButtonImage.setEnabled(TvuUtils.flagF && !SettingPanelView.advancedOptionB
                                && !BeautyProcessor.getInstance().isEnabled()
                                && !DjiStatusManager.getInstance().getDeviceName().equals("OSMO MOBILE 2")); // excluding Osmo mobile 2
                    }
                    break;
                case 5:
                    // Full reset to standby: live flag, request state and seconds all go back to
                    // 0, and any waiting dialog is closed.
                    TvuUtils.counterB = 0;
                    liveRequestState = 0;
                    liveSecondTotal = 0;
                    liveToggleButton.setEnabled(true);
                    liveToggleButton.setBackgroundResource(R.drawable.button_start_r);
                    labelText.setText(R.string.menu_start_r);
                    liveStatusText.setText(getText(R.string.live_status_standby));
                    liveStatusText.setTextColor(getResources().getColor(R.color.light_grey_2));
                    liveStatusText.setBackgroundResource(R.drawable.live_info_bg_standby);
                    loadingDialog.dismissIfShowing();
                    break;
                case 6:
                    // Clears the request state and seconds but leaves counterB, the label and the
                    // status text as they are.
                    liveRequestState = 0;
                    liveSecondTotal = 0;
                    liveToggleButton.setEnabled(true);
                    loadingDialog.dismissIfShowing();
                    break;
                // recording duration
                case 7: {
                    int duration = msg.arg1;
                    // Only at the third second does the record button switch to the stop style. It
                    // becomes clickable again only if the camera menu is enabled; other ticks just
                    // update the elapsed-time text.
                    if (duration == 3) {
                        recordButton.setBackgroundResource(R.drawable.button_stop_record_bg_style);
                        if (cameraMenuList.enabled) {
                            recordButton.setEnabled(true);
                            cameraMenuList.updateCameraEnabled(true);
                        }
                    }
                    recordingIndicator.setText(String.format(getString(R.string.recording_prompt),
                            formatDuration(duration)));
                    recordingIndicator.setVisibility(View.VISIBLE);
                    break;
                }
                // remove focus flash
                case 8: {
                    if (focusRect != null) {
                        previewContainer.removeView(focusRect);
                        focusRect = null;
                        cancelFocusFlashTimer();
                    }
                    focusFlashActive = false;
                    focusTickCount = 0;
                    break;
                }
                // show focus flash
                case 10:
                    // While a flash is finishing, new focus requests are ignored. Any earlier rect
                    // is removed first, so the container never holds more than one focus rect.
                    if (!focusFlashActive) {
                        focusTickCount = 0;
                        if (focusRect != null) {
                            previewContainer.removeView(focusRect);
                            focusRect = null;
                        }
                        focusRect = new DrawFocusRect(selfActivity, focusX, focusY, 1);
                        previewContainer.addView(focusRect);
                        // A timer is only started when none is held, so repeated focus requests
                        // never stack several tasks on the same counter.
                        if (focusFlashTimer == null) {
                            focusFlashTimer = new Timer("Timer-focus_flash_timer");
                            focusFlashTimer.schedule(new FocusFlashTask(), 0, 1000);
                        }
                    }
                    break;
                // recording stopped
                case 12: {
                    TvuUtils.counterC = 0;
                    cancelRecordingTimer();
                    recordingIndicator.setVisibility(View.INVISIBLE);
                    recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
                    // recordType must be non-null here. The native recorder is only stopped for
                    // the MP4 audio+video type.
                    if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
                        TVUEngine.getInstance().native_recording_stop();
                    }
                }
                break;
                case 13: {
                    // Restyles only when no recording is running (counterC == 0). The button is
                    // hidden and disabled while its background changes, then shown and enabled
                    // again.
                    if (TvuUtils.counterC == 0) {
                        recordButton.setVisibility(View.INVISIBLE);
                        recordButton.setEnabled(false);
                        recordButton.setBackgroundResource(R.drawable.button_record_bg_style);
                        recordButton.setVisibility(View.VISIBLE);
                        recordButton.setEnabled(true);
                    }
                    break;
                }
                case 16:
                    break;
                // debug info
                case 18: {

                    long avSendOffset = TVUEngine.getInstance().native_post_ntp_offset();

                    DecoderStruct struct = LocalParseManager.getInstance().getCurrentStruct();

                    // The argument order must match the placeholders in str_top_show_info.
                    // getCurrentStruct must not return null. The NTP offsets are divided by
                    // 1000.0, so 1500 is shown as 1.5. A missing recorderController shows as -1.
                    String debugInfo = String.format(getString(R.string.str_top_show_info),
                            RecorderController.videoFrameCount,
                            RecorderController.audioFrameCount,
                            RecorderController.frameRateStat, RecorderController.bitrateStat,
                            VideoDecoder.frameCount,
                            PlaybackState.bufferCount,
                            PlaybackState.dropCount,
                            VideoRenderer.renderCount,
                            FramePreProcessor.inputCount,
                            FramePreProcessor.outputCount, RvfVideoHelper.videoRecvCount,
                            RvfVideoHelper.videoSendCount, RvfVideoHelper.audioSendCount,
                            RvfVideoHelper.audioRecvCount,
                            (avSendOffset / 1000.0) + ", " + TVUEngine.getInstance().native_post_ntp_offset_now()
                                    / 1000.0, VoiceCallManager.callStatus,
                            String.valueOf(VoiceCallManager.getCallList().size()),
                            struct.parseVideoSpeed,
                            struct.parseAudioSpeed,
                            PlaybackState.queueSize, GlobalFlags.timestamp,
                            recorderController == null ? -1 : recorderController.getSource(), VideoEncoder.outputFps,
                            TVUEngine.getInstance().getMuxRate(), VoiceCallManager.peerInfo,
                            RvfVideoHelper.videoRecvBytes, RvfVideoHelper.videoSendBytes,
                            RvfVideoHelper.audioSendBytes, RvfVideoHelper.audioRecvBytes);
                    debugLeftText.setText(debugInfo);
                }
                break;
                case 19:
                    // arg1 and arg2 are passed through unchanged as the size to fit the GL surface
                    // to.
                    cameraConfig.fitSurfaceView(glSurfaceView, msg.arg1, msg.arg2);
                    break;
                case 20: {
                    loadingDialog.dismissIfShowing();
                    AlertDialog dialog = new AlertDialog.Builder(selfActivity, AlertDialog.THEME_HOLO_DARK)
                            .setTitle(getString(R.string.str_warning)).setMessage((String) msg.obj)
                            .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                    // The message view is looked up after show(), when the dialog's content
                    // exists. msg.obj must be a String.
                    TextView message = (TextView) dialog.findViewById(android.R.id.message);
                    message.setTextSize(14);
                    message.setGravity(Gravity.CENTER);
                    message.setTextColor(getResources().getColor(R.color.light_grey_2));
                    break;
                }
                case 21: {
                    updateFlashlight();
                }
                break;
                case 28: {
                    // Locks camera controls and the flash, shows the pan-off image and hides the
                    // external camera icon. Case 29 undoes this.
                    cameraMenuList.updateCameraEnabled(false);
                    flashButtonImage.setEnabled(false);
                    cameraMenuList.showPanOffImage();
                    cameraMenuList.setViewVisible(cameraMenuList.getExternalCamera_imgview(), false);
                    if (localParseDialog != null && localParseDialog.isShowing()) {
                        localParseDialog.dismiss();
                    }
                    break;
                }
                case 29:
                    resetCameraControls();
                    cameraMenuList.updateCameraEnabled(true);
                    cameraMenuList.hidePanOffImage();
                    cameraMenuList.setViewVisible(cameraMenuList.getExternalCamera_imgview(), true);
                    break;
                case 32:
                    cameraMenuList.getPan_off_imageview().setSelected(!SettingPanelView.advancedOptionB);
                    break;
                case 33:
                    // Marks the external camera as connected, then triggers the pan-off image's
                    // click handler. callOnClick returns false when no listener is attached, and
                    // that result is logged.
                    externalCameraConnected = true;
                    SettingPanelView.advancedOptionB = true;
                    Logger.d("TVURecorderActivity", "connectOrDisconnectWithExternalCameras: isOk = "
                            + cameraMenuList.getPan_off_imageview().callOnClick());
                    break;
                case 34:
                    // Tells the user the clock is not synced, then drops the MediaMind connection.
                    popMessageView.showMessageRes(R.string.tip_ntp_not_sync);
                    MediaMindController.getInstance().disconnect();
                    break;
                case 35: {
                    // Nothing to show until a recorder controller exists.
                    if (recorderController == null) {
                        break;
                    }
                    int statusIcon = recorderController.getStatusIcon();
                    if (ledIconView != null) {
                        ledIconView.setImageResource(statusIcon);
                    }
                    break;
                }
                case 36:
                    connectingText.setVisibility(View.VISIBLE);
                    connectingImage.setVisibility(View.VISIBLE);
                    accountButton.setEnabled(false);
                    modeButton.setEnabled(false);
                    exitButton.setEnabled(false);
                    accountButton2.setEnabled(false);
                    break;
                case 37:
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    connectingText.setVisibility(View.GONE);
                    connectingImage.setVisibility(View.INVISIBLE);
                    // Controls are only re-enabled when not live, not recording and flagB0 is not
                    // set.
                    if (TvuUtils.counterB != 1 && TvuUtils.counterC != 1 && !TvuUtils.flagB0) {
                        accountButton.setEnabled(true);
                        modeButton.setEnabled(true);
                        exitButton.setEnabled(true);
                        accountButton2.setEnabled(true);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    // Focus Animation
    public class FocusFlashTask extends TimerTask {

        /**
         * Runs on the Timer thread, so it touches no views and only posts what 8 to the UI
         * handler. The first run comes at once and later ones every 1000 ms, so the third tick,
         * and with it the removal of the focus rect, comes about 2 s after the rect is shown.
         */
        @Override
        public void run() {

            focusTickCount++;
            if (focusTickCount == 3) {
                // Set before the removal message is handled, so a what 10 arriving in the meantime
                // cannot add a second rect; case 8 clears the flag again.
                focusFlashActive = true;
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = focusTickCount;
                uiHandler.sendMessage(msg);
            }
        }
    }

}
