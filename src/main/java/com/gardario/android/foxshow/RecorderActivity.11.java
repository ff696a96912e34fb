package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.foxshowcore.FoxShowPresenter;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseEventMsg;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.ActivityTracker;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindEventBusMsgType;
import com.gardario.android.foxshow.mediaMind.MediaMindMessage;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.rvf.RvfMessageType;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.service.TVUVoiceListenerService;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The recorder screen handles gestures, clicks and event-bus messages from local parse, MediaMind
 * and RVF, and runs a local looper thread.
 */
public class RecorderActivity extends Activity implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, FoxShowView, CustomAdapt {

    private static WebView webView;
    public static NetworkLinkManager mediaEngineController = null;

    /**
     * Set to 1 in onPause and 6 in onDestroy, and read by the local parse handlers to skip work
     * while inactive.
     */
    public static int activityState = 0;

    private ShakeDetector cameraHelper;

    private PopMessageView popMessageView;

    private PlaybackState encoderHelper;

    private CameraMenuList cameraMenuList;

    private LooperThread looperThread;

    private SavePowerPopView savePowerPopView;

    private TextView countdownText;
    private TextView elapsedText;
    private TextView labelText;
    private TextView shutterText;

    private TemperatureMonitor devicePowerInfo;

    private TextView apertureText;

    private LocalParseDialog localParseDialog;

    private TextView statusText;
    private TextView infoText;
    private TextView fpsTextView;

    private FoxShowPresenter coreController;

    private boolean startBackgroundMode;

    private ImageView exposureIcon;
    private ImageView focusIcon;
    private ImageView cameraIcon;
    private ImageView callIcon;
    private ImageView osmoIcon;

    private Thread localThread;

    private ImageView dockImageView;

    private BottomPanelController bottomPanel;

    private float touchX;
    private float touchY;

    private WaitingDialog loadingView;

    private AppBackgroundMonitor mainController;

    private DrawLine drawLine;

    private Button actionButton;
    private Button leftButton;

    private TextView batteryText;

    private VoiceCallManager voiceCallManager;

    private TextView logText;

    private ImagePopup imagePopup;

    public View cameraView;

    public GLSurfaceView glSurfaceView;

    StringBuilder logBuilder;

    private AudioRecorder2 audioRecorder;

    private ImageView recordImageView;
    private ImageView pipView;

    private PopupWindow popupMenu;
    private PopupWindow beautyPopup;

    private BeautySeekbar beautySeekbar;

    private TextView hintText;

    private Timer countdownTimer = null;
    private Timer sessionTimer = null;

    // Preview size
    private int videoWidth = SettingPanelView.defaultWidth;
    private int videoHeight = SettingPanelView.defaultHeight;
    private int lastWidth = 0;
    private int frameRate = SettingPanelView.defaultFramerate;

    private int displayMode = 1;
    private int tapCount = 0;

    private DrawFocusRect focusRect = null;

    private boolean flingHandled = false;
    private boolean autoStartEnabled = true;
    private boolean restartPending = false;

    public TvuUtils displayController = null;
    private P2pService broadcastDispatcher = null;
    private long lastEventTime = 0L;
    private FrameProcessor objectTracker = null;
    private FrameProcessor backVision = null;

    private AutoPanMode cameraSensorManager = null;
    private boolean exitingToBackground = false;

    private RvfVideoHelper backgroundMonitor = new RvfVideoHelper();

    boolean longPressed = false;

    // Raises the focus timeout on the UI handler after the third tick
    public class FocusFlashTask extends TimerTask {

        @Override
        public void run() {
            focusTickCount++;
            // Fires only when the count equals exactly 3. Later ticks keep counting past 3, so the
            // message is sent once unless focusTickCount is set back.
            if (focusTickCount == 3) {
                focusTimedOut = true;
                Message msg = Message.obtain();
                msg.what = 8;
                msg.arg1 = focusTickCount;
                uiHandler.sendMessage(msg);
            }
        }
    }

