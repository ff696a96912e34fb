package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.RectangleView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.StatusOverlay;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseEventMsg;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.RecorderEngine;
import com.gardario.android.foxshow.recorder.VideoCropper;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.ObjectTracker;
import com.gardario.android.tvutalkshow.R;
import app.chat.engine.ChatEngine;
import dji.sdk.products.Aircraft;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, FoxShowView, CustomAdapt {

    private static WebView webView;
    public static Hashtable<String, Object> modelAppTable = new Hashtable<>();
    public static boolean sharedFlag = false;

    private FrameLayout rootLayout;
    private int focusLeft;
    private int focusTop;
    private PopMessageView popMessageView;
    private PlaybackState encoderHelper;
    private CameraMenuList cameraMenuList;
    private SavePowerPopView savePowerPopView;
    private TextView statusText;
    private TextView batteryText;
    private TextView elapsedText;
    private boolean bottomControlPanel;
    private TextView bitrateText;
    private TextView downloadBitrateText;
    private TextView apertureText;
    private LocalParseDialog localParseDialog;
    private TextView shutterText;
    private TextView infoTextView;
    private TextView fpsTextView;
    private TextView bottomBar;
    private ChatEngine loginManager;
    private TextView cropRectLabel;
    private SharedPreferences loginPrefs;
    private ImageView focusIcon;
    private ImageView exposureIcon;
    private SharedPreferences settingsPrefs;
    private ImageView flashImageView;
    private ImageView audioChannelIcon;
    private ImageView zoomIcon;
    private View bottomBar2;
    private ImageView trackingIcon;
    private Thread localThread;
    private ImageView dockImageView;
    private BottomPanelController bottomPanel;
    private float lastTouchX;
    private ImageView menuIcon;
    private float lastTouchY;
    private StatusOverlay statusOverlay;
    private DrawLine drawLine;
    private TextView hintText;
    private Button leftButton;
    private Button actionButton;
    private TextView encodedFpsView;
    public View cameraView;
    private View overlayView;
    public GLSurfaceView glSurfaceView;
    private Handler uiHandler;
    private View controlPanel;
    private RectangleView cropRectView;
    private RecorderEngine recorderEngine;
    private AudioRecorder2 audioRecorder;
    private AudioProgressBar leftAudioBar;
    private EditText editText;
    private TextView statusTextView;

    private Timer liveTimer = null;
    private Timer timer = null;
    private Timer recordingTimer = null;
    private Timer focusFlashTimer = null;
    private Timer sessionTimer = null;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private DrawFocusRect focusRect = null;
    private boolean autoPanEnabled = false;
    private boolean panelExpanded = false;
    public TvuUtils displayController = null;
    private String pendingMessage = null;
    private long lastEventTime = 0L;
    private boolean previewStarted = false;
    private int focusFlashCount = 0;
    private boolean aircraftBound = false;
    private ObjectTracker objectTracker = null;
    private AutoPanMode autoPanMode = null;
    private RvfVideoHelper rvfVideoHelper = new RvfVideoHelper();

    private String rvfSource = "sdi";
    private String selectedReceiver = "";

    private int videoWidth = SettingPanelView.defaultWidth;
    private int videoHeight = SettingPanelView.defaultHeight;
    private AutoPanMode.PanListener panListener = new AutoPanMode.PanListener() {
        @Override
        public void onPointUpdate(Point point) {
            showCropRect(point.x, point.y);
        }
    };

    private void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
            Logger.debug("TVURecorderActivity", "wait getSessionTimer done!");
        }
    }

    /**
     * Put our restorable UI state (like the ObjectTracker) back.
     */
    private void restoreState() {
        if (TvuUtils.rvfReceiving) {
            stopRvfReceiver();
        }
        if (TvuUtils.visionTracking) {
            bottomPanel.toggleObjectTracking();
        }
        if (PlaybackState.isPipMode() || PlaybackState.pipActive) {
            if (EventBusHolder.getInstance().getEventBus() != null) {
                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_START_PIP);
            }
        }
        if (!TvuUtils.nativeCameraActive) {
            switchSource2();
        }
    }

    /**
     * Counts focus flash ticks and notifies the UI handler on the third one.
     */
    public class FocusFlashTask extends TimerTask {
        @Override
        public void run() {
            ++focusFlashCount;
            if (focusFlashCount == 3) {
                focusFlashDone = true;
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = focusFlashCount;
                uiHandler.sendMessage(message);
            }
        }
    }

    private void switchSource() {
        TvuUtils.switchingSource = true;

        boolean flag = true;
        if (TvuUtils.nativeCameraActive || LocalParseUtil.getInstance().hasThreads()) {
            flag = true;
        } else {
            flag = false;
        }

        if (audioRecorder != null) {
            audioRecorder.dismissChannelPopup();
        }

        if (flag && DjiStatusManager.getInstance().isProductReady()) {

            if (LocalParseUtil.getInstance().hasThreads()) {
                LocalParseUtil.getInstance().reset();
            }

            GlobalFlags.osmoMode = true;
            GlobalFlags.cameraMode = false;
            TvuUtils.osmoConnected = true;
            TvuUtils.externalSourceSelected = true;

            encoderHelper.setRecorder(null);

            TvuUtils.nativeCameraActive = false;

            getLocalParseDialog().updatePipState(true);
            popMessageView.showMessage(String.format(getString(R.string.str_connected_osmo_platform), DjiStatusManager.getInstance().getProductModelName()));
            aircraftBound = DjiStatusManager.getInstance().bindProduct(new Aircraft(null));

            if (aircraftBound) {
                showOverlay();
                DjiStatusManager.getInstance().listenFlightState();
            }

            dockImageView.setVisibility(View.VISIBLE);
            hideOsmoPanels();

            DjiStatusManager.getInstance().setHdLiveView(true);

        } else {

            GlobalFlags.cameraMode = true;
            GlobalFlags.osmoMode = false;
            dockImageView.setVisibility(View.GONE);
            hideOsmoPanels();
            aircraftBound = false;
            VideoDecoder.getInstance().pause();

            if (!TvuUtils.overlayPinned) {
                if (cameraView.getVisibility() == View.VISIBLE) {
                    hideOverlay();
                }
            }

            if (LocalParseUtil.getInstance().hasThreads()) {
                TvuUtils.switchingSource = false;
                return;
            } else {
                if (!TvuUtils.nativeCameraActive) {
                    popMessageView.showMessageRes(R.string.str_switch_to_camera);
                }
            }

            stopObjectTracking();
            TvuUtils.nativeCameraActive = true;
            TvuUtils.cameraSelected = true;

            trackingIcon.setVisibility(View.GONE);

            sendFlags(new Integer[0]);

            if (PlaybackState.pipActive) {
                encoderHelper.startPlayback();
            }

            getLocalParseDialog().updatePipState(false);

        }

        if (TvuUtils.nativeCameraActive || LocalParseUtil.getInstance().hasThreads()) {
            flag = true;
        } else {
            flag = false;
        }

        if (!flag) {
            // Store the Osmo stream resolution, then feed its frames to the encoder.
            VideoDecoder.getInstance().setSizeListener(new VideoDecoder.SizeListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    if (width == 1920 && height == 1080) {
                        settingsPrefs.edit()
                                .putString(getString(R.string.str_key_resolution_pref), getString(R.string.fourth_resolution))
                                .apply();
                    } else {
                        settingsPrefs.edit()
                                .putString(getString(R.string.str_key_resolution_pref), getString(R.string.thrid_resolution))
                                .apply();
                    }
                    videoWidth = width;
                    videoHeight = height;

                    Logger.error("TVURecorderActivity", "onYuvDataSizeOccur: width = " + width + "--height=" + height);
                    appendLog("onYuvDataSizeOccur: width * height = " + width + " * " + height);
                    lastWidth = width;
                    lastHeight = height;
                    sendFlags(new Integer[]{Integer.valueOf(8)});
                    VideoDecoder.getInstance().setFrameListener(encoderHelper);
                }
            });
        } else {
            VideoDecoder.getInstance().setFrameListener((VideoDecoder.FrameListener) null);
            VideoDecoder.getInstance().frameWidth = 0;
            VideoDecoder.getInstance().frameHeight = 0;
        }

        if (localParseDialog != null) {
            localParseDialog.checkExternalSource();
        }
        if (savePowerPopView != null) {
            savePowerPopView.hideSavePowerView();
        }
    }

    private void registerModelApps() {
        String[] georleArr = {
                new String("com.google.android.gallery3d"),
                new String("com.android.gallery3d.app.Gallery")
        };
        String[] google = {
                new String("com.google.android.apps.plus"),
                new String("com.google.android.apps.photos.phone.PhotosLauncherActivity")
        };
        String android_phone_model = Build.MODEL;
        Logger.debug("TVURecorderActivity", "phone model:" + android_phone_model);
        if ("Nexus 5".equals(android_phone_model)
                || "Nexus 7".equals(android_phone_model)
                || "Nexus 4".equals(android_phone_model)
                || "HUAWEI MT7-TL00".equals(android_phone_model)
                || "SM-N9100".equals(android_phone_model)
                || "SM-G906S".equals(android_phone_model)
                || android_phone_model.startsWith("SM-G900")) {
            modelAppTable.put(android_phone_model, georleArr);
        } else if ("LG-F400K".equals(android_phone_model)) {
            modelAppTable.put(android_phone_model, google);
        }

    }

    private void switchUvcSource() {
        TvuUtils.switchingSource = true;
        GlobalFlags.lastFrameTime = 0L;
        if (UvcCameraManager.getInstance().isConnected()) {
            if (LocalParseUtil.getInstance().hasThreads()) {
                LocalParseUtil.getInstance().reset();
            }
            TvuUtils.nativeCameraActive = false;
            TvuUtils.uvcConnected = true;
            TvuUtils.externalSourceSelected = true;
            setExternalSourceMode(true);
            encoderHelper.setRecorder(null);
            UvcCameraManager.getInstance().setFrameListener(encoderHelper);
            sendFlags(new Integer[0]);
        } else {
            encoderHelper.detachExternalSource();
            if (LocalParseUtil.getInstance().hasThreads()) {
                TvuUtils.switchingSource = false;
                return;
            }
            TvuUtils.nativeCameraActive = true;
            TvuUtils.uvcConnected = false;
            TvuUtils.cameraSelected = true;
            popMessageView.showMessageRes(R.string.str_switch_to_camera);
            sendFlags(new Integer[0]);
            Logger.debug("USBMonitor", "Switching to native camera");
        }
        if (localParseDialog != null) {
            localParseDialog.checkExternalSource();
        }
    }

    private void removeOverlayView() {
        if (cropRectView != null) {
            rootLayout.removeView(cropRectView);
            cropRectView = null;
        }
    }

    private void hideOsmoPanels() {
        controlPanel.setVisibility(View.GONE);
        bottomBar2.setVisibility(View.GONE);
        dockImageView.setImageResource(R.drawable.ic_bottom_control_exposure_bg_normal);
    }

    public static WebView getWebView() {
        return webView;
    }

    private void cancelMyTimer() {
        if (liveTimer != null) {
            liveTimer.cancel();
            liveTimer = null;
            Logger.debug("TVURecorderActivity", "wait Mytimer cancel done");
        }
    }

    private void cancelCheckRListTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.debug("TVURecorderActivity", "wait check_r_list_timer cancel done");
        }
    }

    private void cancelRecordingTimer() {
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
            Logger.debug("TVURecorderActivity", "wait recording_timer cancel done");
        }
    }

    private void placeholder() {

    }

    private void cancelFocusFlashTimer() {
        if (focusFlashTimer != null) {
            focusFlashTimer.cancel();
            focusFlashTimer = null;
            Logger.debug("TVURecorderActivity", "wait focus_flash_timer cancel done");
        }
    }

    private void stopVisionTracking() {
        if (trackingIcon != null) {
            trackingIcon.setVisibility(View.GONE);
        }
        if (TvuUtils.visionTracking) {
            objectTracker.stop();
            TvuUtils.visionTracking = false;
        }
    }

    private void stopRvfReceiver() {
        if (TvuUtils.rvfReceiving) {
            rvfVideoHelper.stopReceiver(rvfSource, selectedReceiver);
            clearCropRect();
        }
    }

    private Rect showFocusRect(final Rect paramRect) {
        // Map view coordinates to the camera's -1000..1000 focus area.
        Rect localRect = new Rect();
        localRect.set(1000 * (paramRect.left * 2) / glSurfaceView.getWidth() - 1000, 1000 * (paramRect.top * 2) / glSurfaceView.getHeight() - 1000,
                1000 * (paramRect.right * 2) / glSurfaceView.getWidth() - 1000, 1000 * (paramRect.bottom * 2) / glSurfaceView.getHeight() - 1000);
        Drawable localDrawable = getResources().getDrawable(R.drawable.focus);
        int i = localDrawable.getIntrinsicHeight();
        int j = localDrawable.getIntrinsicWidth();
        focusLeft = paramRect.left - j / 2;
        focusTop = paramRect.top - i / 2;
        if (focusRect != null) {
            rootLayout.removeView(focusRect);
            focusRect = null;
        }
        focusFlashCount = 0;
        if (focusFlashTimer == null) {
            focusFlashTimer = new Timer("Timer-focus_flash_timer");
            focusFlashTimer.schedule(new FocusFlashTask(), 0L, 1000L);
        }
        focusRect = new DrawFocusRect(this, focusLeft, focusTop, 0);
        rootLayout.addView(focusRect);

        return localRect;
    }

    // auto login
    private Thread startAutoLoginThread(final String username, final String password) {
        localThread = new Thread(new Runnable() {
            private int retries = 2;

            @Override
            public void run() {
                android.os.Process.setThreadPriority(10);
                while (retries > 0) {
                    if (loginManager.login(username, password) == 0L) {
                        StreamManager.getInstance().fetchDestinationList();
                        bottomPanel.showSettingsPanel();
                        break;
                    }
                    --retries;
                }
            }
        }, "Thread-AutoLogin");
        return localThread;
    }

    private void autoLoginIfNeeded() {
        final boolean isActive = loginPrefs.getBoolean("ISACTIVE", false);
        final boolean isOnline = loginPrefs.getBoolean("ONLINE", false);
        if (isActive && isOnline && !SessionManager.isLoggedIn()) {
            String username = loginPrefs.getString("USERNAME", null);
            String password = loginPrefs.getString("PASSWORD", null);
            if (localThread == null || !localThread.isAlive()) {
                startAutoLoginThread(username, password).start();
            }
        }
    }

    private void loadPanModePref() {
        if (this.bottomPanel.getTextPanButton() != null) {
            sendRefreshMessage();
        }
        autoPanEnabled = false;
        if (SettingPanelView.autoPanSupported) {
            String panMode = this.settingsPrefs.getString(
                    getString(R.string.str_key_pan_mode_pref),
                    getString(R.string.pan_mode_manual));
            if (panMode.equalsIgnoreCase("Auto") || panMode.equals("自动")) {
                autoPanEnabled = true;
            }
        }
    }

    private void updateAutoPan() {
        if (autoPanEnabled) {
            if (autoPanMode == null) {
                autoPanMode = new AutoPanMode(this);
                autoPanMode.setTargetView(overlayView);
                autoPanMode.setPanListener(panListener);
                autoPanMode.start();
            }
        } else {
            if (autoPanMode != null) {
                autoPanMode.stop();
                autoPanMode = null;
            }
        }
    }

    private void onTouchCrop(float touchX, float touchY) {
        if (PlaybackState.pipActive) {
            encoderHelper.onTouch(touchX, touchY);
        }

        if (isModeZeroActive()) {
            if (SettingPanelView.autoPanSupported) {
                final int previewWidth = recorderEngine.getPreviewWidth();
                final int previewHeight = recorderEngine.getPreviewHeight();
                final int captureWidth = recorderEngine.getCaptureWidth();
                final int captureHeight = recorderEngine.getCaptureHeight();
                final Point point = VideoCropper.computeCropStartPoint(touchX, touchY, previewWidth, previewHeight,
                        captureWidth, captureHeight, displayController.screenWidth, displayController.screenHeight);
                int x = point.x;
                int y = point.y;
                Logger.debug("TVURecorderActivity", "operateCrop: (left * top) = " + x + " * " + y);
                if (x >= 0 && y >= 0) {
                    showCropRect(x, y);
                }
            }
        }
    }

    private void postArgsMessage(int arg1, int arg2) {
        Message message = Message.obtain();
        message.what = 19;
        message.arg1 = arg1;
        message.arg2 = arg2;
        uiHandler.sendMessage(message);
    }

    private void setHintView(int backgroundId, int textId, int visibility) {
        hintText.setBackgroundResource(backgroundId);
        hintText.setText(textId);
        hintText.setVisibility(visibility);
    }

}
