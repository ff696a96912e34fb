package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.DecoderStruct;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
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
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Main capture screen. Timer threads post numbered messages to uiHandler, and MessageHandler
 * applies them to views on the UI thread.
 */
public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        FoxShowView, CustomAdapt {

    public View cameraView;
    /**
     * Set by FocusFlashTask on its timer thread once the third tick is reached. Cleared by message
     * 8, which removes the focus rect.
     */
    private boolean focusRemovalPending = false;
    /**
     * Written by both FocusFlashTask and the UI handler. Messages 8 and 10 reset it to 0 so the
     * countdown restarts.
     */
    private int focusFlashCount = 0;
    private CameraMenuList cameraMenuList;
    private TopInfoPanel mainViewController;
    private TextView infoText2;
    private TextView hintText2;
    private Button actionButton;
    private Button leftButton;
    private FrameLayout rootLayout;
    private SavePowerPopView savePowerPopView;
    public static SelectRView selectRView;
    /**
     * Cleared together with liveStatusPending by messages 5 and 6.
     */
    public static int liveRequestState = 0;
    public static int liveStatusPending = 0;
    private WaitingDialog loadingView;
    private LocalParseDialog localParseDialog;
    private View overlayView;
    private float lastTouchY;
    private float lastTouchX;
    private AlertDialog alertDialog;
    private boolean bottomControlPanel;

    private AudioRecorder2 audioRecorder;
    public GLSurfaceView glSurfaceView;
    public static boolean globalFlag = false;
    /**
     * Message 3 shows the selected R name only when this string contains it, so the initial "N/A"
     * usually falls back to the placeholder.
     */
    private static String lastSessionId = "N/A";

    private PopMessageView popMessageView;
    private DrawLine drawLine;
    public TvuUtils displayController = null;

    private Timer timer = null;
    private Timer focusFlashTimer = null;
    private Timer sessionTimer = null;
    private ImageView flashIcon;
    private ImageView callIcon;
    private ImageView iconView2;
    private Button recordButton;
    private TextView statusText;
    private TextView infoText;
    private TextView bitrateTextView;
    private TextView fpsTextView;
    private TextView menuStopText;
    private TextView statusTextView;
    private ImageView cameraSwitchImage;
    private TextView menuRecordText;
    private TextView batteryText;
    private String recordType;
    private String sourceName;
    private int videoHeight = SettingPanelView.defaultHeight;
    private int lastWidth = 0;
    private int frameRate = SettingPanelView.defaultFramerate;
    private int cameraId = 1;
    private int counter = 0;

    StringBuilder logBuilder;
    Formatter formatter;

    private DrawFocusRect focusRect = null;
    private int defaultWidth;
    private int exposureLevel;

    private ImageView audioChannelIcon;
    private TextView elapsedText;
    private TextView recordIndicatorText;
    private View mainPanelView;
    private View controlPanel;
    private View bottomPanel2;

    private PopupWindow popupMenu;
    private TextView bitrateText;
    private TextView uploadBitrateText;
    private TextView downloadBitrateText;
    private TextView apertureText;
    private ImageView controlIcon;

    private TextView cropRectLabel;
    private ImageView focusIcon;
    private ImageView dockImageView;

    private boolean aesEnabled = false;
    private long lastTimeMillis = 0L;

    private PopupWindow beautyPopup;
    private BottomPanelController bottomPanel;

    long startTime = -1;

    // Posts an increasing count to the UI handler on every run.
    public class MessageCounterSevenTask extends TimerTask {
        /**
         * The first message carries arg1 = 0, because the count is posted before it is
         * incremented.
         */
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
            // With the 0 ms delay and 1000 ms period used in message 10, ticks 1, 2 and 3 fall at
            // about 0, 1 and 2 seconds, so the rect is removed about 2 s after the last reset.
            focusFlashCount++;
            // Only the exact value 3 fires. Message 8 then resets the count and cancels the timer,
            // so it does not run past 3 unnoticed.
            if (focusFlashCount == 3) {
                // Set before the message is sent, so a tap handled in between (message 10) is
                // ignored rather than drawing a rect that is about to be removed.
                focusRemovalPending = true;
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = focusFlashCount;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Every case runs on the handler's thread and touches views. A return skips the remaining
     * steps of that case.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7: {
                    // On the fourth tick (arg1 == 3) the button switches to its stop look. It is
                    // re-enabled only if the camera menu is enabled.
                    if (msg.arg1 == 3) {
                        recordButton.setBackgroundResource(R.drawable.button_stop_record_bg_style);
                        if (cameraMenuList.enabled) {
                            recordButton.setEnabled(true);
                            cameraMenuList.updateCameraEnabled(true);
                        }
                    }

                    String timeStr = formatTime(msg.arg1);
                    elapsedText.setText(String.format(RecorderActivity.this.getString(R.string.recording_prompt), timeStr));
                    elapsedText.setVisibility(View.VISIBLE);
                    recordIndicatorText.setText(String.format(RecorderActivity.this.getString(R.string.recording_prompt), timeStr));
                    recordIndicatorText.setVisibility(View.VISIBLE);
                    break;
                }
                case 13: {
                    // Resets the button to its idle look only while no recording is running. A
                    // late message does not overwrite an active recording's stop button.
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
                    // The state is cleared before the timer is cancelled and the engine is
                    // stopped.
                    TvuUtils.recordState = 0;
                    cancelRecordingTimer();
                    elapsedText.setVisibility(View.INVISIBLE);
                    recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
                    // Only the MP4 audio/video record type stops native recording. recordType must
                    // be non-null here.
                    if (recordType.equals(getString(R.string.recordtype_options_mp4_av))) {
                        TVUEngine.getInstance().native_recording_stop();
                    }
                    break;
                }
                case 3: {
                    // While live, every control except the live button is locked.
                    if (TvuUtils.liveState == 1) {
                        liveButton.setEnabled(true);
                        leftButton.setEnabled(false);
                        flashIcon.setEnabled(false);
                        bottomPanel2.setEnabled(false);
                        bottomPanel2.setAlpha(0.3f);
                        controlIcon.setEnabled(false);
                        controlIcon.setAlpha(0.3f);
                        cameraSwitchImage.setEnabled(false);
                        actionButton.setEnabled(false);
                        focusIcon.setEnabled(false);
                        liveButton.setBackgroundResource(R.drawable.button_stop_r);
                        // leftButton was disabled just above, so a showing menu is always
                        // dismissed here. The same holds for the beauty popup and
                        // cameraSwitchImage.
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
                    mainViewController.setSelectRName(selectRName);
                    liveButton.setEnabled(true);
                    liveButton.setBackgroundResource(R.drawable.button_start_r);
                    leftButton.setEnabled(true);
                    // The live and left buttons are re-enabled before this check. The other
                    // controls stay locked during recording, a peer call or an explicit lock.
                    if (TvuUtils.recordState == 1
                            || VoiceCallManager.peerCallActive
                            || TvuUtils.controlsLocked) {
                        return;
                    }
                    flashIcon.setEnabled(true);
                    bottomPanel2.setEnabled(true);
                    bottomPanel2.setAlpha(1.0f);
                    controlIcon.setEnabled(true);
                    controlIcon.setAlpha(1.0f);
                    cameraSwitchImage.setEnabled(true);
                    actionButton.setEnabled(true);
                    // Focus is offered only when supported, not in advanced mode, without the
                    // beauty filter, and not on the named gimbal model. getProductModelName must
                    // not return null.
                    focusIcon.setEnabled(TvuUtils.focusSupported
                            && !SettingPanelView.advancedOption
                            && !BeautyProcessor.getInstance().isRunning()
                            && !DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")
                    );
                    break;
                }
                case 4: {
                    if (popupMenu != null && popupMenu.isShowing()) {
                        selectRView.buildRadioList();
                    }
                    mainViewController.setSelectRName(getString(R.string.str_top_panel_select_r));
                    liveButton.setEnabled(false);
                    liveButton.setBackgroundResource(R.drawable.button_start_r_grey);
                    leftButton.setEnabled(false);
                    flashIcon.setEnabled(false);
                    // The flash stays disabled even when the other controls are unlocked below.
                    if (TvuUtils.recordState == 1 || VoiceCallManager.peerCallActive) {
                        return;
                    }
                    bottomPanel2.setEnabled(true);
                    bottomPanel2.setAlpha(1.0f);
                    controlIcon.setEnabled(true);
                    controlIcon.setAlpha(1.0f);
                    cameraSwitchImage.setEnabled(true);
                    actionButton.setEnabled(true);
                    focusIcon.setEnabled(TvuUtils.focusSupported
                            && !SettingPanelView.advancedOption
                            && !BeautyProcessor.getInstance().isRunning()
                            && !DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")
                    );
                    break;
                }
                case 5: {
                    // Full return to standby, unlike message 6, which only clears the pending
                    // request flags and leaves liveState as it is.
                    TvuUtils.liveState = 0;
                    liveRequestState = 0;
                    liveStatusPending = 0;
                    liveButton.setEnabled(true);
                    liveButton.setBackgroundResource(R.drawable.button_start_r);
                    menuRecordText.setText(R.string.menu_start_r);
                    statusTextView.setText(getText(R.string.live_status_standby));
                    statusTextView.setTextColor(getResources().getColor(R.color.light_grey_2));
                    statusTextView.setBackgroundResource(R.drawable.live_info_bg_standby);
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

                    // The argument order must match the placeholders in str_top_show_info.
                    // decoderStruct must not be null. A missing audioRecorder is shown as -1.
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
                            GlobalFlags.timestamp,
                            audioRecorder == null ? -1 : audioRecorder.getSource(),
                            VideoEncoder.iFrameRequestCount,
                            TVUEngine.getInstance().getMuxRate(),
                            VoiceCallManager.peerIceStats,
                            RvfVideoHelper.audioStampFps,
                            RvfVideoHelper.audioFps,
                            RvfVideoHelper.audioLateFrames,
                            RvfVideoHelper.decodeLateFrames
                    );

                    hintText2.setText(hintInfo);
                    break;
                }
                case 1: {
                    String timeStr = formatTime(msg.arg1);
                    // Index 1 is upload and index 0 is download. For example, 800 up and 200 down
                    // give a total of 1000.
                    int[] speed = TVUEngine.getInstance().getOutputSpeed(2);
                    int uploadSpeed = speed[1];
                    int downloadSpeed = speed[0];
                    int totalSpeed = uploadSpeed + downloadSpeed;

                    infoText.setText(timeStr);
                    infoText.setVisibility(View.VISIBLE);

                    // Update total, upload and download bitrate text
                    apertureText.setText(String.format(getString(R.string.live_info_bitrate), "", totalSpeed));
                    uploadBitrateText.setText(String.format(getString(R.string.live_info_bitrate), " : ", uploadSpeed));
                    downloadBitrateText.setText(String.format(getString(R.string.live_info_bitrate), " : ", downloadSpeed));

                    // 24 fps is shown as 25
                    int timeFps = frameRate == 24 ? 25 : frameRate;
                    // In landscape only this label shows a fixed 480. The top panel below always
                    // gets videoHeight.
                    if (TvuUtils.isLandscape) {
                        bitrateText.setText(String.format(getString(R.string.live_info_resolution), " : ", 480, timeFps));
                    } else {
                        bitrateText.setText(String.format(getString(R.string.live_info_resolution), " : ", videoHeight, timeFps));
                    }

                    // Pick the network icon
                    int signalIcon = R.drawable.live_ic_4g;
                    // Calling equals on the literal keeps a null call state on the 4G icon instead
                    // of throwing.
                    if ("5G".equals(displayController.getCallState())) {
                        signalIcon = R.drawable.live_ic_5g;
                    }

                    // Update top info panel
                    mainViewController.updateStreamInfo(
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
                    // msg.obj must be a String, or the cast throws.
                    AlertDialog.Builder warningDialog = new AlertDialog.Builder(RecorderActivity.this, 2).setTitle(getString(R.string.str_warning)).setMessage((String) msg.obj).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg, int arg1) {
                            arg.dismiss();
                        }
                    });
                    AlertDialog dialog = warningDialog.show();
                    // The message view is looked up after show(), because the dialog's views exist
                    // only once it has been shown.
                    TextView dialogTextView = (TextView) dialog.findViewById(android.R.id.message);
                    dialogTextView.setTextSize(14.0f);
                    dialogTextView.setGravity(Gravity.CENTER);
                    dialogTextView.setTextColor(getResources().getColor(R.color.light_grey_2));
                    break;
                }
                // Consumed on purpose so it does not reach the default branch.
                case 16: {
                    break;
                }
                case 19:
                    // Passes arg1 and arg2 through unchanged.
                    displayController.fitSurfaceView(glSurfaceView, msg.arg1, msg.arg2);
                    break;
                case 21: {
                    updateFlashlightIcon();
                    break;
                }
                case 8: {
                    // Safe to repeat: a missing rect leaves only the flag and count reset.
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
                    // A new rect replaces any old one. An already running flash timer is reused,
                    // and its countdown starts over because the count was reset above.
                    focusRect = new DrawFocusRect(RecorderActivity.this, exposureLevel, defaultWidth, 1);
                    rootLayout.addView(focusRect);
                    if (focusFlashTimer == null) {
                        focusFlashTimer = new Timer("Timer-focus_flash_timer");
                        focusFlashTimer.schedule(new FocusFlashTask(), 0, 1000);
                    }
                    break;
                }
                case 35: {
                    // Without a recorder the channel icon keeps its current image.
                    if (audioRecorder == null)
                        return;

                    int iconRes = audioRecorder.getChannelIconRes();
                    if (audioChannelIcon != null) audioChannelIcon.setImageResource(iconRes);

                    break;
                }
                // Show the hint and lock the controls
                case 36:
                    infoText2.setVisibility(View.VISIBLE);
                    iconView2.setVisibility(View.VISIBLE);

                    flashIcon.setEnabled(false);
                    bottomPanel2.setEnabled(false);
                    bottomPanel2.setAlpha(0.3f);
                    controlIcon.setEnabled(false);
                    controlIcon.setAlpha(0.3f);
                    cameraSwitchImage.setEnabled(false);
                    actionButton.setEnabled(false);
                    break;

                // Hide the hint and unlock the controls when idle
                case 37:
                    // Hides any open alert first. The controls are then unlocked only when not
                    // live, not recording and not locked. Unlike message 3, a peer call is not
                    // checked here.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    infoText2.setVisibility(View.GONE);
                    iconView2.setVisibility(View.GONE);

                    if (TvuUtils.liveState == 1 ||
                            TvuUtils.recordState == 1 ||
                            TvuUtils.controlsLocked
                    ) return;

                    flashIcon.setEnabled(true);
                    bottomPanel2.setEnabled(true);
                    bottomPanel2.setAlpha(1.0f);
                    controlIcon.setEnabled(true);
                    controlIcon.setAlpha(1.0f);
                    cameraSwitchImage.setEnabled(true);
                    actionButton.setEnabled(true);
                    break;

                case 33: {
                    bottomControlPanel = true;
                    // advancedOption is set before the click so that the text pan button's handler
                    // sees it. The log records callOnClick's result, which is true only if a
                    // listener ran.
                    SettingPanelView.advancedOption = true;
                    Logger.log("TVURecorderActivity",
                            "connectOrDisconnectWithExternalCameras: isOk = "
                                    + bottomPanel.getTextPanButton().callOnClick());
                    break;
                }
                case 28: {
                    // Locks camera switching and focus, and closes any local parse dialog while
                    // the text pan is shown.
                    cameraMenuList.updateCameraEnabled(false);
                    focusIcon.setEnabled(false);
                    bottomPanel.showTextPan();
                    bottomPanel.getExternalCameraButton().setVisibility(View.GONE);
                    if (localParseDialog != null && localParseDialog.isShowing())
                        localParseDialog.dismiss();
                    break;
                }
                case 29: {
                    // Focus is not re-enabled here. It returns with the next message 3 or 4.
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
                    // The selected state is the inverse of advancedOption.
                    bottomPanel.getTextPanButton().setSelected(!SettingPanelView.advancedOption);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
