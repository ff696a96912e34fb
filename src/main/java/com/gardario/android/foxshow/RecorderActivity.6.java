package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewRect;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.foxshowcore.FoxShowPresenter;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCRemoteInfo;
import com.gardario.android.foxshow.osmo.DjiManager;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;

import dji.common.product.Model;
import java.util.Formatter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener ,MediaMindPresenter,RequestIFrameCallback,FoxShowView , CustomAdapt
{

    // 4 means the activity is resumed
    public static int activityState = 0;
    public static boolean enabledFlag = false;

    private ShakeDetector cameraHelper;
    private DrawPreviewRect drawPreviewRect;
    private PopMessageView popMessageView;
    private SavePowerPopView savePowerPopView;
    private TextView infoText1;
    private boolean panelVisible;
    private TextView infoText2;
    private FoxShowPresenter foxShowController;
    private TextView downloadBitrateText;
    private SharedPreferences sharedPreferences;
    private ImageView batteryIcon;
    private ImageView iconView4;
    private float lastTouchX;
    private float lastTouchY;
    private WaitingDialog loadingView;
    private ImageView callIcon;
    private Button recordButton;
    private AppBackgroundMonitor mainController;
    private TopInfoPanel mainViewController;
    private DrawLine drawLine;
    private TextView labelText;
    private Button leftButton;
    private Button actionButton;
    private TextView mainStatusText;
    private VoiceCallManager voiceCallManager;
    private Handler handler;
    private View contentView;

    /*
     * time
     */
    StringBuilder mFormatBuilder;
    Formatter mFormatter;

    private ImageView flashImageView;
    private AudioProgressBar rightAudioBar;
    private TextView timeText;
    private Timer timer = null;
    private Timer pfmTimer = null;
    private int timerCount = 0;
    private int cameraId = 1;
    private int currentMode = 0;
    private boolean autoPanEnabled = false;
    public TvuUtils displayController = null;
    private long lastClickTime = 0L;
    private boolean isRecording = false;
    private boolean flashOpen = false;
    private int tickCount = 0;
    long lastFrameTime = -1L;

    /**
     * Runs on the Timer thread and forwards each tick as message 1 with a running count, so UI
     * work happens on the handler's looper.
     */
    public class SecondTimerTask extends TimerTask
    {
        private int count = 0;

        @Override
        public void run()
        {
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = count++;
            RecorderActivity.this.handler.sendMessage(message);
        }
    }

    /**
     * Same as SecondTimerTask but sends message 7. Each task instance keeps its own count starting
     * at 0.
     */
    public class StatusTimerTask extends TimerTask
    {
        private int count = 0;

        @Override
        public void run()
        {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = count++;
            RecorderActivity.this.handler.sendMessage(message);
        }
    }

    /**
     * Marks the timeout as reached on the third tick and notifies the handler.
     */
    public class DelayCheckTask extends TimerTask
    {
        @Override
        public void run()
        {
            RecorderActivity.this.tickCount++;
            // This matches only on the third tick, so the timeout message is sent once. Later
            // ticks keep counting and never resend it, because tickCount is not reset here.
            if (RecorderActivity.this.tickCount == 3)
            {
                RecorderActivity.this.timeoutReached = true;
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = RecorderActivity.this.tickCount;
                RecorderActivity.this.handler.sendMessage(message);
            }
        }
    }

    /**
     * Handles recorder messages on the looper it is created with.
     */
    class RecorderHandler extends Handler
    {
        public RecorderHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case 9:
                    Logger.debug("TVURecorderActivity", "receive restart_recorder\n");
                    restartEncoder(msg.arg1);
                    break;
                case 30:
                    stopRecord(true, 0);
                    break;
                case 27:
                    // The same frame array goes to the encoder, vision, tracker and, if present,
                    // the sensor manager in this order. They share one buffer.
                    encoderHelper.encodeFrame((byte[]) msg.obj);
                    backVision.onFrame((byte[]) msg.obj);
                    objectTracker.onFrame((byte[]) msg.obj);
                    // The sensor manager may not exist, so it is checked for null; the other
                    // receivers are not checked.
                    if(cameraSensorManager != null){
                        cameraSensorManager.offerFrame((byte[])msg.obj);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    private boolean hasEncryptionKey()
    {
        String encryptionKeyValues = TvuUtils.readFileContent("encryption.conf");
        Logger.debug("TVURecorderActivity", "encryption key present :" + !TextUtils.isEmpty(encryptionKeyValues));
        // A missing or empty file, or content starting with "0", counts as no key.
        if (TextUtils.isEmpty(encryptionKeyValues) || encryptionKeyValues.startsWith("0"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private void restartEncoder(int mode)
    {
        Logger.debug("TVURecorderActivity", "Restart encoder");
        // The resolution config is reloaded before stopping, so the restart uses the new values.
        loadResolutionConfig();
        stopRecord(true, mode);
        try
        {
            // This blocks the calling thread for 200 ms between stop and start. An interrupt is
            // logged and the restart still happens.
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        startRecord(cameraId, true, mode);
    }

    private boolean isDjiCameraValid()
    {
        // True only when the DJI preference is on and the device is connected, ready and still
        // requires login.
        return sharedPreferences.getBoolean(getString(R.string.str_key_enable_dji_pref),
                false) &&
                DjiManager.getInstance().isConnected() &&
                DjiManager.getInstance().isProductReady() && DjiManager.getInstance().isLoginRequired();
    }

    private String formatTime(int sec)
    {
        // Hours are not wrapped, so 3725 gives 01:02:05 and 360000 gives 100:00:00. Under an hour
        // the hour field is 00.
        int seconds = sec % 60;
        int minutes = (sec / 60) % 60;
        int hours = sec / 3600;
        // The shared builder is emptied first so each call returns only the new time.
        mFormatBuilder.setLength(0);
        if (hours > 0)
        {
            return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        }
        else
        {
            return mFormatter.format("%02d:%02d:%02d", 0, minutes, seconds).toString();
        }
    }

    private void onDeviceConnectionChanged(final String action) {
        // Device switching is refused in landscape; the tip is shown only when a DJI or UVC device
        // is connected.
        if(TvuUtils.isLandscape) {
            if(DjiManager.getInstance().isConnected() ||UvcCameraManager.getInstance().isConnected()) {
                popMessageView.showMessageRes(R.string.str_unsupported_mode_tip);
            }
            return;
        }
        switch (action) {
            case "key_dji_sdk_connection_change":
                if(!DjiManager.getInstance().isCalibrated()){
                    String str = String.format(getString(R.string.str_unsupport_dji_calibration_needed),DjiManager.getInstance().getProductName());
                    popMessageView.showMessage(str);
                    return;
                }
                // This phone model combined with an INSPIRE 1 is rejected before any listener is
                // set up.
                if("VTR-AL00".equals(Build.MODEL)&&"INSPIRE 1".equals(DjiManager.getInstance().getProductName())){
                    String str = String.format(getString(R.string.str_unsupport_dji_on_p10),DjiManager.getInstance().getProductName());
                    popMessageView.showMessage(str);
                    return;
                }
                if(SettingPanelView.panModeEnabled){
                    popMessageView.showMessageRes(R.string.str_not_support_external_device_tip);
                    return;
                }
                // On connect, any running local parse threads are reset; on disconnect, tracking
                // and the overlay are removed.
                if(DjiManager.getInstance().isConnected()){
                    DjiManager.getInstance().setupHandheldListener();
                    if(LocalParseUtil.getInstance().hasThreads()) {
                        LocalParseUtil.getInstance().reset();
                    }

                }else{
                    stopVisionTracking();
                    hideOverlay();
                }
                break;
            case "KEY_UVCCAMERA_CONNECT_CHANGE":
                if (SettingPanelView.panModeEnabled) {
                    popMessageView.showMessageRes(R.string.str_not_support_external_device_tip);
                    return;
                }
                break;
        }

        // With beauty active at a nonzero level the source switch is skipped, except for OSMO
        // MOBILE 2. getProductName must return non-null here.
        if (TvuUtils.beautyOpen && (TvuUtils.beautySmoothLevel != 0 || TvuUtils.beautyWhitenLevel != 0)
                && !DjiManager.getInstance().getProductName().equals("OSMO MOBILE 2")) {
            return;
        }
        updateBeautyButton(false);
        // The switch is posted so it runs on the handler's looper after the beauty button has been
        // updated.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case "key_dji_sdk_connection_change":
                        Logger.error("TVURecorderActivity","run: dji is connect = "+DjiManager.getInstance().isConnected()+"--produce name = "+DjiManager.getInstance().getProductName());
                        // When switching is not allowed, the tracking icon is shown again and no
                        // source switch happens.
                        if (!isDjiSwitchAllowed()) {
                            iconView4.setVisibility(View.VISIBLE);
                            iconView4.setImageResource(R.drawable.ic_bottom_control_object_tracking_bg_normal);
                            return;
                        }
                        // When a DJI login is still required, the user is prompted instead of the
                        // source being switched.
                        if (isDjiCameraValid())
                            popMessageView.showMessageRes(R.string.str_enable_dji_need_login_first);
                        else
                            switchSource();
                        Logger.debug("TVURecorderActivity", "DJI connection changed: ");
                        break;
                    case "KEY_UVCCAMERA_CONNECT_CHANGE":
                        switchToUsbCamera();
                        Logger.debug("TVURecorderActivity", "UVCCamera device connect changed");
                        break;
                }
            }
        }, 0);
    }

    /**
     * A disconnected DJI device always allows switching. A busy OSMO MOBILE 2, or an unknown
     * aircraft while the tracking icon is visible, blocks it.
     */
    private boolean isDjiSwitchAllowed() {
        if(DjiManager.getInstance().isConnected()){
            if( DjiManager.getInstance().getProductName().equals("OSMO MOBILE 2")
                    && DjiManager.getInstance().isBusy())
                return false;
            else if(DjiManager.getInstance().getProductName().equalsIgnoreCase(Model.UNKNOWN_AIRCRAFT.getDisplayName())
                    && iconView4.getVisibility() == View.VISIBLE){
                Logger.error("TVURecorderActivity","isSwitchToDjiShot: bug occur----");
                popMessageView.showMessageRes(R.string.osmo_switch_frequently_error_tip);
                return false;
            }
        }
        return true;
    }

    private void execCommandFromRemote(String msg)
    {
        TVUCCRemoteInfo remoteInfo = null;
        try
        {
            remoteInfo = TVUCCRemoteInfo.fromJson(msg);
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        // Unparseable JSON leaves remoteInfo null, and the user sees a server error instead of a
        // crash.
        if (remoteInfo == null)
        {
            popMessageView.showMessageRes(com.google.zxing.client.android.R.string.str_server_error);
            return;
        }
        int dataType = remoteInfo.getDataType();
        Logger.error("TVURecorderActivity", "execCommandFromRemote: dataType = " + dataType);

        if (dataType == 100)
        {
            String storyTag=remoteInfo.getData();
            MediaMindController.getInstance().onStoryTagScanned(storyTag);

            popMessageView.showMessageWithLevel(String.format(getString(R.string.tip_new_alert_msg), remoteInfo.getData()), 10);
            return;
        }

        // Analytics are logged only for commands past the dataType 100 branch, so story tags are
        // never counted.
        AnalyticsTracker.getInstance().logClick(Integer.valueOf(dataType));
        TVUCCRemoteInfo.Content content = remoteInfo.getContent();
        float minZoom = CameraFacade.getInstance().getMinZoom();
        float maxZoom = CameraFacade.getInstance().getMaxZoom();
        float mScaleFactor = minZoom;
        switch (dataType)
        {
            case 120:
                // Focus, zoom, exposure and reset commands act only while the activity is resumed.
                if (activityState != 4)
                    return;
                // The point needs at least two entries. Both are truncated to int and form a
                // zero-size rect at that spot.
                List<Double> point = content.getPoint();
                double x = point.get(0);
                double y = point.get(1);
                Rect rect = new Rect((int) x, (int) y, (int) x, (int) y);
                focusAt(rect);
                Logger.debug("TVURecorderActivity", "focus before: point[" + x + ", " + y + "]" + ", after [" + x + ", " + y + "]");
                break;

            case 121:
                if (activityState != 4)
                    return;
                cameraHelper.start();
                double level = (Double) content.getLevel().get(0);
                if (level != 0)
                {
                    if (level == 100)
                    {
                        mScaleFactor = maxZoom;
                    }
                    else
                    {
                        // Level 0 keeps minZoom and 100 gives maxZoom exactly; other levels scale
                        // linearly and add 1. For example, minZoom 1, maxZoom 5 and level 50 give
                        // 4 * 50 / 100 + 1 = 3.
                        mScaleFactor = (float) ((maxZoom - minZoom) * level / 100 + 1);
                    }
                }
                CameraFacade.getInstance().postZoomMessage(mScaleFactor);
                Logger.debug("TVURecorderActivity", "zoom before: level=" + level + ", " + "after mScaleFactor=" + mScaleFactor);
                break;

            case 122:
                if (activityState != 4)
                    return;
                cameraHelper.start();
                CameraFacade.getInstance().setExposureRatioMode(true);
                int maxExposure = CameraFacade.getInstance().getMaxExposure();
                double degree = (Double) content.getLevel().get(0);
                // Degree is scaled so that 50 maps to maxExposure. For example, maxExposure 12 and
                // degree 25 give 12 * 25 / 50 = 6.
                double exposure = maxExposure * degree / 50;
                CameraFacade.getInstance().setExposureCompensation((float) exposure);
                Logger.debug("TVURecorderActivity", "exposure before level=" + degree + ", " + "after " + exposure);
                break;

            case 123:
                // Crop taps apply only when mode zero is active, pan mode is on and the activity
                // is resumed.
                if (!isModeZeroActive() || !SettingPanelView.panModeEnabled || activityState != 4)
                    return;
                cameraHelper.start();
                List<Double> cropPoint = content.getPoint();
                double cropX = cropPoint.get(0);
                double cropY = cropPoint.get(1);

                onTouchCrop((float) cropX, (float) cropY);
                Logger.debug("TVURecorderActivity", "crop before: point[" + cropX + ", " + cropY + "]" + ", after [" + cropX + ", " + cropY + "]");
                break;

            case 124:
                int statusI = content.getOpenStatus();
                boolean status = statusI != 0;
                // The pan mode preference is written as manual before any early return, so it
                // changes even when the command is then ignored.
                sharedPreferences.edit().putString(getString(R.string.str_key_pan_mode_pref), getString(R.string.pan_mode_manual)).apply();

                // With auto pan on, a manual command with the same status still goes through and
                // clears autoPanEnabled. Only an unchanged state with auto pan off returns early.
                if (SettingPanelView.panModeEnabled == status && !autoPanEnabled)
                    return;
                if (TvuUtils.isLandscape)
                {
                    popMessageView.showMessageRes(R.string.str_unsupported_pan_mode_tip);
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                // In landscape or state 5 the command is rejected and an all-zero resolution is
                // sent back through the message pipe.
                if (activityState == 5)
                {
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                restoreState();

                TvuUtils.cropChanged = true;
                SettingPanelView.panModeEnabled = status;
                autoPanEnabled = false;
                sharedPreferences.edit().putBoolean(getString(R.string.str_key_crop_pref), status).apply();

                // Pan mode and the crop preference are already updated at this point. When not
                // resumed, only the tip and flag 8 are skipped.
                if (activityState != 4)
                {
                    Logger.debug("TVURecorderActivity", "execCommandFromRemote: ignore open or close crop because main activity not in onResume status");
                    return;
                }
                if (SettingPanelView.panModeEnabled)
                {
                    popMessageView.showMessageRes(R.string.str_enable_pan_mode);
                }
                else
                {
                    popMessageView.showMessageRes(R.string.str_disable_pan_mode);
                }
                sendFlags(new Integer[]
                        { 8 });
                break;
            case 128:
                int autoPanI = content.getOpenStatus();
                boolean autoPanOpen = autoPanI != 0;
                sharedPreferences.edit().putString(getString(R.string.str_key_pan_mode_pref), getString(R.string.pan_mode_auto)).apply();

                if (autoPanEnabled == autoPanOpen)
                    return;
                if (TvuUtils.isLandscape)
                {
                    popMessageView.showMessageRes(R.string.str_unsupported_pan_mode_tip);
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                if (activityState == 5)
                {
                    TVUCCRemoteInfo.sendResolutionToMsgPipe(0, 0, 0, 0, false);
                    return;
                }
                restoreState();
                this.autoPanEnabled = autoPanOpen;
                TvuUtils.cropChanged = true;
                // Pan mode follows the auto pan switch, so turning auto pan off also turns pan
                // mode off.
                SettingPanelView.panModeEnabled = autoPanEnabled;
                sharedPreferences.edit().putBoolean(getString(R.string.str_key_crop_pref), autoPanEnabled).apply();

                if (activityState != 4)
                {
                    Logger.debug("TVURecorderActivity", "execCommandFromRemote: ignore open or close crop because main activity not in onResume status");
                    return;
                }
                if (autoPanEnabled)
                {
                    popMessageView.showMessageRes(R.string.str_enable_auto_pan_mode);
                }
                else
                {
                    popMessageView.showMessageRes(R.string.str_disable_auto_pan_mode);
                }

                sendFlags(new Integer[]
                        { 8 });
                break;
            case 125:
                if (activityState == 4)
                    resetZoomAndCenter();
                break;
            case 126:
                sendResolutionInfo();
                break;
            case 127:
                // Streaming is stopped locally before the shared streaming flag is cleared.
                mainViewController.stopStreaming();
                popMessageView.showMessageRes(R.string.stream_stop_from_cc);
                StreamManager.getInstance().setStreaming(false);
                break;

            case 130:
                drawPreviewRect.setVisibility(View.GONE);
                setHintView(R.drawable.live_status_bg, R.string.live_status_live, View.INVISIBLE);
                break;
            case 131:
                // Preview and program tally draw a full-screen rect in green or red. Case 130
                // hides it and shows the live label invisibly.
                drawPreviewRect.setRectSize(displayController.screenWidth, displayController.screenHeight);
                drawPreviewRect.setVisibility(View.VISIBLE);
                drawPreviewRect.setRectColor(Color.GREEN);
                setHintView(R.drawable.tally_preview_bg, R.string.str_top_panel_pvm, View.VISIBLE);
                break;
            case 132:
                drawPreviewRect.setRectSize(displayController.screenWidth, displayController.screenHeight);
                drawPreviewRect.setVisibility(View.VISIBLE);
                drawPreviewRect.setRectColor(Color.RED);
                setHintView(R.drawable.live_status_bg, R.string.str_top_panel_pgm, View.VISIBLE);
                break;
            case 133:
                // The presenter is created on first use by either call command, and the view is
                // attached before any call action.
                if (foxShowController == null){
                    foxShowController = new FoxShowPresenter(voiceCallManager);
                    foxShowController.attachView(this);
                }
                String viewerPid = remoteInfo.getContent().getViewerPid();
                // An empty viewer pid is skipped. Otherwise a "0x" prefix is added when missing,
                // so "1a" becomes "0x1a".
                if(!"".equals(viewerPid)){
                    if(!viewerPid.startsWith("0x")){
                        viewerPid ="0x"+viewerPid;
                    }
                    foxShowController.getRingtoneDescriptor(viewerPid);
                }

                break;
            case 134:
                if (foxShowController == null){
                    foxShowController = new FoxShowPresenter(voiceCallManager);
                    foxShowController.attachView(this);
                }
                foxShowController.hangUp();
                break;
            default:
                break;
        }
    }

}
