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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.component.DrawFocusRect;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewMask;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.TvuGLSurfaceView;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.recorder.AudioPlayer;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.RecorderFactory;
import com.gardario.android.foxshow.recorder.RecorderStatusListener;
import com.gardario.android.foxshow.recorder.VideoCropper;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.rvf.VideoDecoderView;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.FrameDispatcher;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener,
        MediaMindPresenter, RequestIFrameCallback, CancelAdapt {
    public static int portraitPreviewMaskWidth;
    public static int portraitPreviewMaskHeight;
    public GLSurfaceView glSurfaceView;
    private TextView infoLabel;
    public View panelView;
    public View liveDjiStatusInfoView;
    private CameraMenuList cameraMenuList;
    private View mainLayout;
    private SavePowerPopView savePowerPopView;
    private DrawPreviewMask drawPreviewMask;
    private TextView hintLabel;
    private BackgroundCoordinator backgroundCoordinator;
    private TextView statusLabel;
    private View topStatusView;
    private FrameDispatcher frameDispatcher;
    private AudioProgressBar audioProgressBar;
    private TextView titleLabel;
    private AudioProgressBar secondaryAudioProgressBar;
    private PopupWindow popupWindow;
    private FrameLayout previewContainer;
    private int focusX;
    private TextView messageLabel;
    private int focusY;
    private TextView detailLabel;
    private TextView captionLabel;
    private TextView noteLabel;
    private TextView tipLabel;
    private TextView footerLabel;
    private TextView headerLabel;
    private VideoDecoderView rvfView;
    private TextView valueLabel;
    private boolean uiReady;
    private float lastTouchX;
    private TextView extraLabel;
    private LocalParseManager localParseManager;
    private float lastTouchY;
    private OldRecorderActivity selfActivity;
    public TextView overlayLabel;
    private CameraScale cameraScale;
    private DrawLine drawLine;
    private ImageView primaryIcon;
    private ChatEngine chatEngine;
    private ImageView secondaryIcon;
    private SharedPreferences appPrefs;
    private TextView badgeLabel;
    private ImageView statusIcon;
    private SharedPreferences avConfigPrefs;
    private SharedPreferences settingPrefs;
    private ImageView actionIcon;
    private SharedPreferences userPrefs;
    private RadioButton modeRadio;
    private ImageView indicatorIcon;
    private Handler uiHandler;
    private ImageView feedbackImage;
    private Thread loginThread;
    StringBuilder textBuilder;
    private VideoRecorder videoRecorder;
    private AudioRecorder2 audioRecorder;
    private ImageView audioChannelAnchor;
    private String savedText;
    private VoiceCallManager voiceCallManager;
    private Button actionButton;
    private Timer tickTimer = null;
    private Timer focusFlashTimer = null;
    private Timer sessionTimer = null;
    private AudioPlayer audioPlayer = null;
    private LocationThread gpsTracker = null;
    private int previewWidth = SettingPanelView.defaultWidth;
    private int previewHeight = SettingPanelView.defaultHeight;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int frameRate = SettingPanelView.defaultFrameRate;
    private int maxFileSize = 5242880;
    private int cameraIndex = 0;
    private DrawFocusRect focusRect = null;
    private CameraHandler cameraHandler = null;
    public AppConfig cameraConfig = null;
    private TemperatureMonitor temperatureMonitor = null;
    private boolean isStarted = false;
    private int focusTickCount = 0;
    public boolean landscape = false;
    private boolean osmoConnected = false;
    private FrameProcessor objectTracker = null;
    private boolean smallPreviewShown = false;
    private int defaultPipWidth = SettingPanelView.defaultWidth;
    private int defaultPipHeight = SettingPanelView.defaultHeight;

    /**
     * Runs on the timer thread, so it only posts message 1 to uiHandler, with a tick count
     * starting at 0. Views are updated there, not here.
     */
    public class TickTask extends TimerTask {
        private int tick = 0;

        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = tick;
            tick++;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the timer thread and shares focusTickCount with showFocusRect, which sets it back to
     * zero.
     */
    public class FocusFlashTask extends TimerTask {
        @Override
        public void run() {
            focusTickCount++;
            // The check is an equality test, so message 8 is sent only once per reset. Later ticks
            // only keep incrementing the counter.
            if (focusTickCount == 3) {
                focusFlashActive = true;
                Message focusMsg = Message.obtain();
                focusMsg.what = 8;
                focusMsg.arg1 = focusTickCount;
                uiHandler.sendMessage(focusMsg);
            }
        }
    }

    /**
     * Reads the resolution and frame rate preferences and normalises them. A combination the
     * current mode cannot use is replaced and written back. A ClassCastException from a stored
     * value of the wrong type leaves res empty, so it is then treated as an unknown value.
     */
    private void loadCameraSetting() {
        String res = "";
        String framerate = "";
        try {
            if (settingPrefs != null && avConfigPrefs != null) {
                res = settingPrefs.getString(
                        getString(R.string.str_key_resolution_pref),
                        getString(R.string.thrid_resolution));
                framerate = settingPrefs
                        .getString(
                                getString(R.string.str_key_framerate_pref),
                                getString(R.string.framerate_values_30p));
                SettingPanelView.cropEnabled = settingPrefs.getBoolean(
                        getString(R.string.str_key_crop_pref),
                        false);
                loadPanMode();
                cameraIndex = avConfigPrefs.getInt("cameraid", 0);
                // Crop mode forces camera 0 and saves that choice. On a non-phone camera it turns
                // crop off and saves that.
                if (SettingPanelView.cropEnabled) {
                    if (cameraIndex == 1) {
                        cameraIndex = 0;
                        avConfigPrefs.edit().putInt("cameraid", cameraIndex)
                                .apply();
                    } else {
                        if (!AppConfig.phoneCamera) {
                            SettingPanelView.cropEnabled = false;
                            settingPrefs.edit().putBoolean(getString(R.string.str_key_crop_pref), false).apply();
                        }
                    }
                    cameraConfig.fitWidth = false;
                }
                setDisplayMode(cameraIndex);
            }
        } catch (ClassCastException e) {
            Logger.error("TVURecorderActivity", "Catch exception");
            e.printStackTrace();
        }
        // A camera that is neither the phone camera nor backed by parse threads ignores the
        // preferences. It uses the default PiP size at 30 fps unless the product model is exactly
        // "OSMO MOBILE 2".
        boolean osmo = !AppConfig.phoneCamera && ! LocalParseUtil.getInstance().hasThreads();
        if (!osmo || DjiStatusManager.getInstance().getProductModelName().equals("OSMO MOBILE 2")) {
            // With focus and crop both on, the resolution is capped at 1280x720.
            boolean startF = isFocusEnabled()
                    && SettingPanelView.cropEnabled;
            if (res.equals(getString(R.string.thrid_resolution))) {
                previewWidth = 1280;
                previewHeight = 720;
            } else if (res.equals(getString(R.string.fourth_resolution))) {
                if (startF) {
                    previewWidth = 1280;
                    previewHeight = 720;
                    settingPrefs.edit()
                            .putString(getString(R.string.str_key_resolution_pref),
                                    getString(R.string.thrid_resolution))
                            .apply();
                } else {
                    previewWidth = 1920;
                    previewHeight = 1080;
                }
            } else if (res.equals(getString(R.string.fifth_resolution))) {
                previewWidth = 640;
                previewHeight = 480;
            } else if (res.equals(getString(R.string.sixth_resolution))) {
                // The sixth resolution falls back to 720p in crop mode or under either PiP
                // condition. Otherwise it is 3840x2160 only when high resolution is supported, and
                // 1080p, saved to the preferences, when it is not.
                boolean startB = (isPipActive() && AppConfig.limitPipResolution);
                boolean startC = (isPipActive() && !LocalParseUtil.getInstance().hasThreads());
                if (startF
                        || startB
                        || startC) {
                    previewWidth = 1280;
                    previewHeight = 720;
                    settingPrefs
                            .edit()
                            .putString(
                                    getString(R.string.str_key_resolution_pref),
                                    getString(R.string.thrid_resolution))
                            .apply();
                } else {
                    if(SettingPanelView.highResSupported){
                        previewWidth = 3840;
                        previewHeight = 2160;
                    } else {
                        previewWidth = 1920;
                        previewHeight = 1080;
                        settingPrefs
                                .edit()
                                .putString(
                                        getString(R.string.str_key_resolution_pref),
                                        getString(R.string.fourth_resolution))
                                .apply();
                    }
                }
            } else {
                previewWidth = 1280;
                previewHeight = 720;
                settingPrefs
                        .edit()
                        .putString(getString(R.string.str_key_resolution_pref),
                                getString(R.string.thrid_resolution))
                        .apply();
            }
            // An unrecognised frame-rate string leaves frameRate as it was.
            if (framerate.equals(getString(R.string.framerate_values_15p))) {
                frameRate = 15;
            } else if (framerate.equals(getString(R.string.framerate_values_30p))) {
                frameRate = 30;
            } else if (framerate.equals(getString(R.string.framerate_values_24p))) {
                frameRate = 24;
            }
        } else {
            previewWidth = defaultPipWidth;
            previewHeight = defaultPipHeight;
            frameRate = 30;
        }
        // For the UVC camera the preview size is chosen again here, and the sixth resolution is
        // not accepted. Its frame rate reaches the engine unchanged.
        if (AppConfig.uvcCamera) {
            if (res.equals(getString(R.string.thrid_resolution))) {
                previewWidth = 1280;
                previewHeight = 720;
            } else if (res.equals(getString(R.string.fifth_resolution))) {
                previewWidth = 640;
                previewHeight = 480;
            } else if (res.equals(getString(R.string.fourth_resolution))) {
                previewWidth = 1920;
                previewHeight = 1080;
            } else {
                previewWidth = 1280;
                previewHeight = 720;
                settingPrefs
                        .edit()
                        .putString(getString(R.string.str_key_resolution_pref),
                                getString(R.string.thrid_resolution))
                        .apply();
            }
            UvcCameraManager.getInstance().setPreviewSize(previewWidth, previewHeight);
            UvcCameraManager.getInstance().startPreview();
            postResolution(previewWidth, previewHeight);
            TVUEngine.getInstance().native_send_formatInput(previewWidth,
                    previewHeight, frameRate);
        } else {
            if (LocalParseUtil.getInstance().hasThreads()) {
                if (LocalParseManager.getInstance().getCurrentStruct().version < 28) {
                }
                if (!FrameDispatcher.isActive) {
                    FrameDispatcher.tryActivate();
                }
            }
            // 24 fps is sent to the engine as 25 fps
            TVUEngine.getInstance().native_send_formatInput(previewWidth,
                    previewHeight, frameRate == 24 ? 25 : frameRate);
        }
        Logger.debug("TVURecorderActivity", "Load config: resolution:"
                + previewWidth + "*" + previewHeight + " fps:" + frameRate
                + " camera:" + cameraIndex
                + " mWidth: " + lastWidth + " mHeight: " + lastHeight);

        // A lastWidth or lastHeight of 0 means no size was loaded yet, so the first load never
        // sets resolutionChanged.
        if (previewHeight != lastHeight
                || previewWidth != lastWidth) {
            if (lastWidth != 0 && lastHeight != 0)
                AppConfig.resolutionChanged = true;

            lastWidth = previewWidth;
            lastHeight = previewHeight;
            // The placeholder is swapped only when a background is already set. A 480-high preview
            // uses the 480p image.
            if (glSurfaceView.getBackground() != null) {
                OldRecorderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int resId = previewHeight == 480 ? R.drawable.tv_no_signal_480p : R.drawable.tv_no_signal;
                        glSurfaceView.setBackground(getDrawable(resId));
                    }
                });
            }
        }
    }

    private void hideOverlay() {
        // The status overlay is never animated in portrait. The visibility checks stop the same
        // animation from running twice.
        if (AppConfig.isPortrait) return;
        if (liveDjiStatusInfoView.getVisibility() == View.VISIBLE) {
            cameraConfig.animateTopExit(liveDjiStatusInfoView);
            liveDjiStatusInfoView.setVisibility(View.GONE);
        }
    }

    private void showOverlay() {
        if (AppConfig.isPortrait) return;
        // Shown only while an osmo device is connected.
        if (liveDjiStatusInfoView.getVisibility() != View.VISIBLE && osmoConnected) {
            cameraConfig.animateTopEnter(liveDjiStatusInfoView);
            liveDjiStatusInfoView.setVisibility(View.VISIBLE);
        }
    }

    private void resetVideoFocus() {
        previewContainer.removeView(rvfView);
        rvfView = null;
        releaseFocusUi();

        // Restores the full-screen, non-overlay preview only if the small preview was on.
        if (smallPreviewShown) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) glSurfaceView
                    .getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            lp.leftMargin = 0;
            lp.bottomMargin = 0;
            glSurfaceView.setZOrderOnTop(false);
            glSurfaceView.setZOrderMediaOverlay(false);
            smallPreviewShown = false;
        }

        ((TvuGLSurfaceView)glSurfaceView).setInterceptor(false);
        glSurfaceView.setOnClickListener(null);
        feedbackImage.setImageResource(R.drawable.icon_vfb_off);
    }

    /**
     * Maps a rectangle in surface pixels into the -1000..1000 focus-area space and places the
     * focus indicator. The surface width and height must be non-zero. Integer division truncates:
     * on a 1920-wide surface, left 480 gives 480 * 2000 / 1920 - 1000 = -500, and left 1919 gives
     * 998.
     */
    private Rect showFocusRect(Rect r) {
        // map the view rect into the -1000..1000 focus area space
        Rect areaFocus = new Rect();
        areaFocus.set(r.left * 2000 / glSurfaceView.getWidth() - 1000, r.top
                        * 2000 / glSurfaceView.getHeight() - 1000, r.right * 2000
                        / glSurfaceView.getWidth() - 1000, r.bottom * 2000
                        / glSurfaceView.getHeight() - 1000);

        Drawable focusDrawable = getResources().getDrawable(R.drawable.focus);
        int focusHeight = focusDrawable.getIntrinsicHeight();
        int focusWidth = focusDrawable.getIntrinsicWidth();

        // The indicator is centred on the rectangle's top-left corner by moving it back by half
        // the drawable's intrinsic size.
        focusX = r.left - focusWidth / 2;
        focusY = r.top - focusHeight / 2;

        if (focusRect != null) {
            previewContainer.removeView(focusRect);
            focusRect = null;
        }
        // Resetting the counter restarts the FocusFlashTask countdown, so every new tap gets its
        // own three-tick delay before message 8.
        focusTickCount = 0;
        // Only one flash timer is ever created. It fires at once and then every 1000 ms, so the
        // third tick, about 2 s after the first, reaches the count of 3.
        if (focusFlashTimer == null) {
            focusFlashTimer = new Timer("Timer-focus_flash_timer");
            focusFlashTimer.schedule(new FocusFlashTask(), 0, 1000);
        }
        focusRect = new DrawFocusRect(this, focusX, focusY, 0);
        previewContainer.addView(focusRect);
        return areaFocus;
    }

    /**
     * Makes up to two login attempts and stops on the first result of 0. The destination list is
     * fetched only after a successful login. The thread is returned unstarted, and the caller must
     * start it.
     */
    private Thread startAutoLoginThread(final String user, final String password) {
        loginThread = new Thread(new Runnable() {
            private int retries = 2;

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                while (retries > 0) {
                    long result = chatEngine.login(user, password);
                    if (result == 0L) {
                        StreamManager.getInstance().fetchDestinationList();
                        break;
                    }
                    retries--;
                }
            }
        }, "Thread-AutoLogin");
        return loginThread;
    }

    private void operateCrop(float x, float y) {
        if (FrameDispatcher.isActive)
            frameDispatcher.onTouch(x, y);
        // The crop rectangle moves only when the computed start point is non-negative on both
        // axes.
        if (isFocusEnabled() && SettingPanelView.cropEnabled) {
            int pW = videoRecorder.getPreviewWidth();
            int pH = videoRecorder.getPreviewHeight();
            int cW = videoRecorder.getCaptureWidth();
            int cH = videoRecorder.getCaptureHeight();
            Point start = VideoCropper.computeCropStartPoint(x, y, pW, pH, cW, cH,
                    cameraConfig.screenWidth,
                    cameraConfig.screenHeight);
            int left = start.x;
            int top = start.y;
            Logger.debug("TVURecorderActivity", "operateCrop: (left * top) = "
                    + left + " * " + top);
            if (left >= 0 && top >= 0) {
                showCropRect(left, top);
            }
        }
    }

    /**
     * Message 19 carries the width in arg1 and the height in arg2.
     */
    private void postResolution(int w, int h) {
        Message msg = Message.obtain();
        msg.what = 19;
        msg.arg1 = w;
        msg.arg2 = h;
        uiHandler.sendMessage(msg);
    }

    /**
     * Opens the camera and initializes VideoRecorder / AudioRecorder2.
     */
    private void startRecording(int cameraId, boolean audioFlag, int flag) {
        // Camera setup runs under the config mutex. The finally block releases it even when
        // opening the camera throws.
        cameraConfig.lockMutex();
        try {
            FramePreProcessor.lowFpsCount = 0;
            VideoRecorder.RecorderConfig cfg = new VideoRecorder.RecorderConfig();
            cfg.previewWidth = previewWidth;
            cfg.previewHeight = previewHeight;
            if (landscape) {
                cfg.muted = true;
            }
            if (isFocusEnabled() && SettingPanelView.cropEnabled) {
                // In crop mode the capture is larger than the preview so that a preview-sized
                // window can be moved inside it by touch.
                if (SettingPanelView.highResSupported
                        && Build.MODEL.startsWith("SM-G93")) {
                    cfg.captureWidth = 2560;
                    cfg.captureHeight = 1440;
                } else {
                    cfg.captureWidth = 1920;
                    cfg.captureHeight = 1080;
                }
                sendStopMessage();
            } else {
                if (AppConfig.isPortrait) {
                    // This changes the fields, not just cfg. cfg.previewWidth and
                    // cfg.previewHeight were copied earlier, so only the capture size picks up the
                    // defaults.
                    previewWidth = SettingPanelView.defaultWidth;
                    previewHeight = SettingPanelView.defaultHeight;
                }
                sendStatusRequest();
                backgroundCoordinator.stop();
                cfg.captureWidth = previewWidth;
                cfg.captureHeight = previewHeight;
            }
            // The recorder always gets 30 fps here, whatever the loaded frameRate is.
            cfg.frameRate = 30;
            // maxFileSize is 5242880 (5 * 1024 * 1024) and is passed as the bitrate.
            cfg.bitrate = maxFileSize;
            cfg.listener = cameraConfig;
            // If bit 0 of flag is set, or the dispatcher is already active, tryActivate is never
            // called because of short-circuit evaluation. Only this path opens the camera at the
            // dispatcher-scaled size.
            boolean firstBitSet = (flag & 0x01) == 1;
            if (firstBitSet || FrameDispatcher.isActive || FrameDispatcher.tryActivate()) {
                int tfW = frameDispatcher.scaleWidth(cfg.captureWidth);
                int tfH = frameDispatcher.scaleHeight(cfg.captureHeight);
                CameraFacade.getInstance().openDriver(this, cameraHandler, cameraId, tfW, tfH, cfg.frameRate, 27, glSurfaceView);
            } else {
                // Without the dispatcher, only the phone camera is opened here.
                if (AppConfig.phoneCamera) {
                    CameraFacade.getInstance().openDriver(this, cameraHandler, cameraId, cfg.captureWidth, cfg.captureHeight, cfg.frameRate, 27, glSurfaceView);
                    adjustResolution();
                }
            }
            if (AppConfig.isPortrait) {
                cfg.previewWidth = 640;
                cfg.previewHeight = 480;
                TVUEngine.getInstance().native_send_formatInput(
                        cfg.previewWidth,
                        cfg.previewHeight, cfg.frameRate);
            }
            if (AppConfig.uvcCamera) {
                cfg.previewWidth = previewWidth;
                cfg.previewHeight = previewHeight;
                TVUEngine.getInstance().native_send_formatInput(
                        cfg.previewWidth,
                        cfg.previewHeight, cfg.frameRate);
            }
            if (!AppConfig.skipResolutionMessage) {
                postResolution(cfg.captureWidth, cfg.captureHeight);
            }
            // The audio recorder, video recorder, audio player and GPS thread are each created
            // once. Later calls reuse them and ignore the new cfg.
            if (audioRecorder == null) {
                Logger.debug("TVURecorderActivity", "start TVUAudioRecorder");
                audioRecorder = new AudioRecorder2(selfActivity);
                audioRecorder.registerReceivers();
                audioRecorder.start(audioFlag);
                audioRecorder
                        .setLevelListener(new RecorderStatusListener() {
                            @Override
                            public void onStatusChanged(int level) {
                                audioProgressBar.animateProgress(level);
                                secondaryAudioProgressBar.animateProgress(level);
                            }
                        });
                audioRecorder.attachView(audioChannelAnchor);
                localParseManager.setRecorder(audioRecorder);
                uiHandler.sendEmptyMessage(35);
            }
            if (videoRecorder == null) {
                Logger.debug("TVURecorderActivity", "start mVideoRecorder");
                videoRecorder = RecorderFactory
                        .create(cfg);
                videoRecorder.start();
                frameDispatcher.setVideoRecorder(videoRecorder);
                frameDispatcher.attachPreview(glSurfaceView, cfg.captureWidth,
                        cfg.captureHeight, cfg.previewWidth,
                        cfg.previewHeight, AppConfig.isPortrait);
            }
            if (audioPlayer == null) {
                audioPlayer = new AudioPlayer(selfActivity);
                audioPlayer.start(audioFlag);
            }
            if (gpsTracker == null) {
                gpsTracker = new LocationThread(this);
                gpsTracker.start();
            }
            objectTracker.setFrameWidth(cfg.captureWidth);
            objectTracker.setFrameHeight(cfg.captureHeight);
            sendStartMessage();
            if (cameraScale == null)
                cameraScale = new CameraScale(this);

            drawPreviewMask.hide();
            if (!AppConfig.isPortrait) {
                // Centres the crop rectangle in the capture frame. Capture 1920x1080 with preview
                // 1280x720 gives (320, 180).
                showCropRect((cfg.captureWidth - cfg.previewWidth) / 2,
                        (cfg.captureHeight - cfg.previewHeight) / 2);
            } else {
                // In portrait this holds the top edge of the centred preview band in screen
                // pixels, and the next field holds the bottom edge. With capture width 1280,
                // preview height 480, surface height 1600 and screen height 1800: (1280 - 480) / 2
                // = 400, 400 * 1600 / 1280 = 500, plus (1800 - 1600) / 2 = 100 gives 600. The
                // bottom edge is 880 * 1600 / 1280 + 100 = 1200.
                portraitPreviewMaskWidth = ((cfg.captureWidth - cfg.previewHeight) / 2 * glSurfaceView
                        .getHeight() / cfg.captureWidth)
                        + ((cameraConfig.screenHeight - glSurfaceView
                        .getHeight()) / 2);
                portraitPreviewMaskHeight = ((cfg.captureWidth + cfg.previewHeight) / 2 * glSurfaceView
                        .getHeight() / cfg.captureWidth)
                        + ((cameraConfig.screenHeight - glSurfaceView
                        .getHeight()) / 2);
                drawPreviewMask.showDefault(portraitPreviewMaskWidth,
                        portraitPreviewMaskHeight);
                Logger.debug("TVURecorderActivity", "portraitPreviewMask width * height = "
                        + portraitPreviewMaskWidth + " * " + portraitPreviewMaskHeight);
                topStatusView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the measured height exists after layout. The status bar ends
                        // up just above the mask's top edge.
                        topStatusView.setTranslationY(portraitPreviewMaskWidth - topStatusView.getMeasuredHeight() - mainLayout.getPaddingTop());
                        topStatusView.setVisibility(View.VISIBLE);
                    }
                });
            }
            sendResolutionToRemote();
            updateTipPopup();
            if (AppConfig.phoneCamera) {
                cameraMenuList.setCameraLineVisible(true);
            }

            OldRecorderActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The beauty button is shown only in landscape with the phone camera, crop off
                    // and beauty supported.
                    boolean show = false;
                    if (AppConfig.isPortrait) {
                        updateBeautyButton(false);
                    } else if (AppConfig.phoneCamera) {
                        if (!SettingPanelView.cropEnabled
                                && AppConfig.beautySupported) {
                            show = true;
                        }
                        updateBeautyButton(show);
                    } else {
                        updateBeautyButton(false);
                    }
                }
            });
        } finally {
            cameraConfig.unlockMutex();
        }
    }

    /**
     * Starts the session timer.
     *
     * @param delay  initial delay in ms
     * @param period repeat interval in ms
     */
    private void startSessionTimer(long delay, long period) {
        // Any running session timer is cancelled first. A new one is scheduled only if the field
        // is null afterwards.
        cancelSessionTimer();
        if (sessionTimer == null) {
            sessionTimer = new Timer("Timer-getSessionTimer");
            sessionTimer.schedule(new SessionTimerTask(), delay, period);
        }
    }

}