    // Background thread that owns the local message handler
    class LooperThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must run before the handler is built on Looper.myLooper().
            // Looper.loop() then blocks this thread until its looper quits.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Looper.prepare();
            Thread.currentThread().setName("Thread-LocalThread");
            // An existing localHandler is kept, so a second run does not replace it.
            if (localHandler == null) {
                localHandler = new RecorderHandler(Looper.myLooper());
            }
            Looper.loop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDebugBindEvent(MediaMindMessage msg) {
         String debugInfo = null;
         // Other message types leave debugInfo null, so nothing is logged.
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
        // The multi-link is stopped only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mediaEngineController.stopMultiLink(true);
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
        if (devicePowerInfo != null) {
            devicePowerInfo.release();
            devicePowerInfo =null;
        }

        voiceCallManager.unregisterLogin();
        voiceCallManager.releaseDialing();
        cameraSensorManager = null;

        // The voice listener service is started only when not exiting to background. From Android
        // O the platform requires startForegroundService for this.
        if (!exitingToBackground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), TVUVoiceListenerService.class));
            } else {
                startService(new Intent(getApplicationContext(), TVUVoiceListenerService.class));
            }
        }

        activityState = 6;
        TvuUtils.isExiting = true;
        backVision.release();
        objectTracker.release();
        stopRecord(false, 0);
        unregisterReceiver(statusReceiver);
        cancelRecordingTimer();
        cancelFocusFlashTimer();
        cancelMyTimer();
        cancelCheckRListTimer();
        releaseTimers();
        if (beautySeekbar !=null){
            beautySeekbar.stopHideTimer();
        }
        stopLocalThread();
        // The local looper thread is joined after stopLocalThread and before the native engine is
        // finalized. If interrupted, the stack trace is printed and teardown goes on with
        // localThread still set.
        try {
            if (localThread != null) {
                localThread.join();
                localThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // In debug mode the on-screen log is saved to a file before the views are torn down.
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
        broadcastDispatcher.stopService();
        TVUEngine.getInstance().native_audio_stop();
        TVUEngine.getInstance().native_finalize();
        Logger.debug("TVURecorderActivity", "TvuApplication exit");
        ActivityTracker.removeActivity(this);
        displayController.stopPhoneStateListener();
        UvcCameraManager.getInstance().unregisterUsbListener();
        mainController.stopMonitoring();
        backgroundMonitor =null;
        // Ends the whole process, so any release step has to come before this call. Nothing after
        // onDestroy runs in this process.
        System.exit(0);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // Applies only in portrait, with the settings panel closed and double tap not locked.
        if(!TvuUtils.isLandscape&&!SettingPanelView.panelShowing&&!TvuUtils.doubleTapLocked){
            // fitWidth is true when the GL surface is narrower than the screen.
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
        // No fling handling while the focus rectangle is visible.
        if (focusRect != null && focusRect.getVisibility() == View.VISIBLE) {
            return false;
        }
        // Landscape mode, don't handle fling operation
        if (TvuUtils.isLandscape||e1==null||e2==null||(beautySeekbar!=null&&beautySeekbar.isShowing())) {
            return false;
        }
        // Set before either branch, so any fling that gets past the checks above counts as
        // handled.
        flingHandled = true;
        // Only a downward drag of more than 100 px hides the overlay and dock. Upward or shorter
        // drags show the dock, for example a 60 px downward swipe still shows it.
        if (e2.getY() - e1.getY() > 100) {
            hideOverlay();
            dismissPopups();
            audioRecorder.dismissChannelPopup();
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
            // Only the first press launches the home screen, which sends the app to the background
            // instead of finishing it. Repeats from a held key do nothing.
            if (event.getRepeatCount() == 0){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        }
        // Returns false for every key, so no key is reported as handled here.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocalParseMsg(LocalParseEventMsg msg) {
        switch (msg) {
            case LOCAl_PARSE_START:
                updateNoSignalBackground(false);
                Logger.error("TVURecorderActivity","onLocalParseMsg: LOCAl_PARSE_START");
                getLocalParseDialog().selectItem(getLocalParseDialog().getCurrentItem());
                TvuUtils.cameraPreviewing = false;
                encoderHelper.resetState();
                LocalParseManager.getInstance().switchDecoderIndex();
                // When LocalParseUtil is full, the current parse is stopped instead of sending
                // flags.
                if (!LocalParseUtil.getInstance().isFull()) {
                    // An empty flag array is sent here.
                    sendFlags(new Integer[0]);
                } else {
                    LocalParseUtil.getInstance().stopCurrentParse();
                }
                getLocalParseDialog().updatePipState(true);
                hideOverlay();
                dockImageView.setVisibility(View.GONE);
                hideOsmoPanels();
                bottomPanel.setExternalCameraEnabled(true);
                focusIcon.setEnabled(false);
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
                // Without an animation the PIP toggle is abandoned and no state changes.
                if (animation == null) {
                    return;
                }
                getLocalParseDialog().getPipView().startAnimation(animation);
                // An active PIP is closed; otherwise it is opened if the size allows. Flags 4 and
                // 1 go out for close and open.
                if (PlaybackState.pipActive) {
                    encoderHelper.closePip();
                    popMessageView.showMessage(getString(R.string.str_pip_mode_off));
                    sendFlags(new Integer[]{Integer.valueOf(4)});
                } else if (videoWidth  > 640 && videoHeight > 480) {
                    encoderHelper.setPipMode(true);
                    if (getMenuMode() == 0) {
                        cameraMenuList.collapse();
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
                // Returns early while parse threads are still running, which the log treats as a
                // file change in progress.
                if (LocalParseUtil.getInstance().hasThreads()) {
                    Logger.error("TVURecorderActivity","onLocalParseMsg: is changing file");
                    return;
                }
                Logger.error("TVURecorderActivity","onLocalParseMsg: LOCAl_PARSE_STOP");
                if (PlaybackState.isPipMode()) {
                    encoderHelper.setPipMode(false);
                }
                // A 24 fps setting goes to the engine as 25; every other rate passes unchanged,
                // for example 30 stays 30.
                TVUEngine.getInstance().native_send_formatInput(videoWidth, videoHeight, frameRate == 24 ? 25 : frameRate);
                if (GlobalFlags.Config.externalCameraMode) {
                    switchSource2();
                } else {
                    getLocalParseDialog().checkExternalSource();
                    updateNoSignalBackground(false);
                    if (PlaybackState.pipActive) {
                        encoderHelper.closePip();
                    }
                    getLocalParseDialog().updatePipState(false);
                    // activityState is 1 after onPause and 6 after onDestroy. In those states, and
                    // from 5 up, the configure call is skipped.
                    if (activityState >= 5 || activityState == 1) {
                        Logger.error("TVURecorderActivity","LOCAL_PARSE_STOP: no need to invoke configure_change()");
                    } else {
                        sendFlags(new Integer[0]);
                    }
                    // The focus icon is re-enabled only when not live, not recording, with no DJI
                    // product ready and no UVC camera connected.
                    if (TvuUtils.liveState == 0 && TvuUtils.recordState == 0 && !DjiStatusManager.getInstance().isProductReady() && !UvcCameraManager.getInstance().isConnected()) {
                        focusIcon.setEnabled(true);
                    }
                    // The Osmo icon appears only for an exact model-name match.
                    if (DjiStatusManager.getInstance().isProductReady() && "OSMO MOBILE 2".equals(DjiStatusManager.getInstance().getProductModelName())){
                        osmoIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case LOCAL_PARSE_EVENT_ERROR_MSG:
                bottomPanel.setExternalCameraEnabled(true);
                encoderHelper.resetState();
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
                // Ignored while paused or destroyed (activityState 1 or from 5 up). Otherwise it
                // clears the camera image directory, flags no signal and resets the encoder state.
                if (!(activityState >= 5 || activityState == 1)) {
                    TvuUtils.deleteFile(TvuUtils.cameraImageDirPath);
                    popMessageView.showMessageRes(R.string.str_uvc_no_signal);
                    if (localParseDialog != null) {
                        localParseDialog.clearSelection();
                    }
                    TvuUtils.noSignal = true;
                    updateNoSignalBackground(true);
                    encoderHelper.resetState();
                }
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Logger.debug("TVURecorderActivity", "onLongPress: (x * y) = " + e.getX() + " * " + e.getY());
        longPressed = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaMindStatusChange(MediaMindEventBusMsgType type) {
        PopMessageView view;
        int messageRes;
        // Message cases fall out of the switch to the shared showMessageRes call. Dialog, codec
        // and I-frame cases return early, and unknown types are ignored.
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
                // Dialog 16 shown here is dismissed when a usable receiver is found or none is
                // usable.
                showDialog(16);
                return;
            case MEDIA_MIND_MSG_TYPE_CHECK_R_LIVE_STATUS_FIND_USEFUL_R:
                Logger.error("TVURecorderActivity", "handleMessage: hide loading view");
                MediaMindController.getInstance().stopReceiverCheck();
                MediaMindController.getInstance().onReceiverFound();
                dismissDialog(16);
                return;
            case MEDIA_MIND_MSG_TYPE_NOT_USEFUL_RECEIVER:
                popMessageView.showMessageRes(R.string.media_mind_not_useful_receiver);
                dismissDialog(16);
                return;
            case MEDIA_MIND_MSG_TYPE_NOT_FIND_SPECIFIC_CODEC_TIP:
                popMessageView.showMessageRes(R.string.media_mind_not_find_specific_codec);
                MediaMindController.getInstance().cancelRequest();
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
        // A running local recording is toggled off before the camera is closed.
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
        // The camera and the push stream are released on every pause.
        CameraFacade.getInstance().closeCamera();
        StreamManager.getInstance().stopPush2();

        cameraHelper.stop();

        if (audioRecorder != null) {
            audioRecorder.dismissChannelPopup();
        }
        if (savePowerPopView != null ){
            savePowerPopView.hideSavePowerView();
        }

        // Below API 23, getRunningTasks(1) tells whether this activity is still on top of the
        // task. startBackgroundMode is true when another activity is on top. From API 23 the flag
        // is left as it was.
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

        // Every case except the first decoded frame dismisses the loading view.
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

            // Handled the same way as a successful stop.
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

            // Controls are disabled once frames arrive and enabled again on stop or when no data
            // arrives.
            case RVF_MSG_DECODE_FIRST_FRAME:
                clearCropRect();
                setControlsEnabled(false);
                break;
        }
    }


}
