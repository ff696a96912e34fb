package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.component.ConfigurationView;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawScaleLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindEventMsg;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCTokenInfo;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.ObjectTracker;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, CancelAdapt {
    public static SelectRView sSelectRView;
    public static int liveRequestState;
    public static int liveSecondTotal;
    public static com.gardario.android.foxshow.NetworkLinkManager mediaProjectionHelper;
    public static int lifecycleState;
    private static int retryLimit;
    public View liveInfoView;
    private PopMessageView popMessageView;
    private PlaybackState frameDispatcher;
    private PopupWindow leftPopupWindow;
    private TextView infoText;
    private BeautySeekbar beautySeekbar;
    private TextView labelText;
    private FrameLayout previewContainer;
    private boolean finishOnIdle;
    private float firstTouchX;
    private float touchStartX;
    private float touchStartY;
    private float secondTouchY;
    private OldRecorderActivity selfActivity;
    private GestureDetector gestureDetector;
    private CameraScale cameraScale;
    private ImageView logoView;
    public int exposureLevel;
    private DrawLine drawLine;
    public int currentMode;
    private DrawScaleLine drawScaleLine;
    private ImageView audioIconView;
    private SharedPreferences settingsPrefs;
    private TextView accountText;
    private SharedPreferences tvuccPrefs;
    private ImageView ledIconView;
    StringBuilder formatBuilder;
    Formatter formatter;
    private WaitingDialog loadingDialog;
    private AppBackgroundMonitor mediaMindState;
    private Button snapshotButton;
    private VoiceCallManager voiceCallManager;
    private Timer pollTimer = null;
    private int previewHeight = SettingPanelView.defaultHeight;
    /**
     * 5242880 is 5 × 1024 × 1024.
     */
    private int maxFileSize = 5242880;
    private int encoderIndex = 0;
    private int bottomMargin = 0;
    private boolean skipNextTap = false;
    private boolean audioEnabled = true;
    private boolean previewEnabled = false;
    private boolean autoPan = false;
    public com.gardario.android.foxshow.TvuUtils cameraConfig = null;
    private com.gardario.android.foxshow.P2pService cameraHelper = null;
    private boolean pendingResume = false;
    private boolean resumeFromBackground = false;
    private ObjectTracker objectTracker = null;
    private AutoPanMode extraFrameSink = null;
    private boolean keepVoiceService = false;
    private RvfVideoHelper messageSender = new RvfVideoHelper();
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    boolean longPressActive = false;
    /**
     * The popup closes after either branch. messageMode chooses between sending the pending
     * message and starting the receiver with it.
     */
    private View.OnClickListener popupClickListener = view -> {
        if (com.gardario.android.foxshow.TvuUtils.messageMode) {
            sendPendingMessage();
        } else {
            startReceiver(pendingMessage);
        }
        vfbPopup.dismiss();
    };

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Tracking taps return before CameraFacade is reset and before skipNextTap is consumed.
        if (com.gardario.android.foxshow.TvuUtils.objectTrackingEnabled) {
            objectTracker.onTouch(event);
            AnalyticsTracker.getInstance().logClick("TapObjectTrackFocus");
            return true;
        }
        CameraFacade.getInstance().reset();
        // skipNextTap swallows exactly one tap that reaches this point, then clears itself.
        if (skipNextTap) {
            skipNextTap = false;
            return false;
        }
        // Focus and exposure taps only act while lifecycleState is 4. onStart sets it to 2 and
        // onStop sets it to 5.
        if (isPreviewEnabled() && lifecycleState == 4) {
            float touchX = event.getX();
            float touchY = event.getY();
            float touchSize = event.getTouchMajor();
            float touchSize2 = event.getTouchMinor();
            // A zero touch size falls back to 155 px on each axis so the focus rectangle is never
            // empty. A tap at (400, 300) then gives Rect(322, 222, 477, 377).
            if (touchSize == 0) {
                Logger.error("TVURecorderActivity", "huawei mate 7 touchMajor always return 0.0, fix it");
                touchSize = 155;
            }
            if (touchSize2 == 0) {
                Logger.error("TVURecorderActivity", "huawei mate 7 touchMajor always return 0.0, fix it");
                touchSize2 = 155;
            }
            Rect focusRect = new Rect((int) (touchX - touchSize / 2.0f), (int) (touchY - touchSize2 / 2.0f),
                    (int) (touchX + touchSize / 2.0f), (int) (touchY + touchSize2 / 2.0f));
            if (DjiStatusManager.getInstance().isProductReady() && !com.gardario.android.foxshow.TvuUtils.cameraOpened) {
                PointF p = new PointF();
                // Tap coordinates are normalised to 0..1 by screen size. For example, x 540 on a
                // 1080-wide screen becomes 0.5.
                p.x = touchX / cameraConfig.screenWidth;
                p.y = touchY / cameraConfig.screenHeight;
                DjiStatusManager.getInstance().focusCameraAt(p);
                showFocusRect(focusRect);
                AnalyticsTracker.getInstance().logClick("TapSetDJICameraFocus");
            }
            if (isFocusEnabled()) {
                applyFocusArea(focusRect);
                AnalyticsTracker.getInstance().logClick("TapSetCameraFocus");
            } else if (com.gardario.android.foxshow.TvuUtils.cameraOpened) {
                // The slide tip is shown at most retryLimit times in total, because the counter is
                // static. It is not shown while the beauty slider is being dragged.
                if (retryLimit > 0 && (beautySeekbar == null || !beautySeekbar.isSliding())) {
                    popMessageView.showMessageRes(com.gardario.android.tvutalkshow.R.string.str_slide_tip);
                    retryLimit--;
                }
                showFocusRect(focusRect);
                CameraFacade.getInstance().setExposureCompensation(0.0F);
                AnalyticsTracker.getInstance().logClick("TapAdjustExposure");
            } else {
                return false;
            }
        }
        // Apart from tracking mode, this method always returns false.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("TVURecorderActivity", "onStart");
        messageSender.setPaused(false);
        keepVoiceService = false;
        com.gardario.android.foxshow.TvuUtils.cancelNotification(this, 18);
        // Registering here and unregistering in onStop confines the MAIN-thread subscriber below
        // to the started state.
        EventBusHolder.getInstance().registerEventBus(this);
        Intent intent = getIntent();
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_PATH"))
                && !TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_INFO"))) {
            // Without a URL the pair-code task runs. With a URL, config info is requested from
            // that URL instead.
            if (TextUtils.isEmpty(intent.getStringExtra("INTENT_EXTRA_URL"))) {
                TVUCCTokenInfo.doPairCodeTask(selfActivity, SettingPanelView.ccBaseUrl(tvuccPrefs), SettingPanelView.buildDeviceInfoJson(this),
                        intent.getStringExtra("INTENT_EXTRA_INFO"), tvuccPrefs.getString("TVUCC_PHONE", null), tvuccPrefs.getString("TVUCC_DESCRIPTION", null));
            } else {
                TVUCCTokenInfo.doRequestConfigInfoTask(selfActivity, tvuccPrefs, intent.getStringExtra("INTENT_EXTRA_INFO"), intent.getStringExtra("INTENT_EXTRA_URL"));
            }
            // The extras are blanked after use so a later onStart with the same intent fails the
            // check above and does not pair again.
            intent.putExtra("INTENT_EXTRA_PATH", "").putExtra("INTENT_EXTRA_INFO", "").putExtra("INTENT_EXTRA_URL", "");
        }
        if (intent != null) {
            String offlineStoryId = intent.getStringExtra("media_mind_offline_story");
            MediaMindController.getInstance().onStoryTagScanned(offlineStoryId);
            Logger.error("TVURecorderActivity", "onStart: offlineStoryId=" + offlineStoryId);
        }
        lifecycleState = 2;
        autoLogin();
        mediaMindState.stopMonitoring();
        // When resumeFromBackground is set, this onStart skips starting multi-link. The flag is
        // cleared right after, so only one onStart is skipped.
        if (!resumeFromBackground && Build.VERSION.SDK_INT >= 21) {
            mediaProjectionHelper.startMultiLink();
            mediaProjectionHelper.scheduleCheck();
        }
        resumeFromBackground = false;
        FrameRenderManager.getInstance().onResume();
        TVUEngine.getInstance().native_set_camera_status(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartCheck(MediaMindEventMsg msg) {
        switch (msg.getType()) {
            case MEDIA_MIND_MSG_TYPE_TRANSLATE_R_NAME:
                String receiverName = msg.getText();
                Logger.error("TVURecorderActivity", "onStartCheck: name = " + receiverName);
                popMessageView.showMessage(String.format(getString(com.gardario.android
                        .tvutalkshow.R.string.media_mind_try_live_msg), receiverName));
                break;
            case MEDIA_MIND_MSG_TYPE_GET_RECEIVER_NAME_FAIL:
                receiverName = msg.getText();
                popMessageView.showMessage(String.format(getString(com.gardario.android
                        .tvutalkshow.R.string.media_mind_not_get_receiver_name), receiverName));
                // When the receiver name cannot be fetched, the dialog is closed and the uuid is
                // unbound, not only reported.
                dismissDialog(16);
                MediaMindController.getInstance().unbindUuid();
                break;
            case MEDIA_MIND_MSG_TYPE_GET_STORY_LIST_REQUEST_ERROR:
                receiverName = msg.getText();
                popMessageView.showMessage(String.format(getString(com.gardario.android
                        .tvutalkshow.R.string.media_mind_get_story_list_request_error), receiverName));
                break;
            case MEDIA_MIND_MSG_TYPE_GET_STORY_LIST_SERVER_ERROR:
                receiverName = msg.getText();
                popMessageView.showMessage(String.format(getString(com.gardario.android
                                .tvutalkshow.R.string.media_mind_get_story_list_server_error),
                        receiverName));
                break;
            case MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_REQUEST_ERROR:
                receiverName = msg.getText();
                popMessageView.showMessage(String.format(getString(com.gardario.android
                        .tvutalkshow.R.string.media_mind_story_bind_request_error), receiverName));
                // On a story-bind error the pair is saved only while liveStatus is non-zero.
                if (com.gardario.android.foxshow.TvuUtils.liveStatus != 0) {
                    MediaMindController.getInstance().saveStoryPair();
                }
                break;
            case MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_SERVER_ERROR:
                receiverName = msg.getText();
                popMessageView.showMessage(String.format(getString(com.gardario.android
                        .tvutalkshow.R.string.media_mind_story_bind_server_error), receiverName));
                if (com.gardario.android.foxshow.TvuUtils.liveStatus != 0) {
                    MediaMindController.getInstance().saveStoryPair();
                }
                break;
            case MEDIA_MIND_MSG_TYPE_LIVE_ERROR:
                receiverName = msg.getText();
                popMessageView.showMessage(receiverName);
                break;
            case MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO:
                String logText = msg.getText();
                appendLog(logText);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("TVURecorderActivity", "onStop");
        messageSender.setPaused(true);
        lifecycleState = 5;
        TVUEngine.getInstance().native_set_camera_status(0);
        EventBusHolder.getInstance().unregisterEventBus(this);
        clearCameraOverlay();
        // The extra frame sink is stopped and dropped, so it is not reused after a restart.
        if (extraFrameSink != null) {
            extraFrameSink.stop();
            extraFrameSink = null;
        }
        FrameRenderManager.getInstance().onPause();
        mediaMindState.startMonitoring();
        // Uses the same guard as onStart, so multi-link is stopped only when onStart would have
        // started it.
        if (!resumeFromBackground && Build.VERSION.SDK_INT >= 21) {
            mediaProjectionHelper.stopMultiLink(false);
        }
        removeGestureOverlay();
        stopRecording(false, 0);
        WebRtcAudioTrack.setSpeakerMute(true);
        if (ConfigurationView.tvuFpsEnabled) {
            ConfigSyncManager.getInstance().stop();
        }
        UvcCameraManager.getInstance().stopPreview();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // finishOnIdle becomes true only when this activity is the top activity of the first
            // app task.
            finishOnIdle = new ComponentName(this, OldRecorderActivity.class).equals(am.getAppTasks().get(0).getTaskInfo().topActivity);
            Logger.debug("TVURecorderActivity", "onStop: startBackgroundMode = " + finishOnIdle);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In object-tracking mode every touch goes to the tracker and is consumed. The scale and
        // gesture detectors never see it.
        if (com.gardario.android.foxshow.TvuUtils.objectTrackingEnabled) {
            objectTracker.onTouch(event);
            AnalyticsTracker.getInstance().logClick("TouchObjectTrackFocus");
            return true;
        }
        try {
            // Scale-detector exceptions are only logged, so the gesture detector and the switch
            // below still run.
            CameraScale.scaleDetector.onTouchEvent(event);
        } catch (Exception e) {
            Logger.debug("TVURecorderActivity", "Got mScaleGestureDetector exception");
        }
        gestureDetector.onTouchEvent(event);
        // ACTION_MASK strips the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for whichever finger moved.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Despite the names, touchStartX holds the first pointer's Y, and touchStartY and
                // secondTouchY hold the second pointer's X and Y. DrawLine and DrawScaleLine take
                // them in that order.
                firstTouchX = event.getX();
                touchStartX = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (longPressActive) {
                    longPressActive = false;
                    if (SettingPanelView.longPressPanEnabled && !autoPan) {
                        AnalyticsTracker.getInstance().logClick("LongPressAdjustPAN");
                    }
                }
                if (drawLine != null) {
                    previewContainer.removeView(drawLine);
                    drawLine = null;
                }
                if (drawScaleLine != null) {
                    previewContainer.removeView(drawScaleLine);
                    drawScaleLine = null;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                AnalyticsTracker.getInstance().logClick("ZoomGestureZoom");
                if (drawLine != null) {
                    previewContainer.removeView(drawLine);
                    drawLine = null;
                }
                if (drawScaleLine != null) {
                    previewContainer.removeView(drawScaleLine);
                    drawScaleLine = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // This break leaves the switch, so long-press panning takes precedence and skips
                // both frame dragging and zoom-line drawing for this move.
                if (SettingPanelView.longPressPanEnabled && !autoPan && longPressActive) {
                    operateCrop(event.getX(), event.getY());
                    break;
                }
                if (PlaybackState.active && longPressActive) {
                    frameDispatcher.moveTo(event.getX(), event.getY());
                }
                if (com.gardario.android.foxshow.TvuUtils.cameraOpened && event.getPointerCount() >= 2) {
                    try {
                        // A scaleState of 0 leaves the existing lines untouched. Any exception
                        // here, including a null cameraScale, also skips drawing.
                        if (cameraScale.scaleState == 0) {
                            break;
                        }
                    } catch (Exception e) {
                        Logger.error("ONSCALE", "Got exception");
                        break;
                    }
                    firstTouchX = event.getX(0);
                    touchStartX = event.getY(0);
                    touchStartY = event.getX(1);
                    secondTouchY = event.getY(1);
                    // Old overlays are removed before new ones are added, so the container never
                    // holds more than one DrawLine and one DrawScaleLine.
                    if (drawLine != null) {
                        previewContainer.removeView(drawLine);
                        drawLine = null;
                    }
                    if (drawScaleLine != null) {
                        previewContainer.removeView(drawScaleLine);
                        drawScaleLine = null;
                    }
                    drawLine = new DrawLine(selfActivity, firstTouchX, touchStartX,
                            touchStartY, secondTouchY, exposureLevel, currentMode);
                    previewContainer.addView(drawLine);
                    drawScaleLine = new DrawScaleLine(selfActivity, firstTouchX, touchStartX,
                            touchStartY, secondTouchY, exposureLevel, currentMode);
                    try {
                        Logger.debug("ONSCALE", "scale cause to draw,length:" + CameraScale.zoomRatio);
                        drawScaleLine.setScaleLocation(CameraScale.zoomRatio);
                        previewContainer.addView(drawScaleLine);
                    } catch (Exception e) {
                        Logger.error("ONSCALE", "Got exception");
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // ACTION_POINTER_DOWN implies at least two pointers, so only the second finger
                // starts the zoom lines. A third finger is consumed without drawing.
                if (com.gardario.android.foxshow.TvuUtils.cameraOpened && event.getPointerCount() < 3) {
                    touchStartY = event.getX(1);
                    secondTouchY = event.getY(1);
                    drawLine = new DrawLine(selfActivity, firstTouchX, touchStartX, touchStartY,
                            secondTouchY, exposureLevel, currentMode);
                    drawScaleLine = new DrawScaleLine(selfActivity, firstTouchX, touchStartX,
                            touchStartY, secondTouchY, exposureLevel, currentMode);
                    try {
                        Logger.debug("ONSCALE", "scale cause to draw,length:" + CameraScale.zoomRatio);
                        // A zoom ratio of 0 is replaced with 100 before it positions the scale
                        // marker.
                        if (CameraScale.zoomRatio == 0) {
                            CameraScale.zoomRatio = 100;
                        }
                        previewContainer.addView(drawLine);
                        drawScaleLine.setScaleLocation(CameraScale.zoomRatio);
                        previewContainer.addView(drawScaleLine);
                    } catch (Exception e) {
                        Logger.error("ONSCALE", "Got exception");
                    }
                    break;
                } else {
                    return true;
                }
            default:
                // Actions not handled here, such as ACTION_CANCEL, are reported as not consumed.
                return false;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System UI is hidden again each time the window regains focus.
        if (hasFocus) {
            cameraConfig.hideSystemUi();
        }
    }

    public boolean isFocusEnabled() {
        return com.gardario.android.foxshow.TvuUtils.cameraOpened && getSourceType() == 0;
    }

    /**
     * Reports audioEnabled, not previewEnabled.
     */
    public boolean isPreviewEnabled() {
        return audioEnabled;
    }

    /**
     * Reports previewEnabled.
     */
    public boolean isStopRequested() {
        return previewEnabled;
    }

    public void toggleLive() {
        // A zero NTP offset result only shows the not-synced tip and leaves the live state
        // unchanged.
        if (0 != TVUEngine.getInstance().native_post_ntp_offset()) {
            String pfadInfo = TVUEngine.getInstance().native_get_R_peerID(SelectRView.getCurrentR());
            // Once liveSecondTotal is 1, further toggles do nothing until it is changed elsewhere.
            if (liveSecondTotal != 1) {
                // The command URL is only built here, not sent.
                String cmd = null;
                if (com.gardario.android.foxshow.TvuUtils.liveStatus == 0) {
                    String onlineList = ChatEngine.getChannelList();
                    // Going live requires the selected receiver to appear in the channel list. An
                    // empty list always blocks it.
                    if (TextUtils.isEmpty(onlineList) || !onlineList.contains(SelectRView.getCurrentR())) {
                        popMessageView.showMessageRes(com.gardario.android.tvutalkshow.R.string.tip_select_online_receiver);
                        return;
                    }
                    onLiveStarting();
                    liveRequestState = 1;
                    cmd = "http://127.0.0.1:5003/T_CMD?A=LIVE&PEERID=" + pfadInfo + "&FORCE=0";
                } else {
                    onLiveStopping();
                    liveRequestState = 1;
                    cmd = "http://127.0.0.1:5003/T_CMD?A=STOPLIVE&PEERID=" + pfadInfo;
                }
                loadingDialog.showWithMessage(getString(com.gardario.android.tvutalkshow.R.string.msg_waiting));
                // startStopR receives liveStatus as it stands before the request completes.
                sSelectRView.startStopR(com.gardario.android.foxshow.TvuUtils.liveStatus);
                liveSecondTotal = 1;
            }
        } else {
            popMessageView.showMessageRes(com.gardario.android.tvutalkshow.R.string.tip_ntp_not_sync);
        }
    }

    public void showLiveInfo() {
        if (liveInfoView.getVisibility() != View.VISIBLE) {
            if (!com.gardario.android.foxshow.TvuUtils.isLandscape) {
                liveInfoView.setBackgroundResource(com.gardario.android.tvutalkshow.R.drawable.live_info_style);
                cameraConfig.animateTopEnter(liveInfoView);
            }
            liveInfoView.setVisibility(View.VISIBLE);
        }
    }

    public void showOrientationPopup() {
        int configInt = getResources().getConfiguration().orientation;
        // Configuration orientation 2 is landscape and 1 is portrait. Any other value shows no
        // popup.
        if (configInt == 2) {
            int headHeight = logoView.getHeight();
            int camHeight = snapshotButton.getHeight();
            int camWidth = snapshotButton.getWidth();
            int footHeight = labelText.getHeight();
            sSelectRView.buildRadioList();
            // The popup takes three fifths of the height left after the snapshot button, logo,
            // bottom margin and label. For example, (1080 − 120 − 80 − 0 − 60) × 3 / 5 = 492.
            int height = (cameraConfig.screenHeight - camHeight - headHeight - bottomMargin - footHeight) * 3 / 5;
            leftPopupWindow.setHeight(height);
            leftPopupWindow.setWidth(DensityUtil.dpToPx(selfActivity, 180.0F));
            int[] loc_vfb = {0, 0};
            snapshotButton.getLocationOnScreen(loc_vfb);
            // With Gravity.CENTER the offsets are measured from the screen centre. For example,
            // button x 1800 − 2160 / 2 + 120 / 2 − 0 = 780. posY for the example above is 540 −
            // 260 − 246 = 34.
            int posX = loc_vfb[0] - cameraConfig.screenWidth / 2 + camWidth / 2 - cameraConfig.cutoutSize;
            int posY = cameraConfig.screenHeight / 2 - camHeight - headHeight - bottomMargin - footHeight - height / 2;
            leftPopupWindow.showAtLocation(logoView, Gravity.CENTER, posX, posY);
            logoView.setVisibility(View.VISIBLE);
        } else if (configInt == 1) {
            sSelectRView.buildRadioList();
            // In portrait the popup is three tenths of the screen height, centred on the preview.
            leftPopupWindow.setHeight(cameraConfig.screenHeight * 3 / 10);
            leftPopupWindow.showAtLocation(previewContainer, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Runs on the Timer thread, so each tick is handed to uiHandler as message 7. arg1 counts 0,
     * 1, 2, and so on from when this task was created.
     */
    public class CounterTask extends TimerTask {

        private int tickCount = 0;

        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = tickCount;
            tickCount++;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Looper.prepare must come before the handler is built on this thread's looper. cropHandler is
     * created only once, and loop blocks until the looper quits.
     */
    class LooperThread extends Thread {
        @Override
        public void run() {
            // The thread gets urgent-audio priority before its looper starts.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Looper.prepare();
            Thread.currentThread().setName("Thread-LocalThread");
            if (cropHandler == null) {
                cropHandler = new MessageHandler(Looper.myLooper());
            }
            Looper.loop();
        }
    }
}
