package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.ConfigurationView;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseEventMsg;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindEventBusMsgType;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.recorder.AudioChannelEvent;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.rvf.RvfMessage;
import com.gardario.android.foxshow.rvf.RvfMessageType;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, CancelAdapt {

    /**
     * Static, so it is shared by every instance. onPause sets 1 and onResume sets 4. Handlers
     * treat "below 5 and not 1" as active, and exposure dragging needs exactly 4.
     */
    public static int lifecycleState;

    private LocalParseDialog localParseDialog;

    private String orientationValue;

    private SharedPreferences tvuccPrefs;
    private SharedPreferences appPrefs2;
    private SharedPreferences appPrefs;
    private AudioRecorder2 recorderController;
    private DrawLine drawLine;
    private SavePowerPopView savePowerPopView;

    private ImagePopup imagePopup;

    private CameraMenuList cameraMenuList;
    private PopupWindow leftPopupWindow;
    private PopupWindow popupWindow;
    private VoiceCallManager voiceCallManager;

    private PopMessageView popMessageView;
    private DrawFocusRect focusRect = null;

    private BeautySeekbar beautySeekbar;
    private View cameraOverlayView;
    private ImageView cameraSwitch, exposureBar;
    private ImageView audioChannelAnchor;
    private TextView bitrateText2, batteryText, distanceText, bitrateTotalText;
    private Button recordButton;
    private TextView recordingIndicator;
    private ImageView flashButtonImage, micImage;
    private ImageView logoView, exposurePanelView;
    private ImageView djiIcon;
    private Button liveToggleButton;

    private WaitingDialog loadingDialog;

    private Timer counterTimer = null;

    private int previewWidth = SettingPanelView.defaultWidth;
    private int previewHeight = SettingPanelView.defaultHeight;
    private int frameRate = SettingPanelView.defaultFramerate;
    private ShakeDetector sensorManager;

    public GLSurfaceView glSurfaceView;

    private float down_coord_x;
    private float down_coord_y;
    private String loginToken;

    private String recordType;

    private PlaybackState frameDispatcher;
    private int frameCount = 0;
    private TextView showNetSpeedText, showNetMaxSpeedText;

    StringBuilder logBuilder;

    private int focusTickCount = 0;

    private String storagePositionPref;

    private boolean orientationChanged = false;

    private boolean startBackgroundMode;

    boolean longPressActive = false;

    /**
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(MotionEvent)
     */
    @Override
    public void onLongPress(MotionEvent e) {
        Logger.debug("TVURecorderActivity", "onLongPress: (x * y) = " + e.getX() + " * " + e.getY());
        longPressActive = true;
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onScroll(MotionEvent,
     * MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // An active beauty seekbar takes the scroll first and consumes it, so exposure never
        // changes while the level is being set.
        if (beautySeekbar != null && beautySeekbar.isSeeking()) {
            beautySeekbar.adjustLevel(distanceY);
            return true;
        }

        // Exposure dragging needs all of the following: focus disabled, the focus rect visible, a
        // nonzero vertical distance and the resumed state 4.
        if (!isFocusEnabled()
                && null != focusRect
                && (focusRect.getVisibility() == View.VISIBLE)
                && distanceY != 0 && lifecycleState == 4) {
            focusTickCount = 0;
            float unitY = distanceY;
            float unitX = distanceX;

            // Only mostly vertical drags change exposure. GestureDetector reports distance as
            // previous minus current position. dy=12, dx=3 adjusts; dy=12, dx=9 falls through and
            // returns false.
            if (Math.abs(unitY) > 10 && Math.abs(unitX) < 8) {
                CameraFacade.getInstance().adjustExposureBy(distanceY);
                return true;
            }
        }
        return false;
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(MotionEvent)
     */
    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }


    /**
     * Each run posts message 7 with the current count, then increments it. The first message
     * carries 0, and a new task starts again from 0. It runs on the Timer thread and reaches the
     * UI only through uiHandler.
     */
    public class CounterTask extends TimerTask {

        private int counter = 0;

        @Override
        public void run() {
            Message msg1 = Message.obtain();
            msg1.what = 7;
            msg1.arg1 = counter++;

            uiHandler.sendMessage(msg1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both popup windows are dereferenced without null checks, so they must already exist when
        // onPause runs.
        if (leftPopupWindow.isShowing()) {
            leftPopupWindow.dismiss();
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        Logger.debug("TVURecorderActivity", "onPause");
        lifecycleState = 1;
        // When TvuUtils.counterC is 1, toggleRecording runs before the camera is closed below.
        if (TvuUtils.counterC == 1) {
            toggleRecording();
        }
        hideBottomViews();
        if (imagePopup != null) {
            imagePopup.dismiss();
        }
        // Live parse threads are reset on pause. The camera menu is put back to the built-in
        // camera line, and PIP is shown as off.
        if (LocalParseUtil.getInstance().hasThreads()) {
            LocalParseUtil.getInstance().reset();
            cameraMenuList.setCameraLineVisible(true);
            cameraMenuList.setExternalCameraLineVisible(false);
            if (localParseDialog != null) {
                localParseDialog.updatePipState(false);
            }
        }
        // The camera and the push are stopped on every pause. In onResume, only the
        // unchanged-orientation branch calls resumePreview.
        CameraFacade.getInstance().closeCamera();

        StreamManager.getInstance().stopPush2();
        sensorManager.stop();

        if (recorderController != null) {
            recorderController.dismissChannelPopup();
        }

        if (savePowerPopView != null) {
            savePowerPopView.hideSavePowerView();
        }

        // Below API 23 this checks whether this activity is still the top of the running task.
        // getRunningTasks(1).get(0) assumes the list is not empty. On API 23 and above
        // startBackgroundMode stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            startBackgroundMode = !new ComponentName(this, OldRecorderActivity.class)
                    .equals(cn);
            Logger.debug("TVURecorderActivity", "onPause: startBackgroundMode = " + startBackgroundMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("TVURecorderActivity", "onResume");
        // Cleared on every resume, so the flag only reflects the most recent pause.
        startBackgroundMode = false;
        WebRtcAudioTrack.setSpeakerMute(false);
        // Codec and camera flags are reloaded on each resume, so changes saved elsewhere take
        // effect. The H.265 record flag is then forwarded to the engine.
        TvuUtils.useH265 = appPrefs.getBoolean("USE_H265", false);
        TvuUtils.recordWithH265 = appPrefs.getBoolean("RECORD_WITH_H265", false);
        TvuUtils.enableQcomMtkH265 = appPrefs.getBoolean("ENABLE_QCOM_MTK_H265", false);
        TvuUtils.checkFps = appPrefs.getBoolean("CHECK_FPS", true);
        TvuUtils.scaleWindow = appPrefs.getBoolean("SCALE_WINDOW", true);
        SettingPanelView.enableCamera2 = appPrefs.getBoolean("TVU_ENABLE_CAMERA2", true);
        TVUEngine.getInstance().native_control_h265_record(TvuUtils.recordWithH265);

        String orientation = appPrefs2.getString(getString(R.string.str_key_orientation_pref),
                getString(R.string.str_orientation_landscape_value));
        // When the saved orientation differs from the last applied value, only
        // setRequestedOrientation runs here. sendRecorderMessage and resumePreview are called only
        // in the unchanged branch.
        if (!orientation.equals(orientationValue)) {
            orientationChanged = true;
            orientationValue = orientation;
            if (getString(R.string.str_orientation_landscape_value).equals(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                // Choosing portrait while the configuration is already portrait shows an error,
                // writes landscape back to the preference and returns at once. The rest of
                // onResume is skipped: lifecycleState stays 1, and record type, storage, voice
                // call and updateViews are not refreshed.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    popMessageView.showMessageRes(R.string.str_switch_orientation_error);
                    orientationValue = getString(R.string.str_orientation_landscape_value);
                    appPrefs2.edit()
                            .putString(getString(R.string.str_key_orientation_pref), orientationValue)
                            .apply();
                    return;
                }
                // Before switching to portrait, a hidden surface is made visible again and the
                // save-power view is shown.
                if (!TvuUtils.surfaceVisible) {
                    TvuUtils.surfaceVisible = true;
                    glSurfaceView.setVisibility(View.VISIBLE);
                    if (savePowerPopView != null) {
                        savePowerPopView.showSavePowerView();
                    }
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            sendRecorderMessage();
            resumePreview();
        }
        // The resumed state that onScroll and the local-parse handlers check.
        lifecycleState = 4;

        recordType = appPrefs2.getString(getString(R.string.str_key_recordtype_pref),
                getString(R.string.recordtype_options_mp4_av));
        // Only the mp4_av type sets recordMode to 1. Any other value leaves TvuUtils.recordMode as
        // it was.
        if (recordType.equalsIgnoreCase(getString(R.string.recordtype_options_mp4_av))) {
            TvuUtils.recordMode = 1;
        }

        storagePositionPref = appPrefs2.getString(getString(R.string.str_key_storageposition_pref),
                getString(R.string.internal_storage_entry_value));
        Logger.debug("TVURecorderActivity", "storage_pos = " + storagePositionPref);
        if (storagePositionPref.equals(getString(R.string.internal_storage_entry_value))) {
            Logger.debug("TVURecorderActivity", "select  internal sdcard to save");
            StorageHelper.setUseExternal(false);
        } else if (TextUtils.isEmpty(StorageHelper.getExternalPath())) {
            appPrefs2.edit()
                    .putString(getString(R.string.str_key_storageposition_pref),
                            getString(R.string.internal_storage_entry_value))
                    .apply();
        } else {
            Logger.debug("TVURecorderActivity", "select external sdcard to save");
            StorageHelper.setUseExternal(true);
        }

        // With counterC at 0 the record button is cycled through hidden and disabled, gets its
        // background reset, then is shown and enabled again. The recording indicator is hidden.
        if (TvuUtils.counterC == 0) {
            recordButton.setVisibility(View.INVISIBLE);
            recordButton.setEnabled(false);
            recordButton.setBackgroundResource(R.drawable.button_record_bg_style);
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setEnabled(true);
            recordingIndicator.setVisibility(View.INVISIBLE);
        }

        voiceCallManager.resumeCall();
        voiceCallManager.checkCallState();

        if (ConfigurationView.needsSync) {
            ConfigSyncManager.getInstance().sync();
        }
        // The push resumes only while a session is active.
        if (SessionManager.isActive()) {
            StreamManager.getInstance().resumePush();
        }
        updateViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRVFMessage(RvfMessageType type) {
        switch (type) {
            case RVF_MSG_START_SUCCESS:
                loadingDialog.dismissIfShowing();
                setupRvfPreview();
                updateStartStopText();
                break;
            case RVF_MSG_START_FAIL:
            case RVF_MSG_STOP_FAIL:
                loadingDialog.dismissIfShowing();
                popMessageView.showMessageRes(R.string.tvu_rvf_request_fail_tip);
                break;
            case RVF_MSG_STOP_SUCCESS:
                loadingDialog.dismissIfShowing();
                resetVideoFocus();
                updateStartStopText();
                setControlButtonsEnabled(true);
                break;
            case RVF_MSG_DECODE_FIRST_FRAME:
                onFirstFrameDecoded();
                setControlButtonsEnabled(false);
                break;
            case RVF_MSG_NOT_RECEIVE_DATA:
                loadingDialog.dismissIfShowing();
                popMessageView.showMessageRes(R.string.tvu_rvf_request_fail_tip);
                setControlButtonsEnabled(true);
                micImage.setImageResource(R.drawable.icon_vfb_off);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRVFMessage(RvfMessage rvfMessage) {
        RvfMessageType type = rvfMessage.getType();
        switch (type) {
            case RVF_MSG_START_FAIL:
                loadingDialog.dismissIfShowing();
                popMessageView.showMessage(getString(R.string.tvu_rvf_request_fail_tip) + ":" + rvfMessage.getMessage());
                setControlButtonsEnabled(true);
                micImage.setImageResource(R.drawable.icon_vfb_off);
                break;
            case RVF_MSG_STOP_FAIL:
                loadingDialog.dismissIfShowing();
                popMessageView.showMessage(getString(R.string.tvu_rvf_request_fail_tip) + ":" + rvfMessage.getMessage());
                setControlButtonsEnabled(true);
                micImage.setImageResource(R.drawable.icon_vfb_off);
                break;
            case RVF_MSG_HTTP_REQUEST_DEBUG_INFO:
                appendLog(rvfMessage.getMessage());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveAudioMessage(AudioChannelEvent audioChannelEvent) {
        switch (audioChannelEvent.getType()) {
            case AUDIO_MESSAGE_TYPE_CHANGE_AUDIO_CHANNEL_ICON:
                // The anchor may not exist yet when the event arrives, so the icon change is
                // dropped in that case.
                if (audioChannelAnchor != null) {
                    audioChannelAnchor.setImageResource(audioChannelEvent.getIconRes());
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocalParseMsg(LocalParseEventMsg eventMsg) {
        switch (eventMsg) {
            // Starting a local parse clears the no-signal background and TvuUtils.flagF, resets
            // the dispatcher, then switches the UI to the external source.
            case LOCAl_PARSE_START: {
                setNoSignalBackground(false);
                Logger.error("TVURecorderActivity", "onLocalParseMsg: LOCAl_PARSE_START");
                getLocalParseDialog().selectItem(getLocalParseDialog().getCurrentItem());
                TvuUtils.flagF = false;
                frameDispatcher.reset();
                LocalParseManager.getInstance().switchDecoderIndex();

                // A full LocalParseUtil stops the current parse instead of reconfiguring the
                // recorder.
                if (!LocalParseUtil.getInstance().isFull()) {
                    sendRecorderMessage();
                } else {
                    LocalParseUtil.getInstance().stopCurrentParse();
                }

                cameraMenuList.setCameraLineVisible(false);
                cameraMenuList.setExternalCameraLineVisible(true);
                getLocalParseDialog().updatePipState(true);
                hideOverlay();
                exposurePanelView.setVisibility(View.GONE);

                cameraOverlayView.setVisibility(View.GONE);

                cameraMenuList.setExternalCameraEnable(true);
                cameraMenuList.setPIPImgViewEnabled(true);
                flashButtonImage.setEnabled(false);
                getLocalParseDialog().setClickable(true);

                hideThumbnailViews();
                break;
            }

            case LOCAL_PARSE_STOP: {
                // A stop that arrives while parse threads are still alive is ignored, so the
                // camera is not restored in the middle of a file change.
                if (LocalParseUtil.getInstance().hasThreads()) {
                    Logger.error("TVURecorderActivity", "onLocalParseMsg: is changing file");
                    return;
                }
                Logger.error("TVURecorderActivity", "onLocalParseMsg: LOCAl_PARSE_STOP");

                if (PlaybackState.isPlaying()) {
                    frameDispatcher.setPipEnabled(false);
                }

                // A frame rate of 24 is sent as 25; every other rate passes through unchanged. For
                // example, 24 becomes 25 and 30 stays 30.
                TVUEngine.getInstance().native_send_formatInput(previewWidth, previewHeight, (frameRate == 24 ? 25
                        : frameRate));
                // RecorderState.NestedFlags.flag chooses between restoring the built-in camera and
                // calling switchSource.
                if (!RecorderState.NestedFlags.flag) {
                    getLocalParseDialog().checkExternalSource();
                    setNoSignalBackground(false);

                    if (PlaybackState.pipActive) {
                        frameDispatcher.stopPip();
                    }
                    getLocalParseDialog().updatePipState(false);
                    // Reconfiguration is skipped while paused (1) or at state 5 and above. It
                    // happens on resume instead.
                    if (lifecycleState < 5 && lifecycleState != 1) {
                        sendRecorderMessage();
                    } else {
                        Logger.error("TVURecorderActivity", "LOCAL_PARSE_STOP: no need to invoke configure_change()");
                    }

                    // Flash is re-enabled only when TvuUtils.counterB and counterC are both 0, no
                    // DJI product is ready and no UVC camera is connected.
                    if (TvuUtils.counterB == 0 && TvuUtils.counterC == 0 && !DjiStatusManager.getInstance().isProductReady() && !UvcCameraManager.getInstance().isConnected()) {
                        flashButtonImage.setEnabled(true);
                    }
                    cameraMenuList.setCameraLineVisible(true);
                    cameraMenuList.setExternalCameraLineVisible(false);

                    if (null != djiIcon) {
                        // The icon is only ever shown here, for that exact model name. This branch
                        // never hides it.
                        if (DjiStatusManager.getInstance().isProductReady() &&
                                "OSMO MOBILE 2".equals(DjiStatusManager.getInstance().getProductModelName())) {
                            djiIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    switchSource();
                }
                break;
            }

            case LOCAl_PARSE_CHANGE_TO_EXTERNAL_CAMERA: {
                switchSource();
                break;
            }

            case LOCAL_PARSE_START_PIP: {
                final Animation startRotateAnimation = cameraMenuList.getPipAnimation(
                        getLocalParseDialog().getPipView(),
                        getLocalParseDialog().getPipText());
                // A null animation returns from the whole handler, so PIP is neither started nor
                // stopped.
                if (startRotateAnimation == null) {
                    return;
                }
                getLocalParseDialog().getPipView().startAnimation(startRotateAnimation);

                // The same event toggles PIP. Stopping sends message 4 and starting sends message
                // 1.
                if (PlaybackState.pipActive) {
                    frameDispatcher.stopPip();
                    popMessageView.showMessage(getString(R.string.str_pip_mode_off));
                    sendRecorderMessage(4);
                } else {
                    // PIP needs a preview larger than 640x480 in both dimensions. 1280x720 is
                    // accepted, while 640x480 and 800x480 are refused.
                    if (previewWidth > 640 && previewHeight > 480) {
                        frameDispatcher.setPipEnabled(true);

                        int sourceType = getSourceType();
                        // For source type 0 the camera id is saved before PIP is switched on.
                        if (sourceType == 0) {
                            cameraMenuList.saveCameraId();
                        }

                        popMessageView.showMessage(getString(R.string.str_pip_mode_on));
                        sendRecorderMessage(1);

                    } else {
                        popMessageView.showMessage(getString(R.string.str_pip_mode_refuse));
                    }
                }
                break;
            }

            case LOCAL_PARSE_EVENT_HIDE_PIP_BUTTON:
                getLocalParseDialog().updatePipState(false);
                break;

            case LOCAL_PARSE_END_HIDE_PIP: {
                if (lifecycleState < 5 && lifecycleState != 1) {
                    popMessageView.showMessage(getString(R.string.str_pip_mode_off));
                    sendRecorderMessage();
                    getLocalParseDialog().updatePipState(false);
                } else {
                    Logger.error("TVURecorderActivity", "LOCAL_PARSE_END_HIDE_PIP: no need to invoke configure_change()");
                }

                break;
            }

            case LOCAL_PARSE_EVENT_SWITCH_CAMERA:

                cameraMenuList.onSwitchCameraClicked(
                        (View) getLocalParseDialog().getSwitchCameraIcon(),
                        getLocalParseDialog().getSwitchCameraTitle());

                break;

            // Acts only while not paused. It deletes the camera image directory, clears the
            // selection, sets TvuUtils.flagZ and shows the no-signal background.
            case EXTERNAL_NO_UVC_DATA:
                if (lifecycleState < 5 && lifecycleState != 1) {
                    TvuUtils.deleteFile(TvuUtils.cameraImageDirPath);
                    popMessageView.showMessageRes(R.string.str_uvc_no_signal);
                    if (localParseDialog != null) {
                        localParseDialog.clearSelection();
                    }
                    TvuUtils.flagZ = true;
                    setNoSignalBackground(true);
                    frameDispatcher.reset();
                }

                break;

            case EXTERNAl_THUMBNAIL_CREATED:

                if (null != localParseDialog) {
                    localParseDialog.refreshList();
                }
                break;

            case LOCAL_PARSE_EVENT_ERROR_MSG:
                cameraMenuList.setExternalCameraEnable(true);
                frameDispatcher.reset();
                if (null != localParseDialog) {
                    localParseDialog.setClickable(true);
                    localParseDialog.checkExternalSource();
                }
                popMessageView.showMessage(eventMsg.getMsg());
                break;
            case LOCAl_PARSE_DISABLE_SOURCE_BUTTON:
                cameraMenuList.setExternalCameraEnable(false);
                cameraMenuList.setPIPImgViewEnabled(false);
                getLocalParseDialog().updatePipState(false);
                getLocalParseDialog().setClickable(false);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaMindStatusChange(MediaMindEventBusMsgType mediaMindEventBusMsgType) {
        switch (mediaMindEventBusMsgType) {
            case MEDIA_MIND_MSG_TYPE_UPLOAD_AUDIO_FILE_FAIL:
                popMessageView.showMessageRes(R.string.media_mind_post_audio_fail);
                break;
            case MEDIA_MIND_MSG_TYPE_UPLOAD_AUDIO_FILE_SUCCESS:
                popMessageView.showMessageRes(R.string.media_mind_post_audio_success);
                break;
            case MEDIA_MIND_MSG_TYPE_CHECK_R_LIVE_STATUS_READY:
                Logger.error("TVURecorderActivity", "handleMessage: show loading view");
                // dismissDialog throws IllegalArgumentException for an id never passed to
                // showDialog. The two dismiss cases below therefore depend on the READY event
                // having shown dialog 16 first.
                showDialog(16);
                break;
            case MEDIA_MIND_MSG_TYPE_CHECK_R_LIVE_STATUS_FIND_USEFUL_R:
                Logger.error("TVURecorderActivity", "handleMessage: hide loading view");
                MediaMindController.getInstance().dismissStoryListDialog();
                MediaMindController.getInstance().saveStoryPair();
                dismissDialog(16);
                break;
            case MEDIA_MIND_MSG_TYPE_NOT_USEFUL_RECEIVER:
                popMessageView.showMessageRes(R.string.media_mind_not_useful_receiver);
                dismissDialog(16);
                break;
            case MEDIA_MIND_MSG_TYPE_NOT_FIND_SPECIFIC_CODEC_TIP:
                popMessageView.showMessageRes(R.string.media_mind_not_find_specific_codec);
                MediaMindController.getInstance().dismissVoiceRecordingDialog();
                break;
            case MEDIA_MIND_MSG_TYPE_GET_NULL_STORY_LIST:
                popMessageView.showMessageRes(R.string.media_mind_response_data_is_null);
                break;
            case MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_SUCCESS:
                popMessageView.showMessageRes(R.string.media_mind_story_bind_tip);
                break;
            case MEDIA_MIND_MSG_TYPE_NET_ERROR:
                popMessageView.showMessageRes(R.string.net_error_tip);
                break;
            // A request for an I-frame pauses the recorder.
            case MEDIA_MIND_MSG_TYPE_REQUEST_I_FRAME:
                pauseRecorder();
                break;
        }
    }
}
