package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.bottomPanel.BottomPanelMsg;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.SliderMenuMessage;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCTokenInfo;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.OsmoDeviceManager;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.stream.StreamDialog;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecorderActivity extends Activity implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnClickListener,
        MediaMindPresenter, RequestIFrameCallback, FoxShowView, CustomAdapt {


    private TextView statusText;
    private View callLayout;
    private View callButton;
    private ImageView callIcon;
    private Button recordButton;
    private TextView logText;
    private AppCompatImageView appCompatImage;
    private TextView callText;
    private SharedPreferences config;
    private Timer timer = null;
    private Timer sessionTimer = null;
    private RecorderActivity activityContext;
    private int videoWidth = SettingPanelView.defaultVideoWidth;
    private int videoHeight = SettingPanelView.defaultVideoHeight;
    private int lastWidth = 0;
    private BeautySeekbar seekbarView;
    private PopMessageView popMessageView;
    private RecorderHandler localHandler = null;

    private boolean autoStartEnabled = true;
    private boolean tvuReady = false;
    private boolean autoPanEnabled = false;
    public TvuUtils displayController = null;
    private TextView fpsTextView;
    private LocalParseDialog localParseDialog;
    private StreamDialog streamDialog;
    private long lastEventTime = 0;
    private boolean aesEnabled = false;
    private FrameLayout rootLayout;
    public GLSurfaceView glSurfaceView;
    private DrawLine drawLine;
    private TextView infoText;
    private FrameProcessor objectTracker= null;
    private PlaybackState encoderHelper;
    private SavePowerPopView savePowerPopView;
    private BottomPanelController bottomPanel;
    private boolean bottomControlPanel;
    public static boolean globalFlag = false;
    private CameraMenuList cameraMenuList;
    private VoiceCallManager voiceCallManager;
    private Button leftButton;
    private Button actionButton;
    private ImageView dockImageView;
    private ImageView focusIcon;
    private float lastTouchX, lastTouchY;
    private ImageView iconView4;
    private MainViewControlPanel mainViewController;

    @Override
    public AssetFileDescriptor getRingtoneDescriptor(String ringtoneName) {
        // Returns null when the asset cannot be opened, so callers must handle null.
        try {
            return getAssets().openFd(ringtoneName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void requestIFrame() {
        resumeRecorderIfNeeded();
    }

    @Override
    public void showToast(int resId) {
        // Goes through the error path, so the message is also logged as an error.
        showRequestError(getString(resId));
    }


    @Override
    public void setCalling(boolean calling) {
        // INVISIBLE keeps the call layout's space in the layout.
        callLayout.setVisibility(calling ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Ors every flag into one int and posts it as message 9 with that value in arg1. Flags 1, 2
     * and 4 give 7; repeating a flag changes nothing, and no flags give 0. localHandler must
     * already be set, or this throws.
     */
    public void sendFlags(Integer... flags) {
        int flag = 0;
        for (Integer f : flags) {
            flag |= f;
        }
        Message msg = Message.obtain();
        msg.what = 9;
        msg.arg1 = flag;
        localHandler.sendMessage(msg);
    }

    @Override
    public void resetView() {
        callText.setText(R.string.str_fox_show_call_action);
        callText.setTextColor(getResources().getColor(R.color.white));
        callButton.setClickable(true);
        callButton.setBackground(getResources().getDrawable(R.drawable.fox_show_btn));
        appCompatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_phone_call_white_24dp));
        // Restores the call button to its idle look and hides the call layout.
        setCalling(false);
    }


    @Override
    public void setStatusText(int resId) {
        callText.setText(getString(resId));
    }

    public void appendLog(final String message) {
        // Nothing is appended unless the debug log is switched on.
        if (!TvuUtils.showDebugLog)
            return;
        logText.append(TvuUtils.formatTimestamp(System.currentTimeMillis()) + " " + message + " \\n\n");
        int l = logText.getLineCount();
        // Scroll amount is the full text height minus the visible height. For example, 10 lines of
        // 40 px in a 300 px view scroll by 100 px.
        int scrollAmount = logText.getLineCount() * logText.getLineHeight() - logText.getHeight();
        // Scrolling starts only after more than 8 lines and only when the text overflows the view.
        if (l > 8 && scrollAmount > 0) {
            logText.scrollTo(0, scrollAmount);
        }
    }


    @Override
    public void setRinging(boolean isCallRinging) {
        // Speakerphone follows the ringing state. This does nothing before voiceCallManager is
        // set.
        if (voiceCallManager != null)
            voiceCallManager.setSpeakerphone(isCallRinging);
    }

    /**
     * Each run posts message 7 with the count before it is incremented, so the first run sends 0.
     * The timer thread only posts; uiHandler handles the message on its own thread.
     */
    public class MessageCounterSevenTask extends TimerTask {
        private int count = 0;
        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = count;
            count++;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Posts message 8 only on the tick where the counter reaches exactly 3. Later ticks keep
     * counting but post nothing more.
     */
    public class FocusFlashTask extends TimerTask {
        @Override
        public void run() {
            focusTickCount++;
            if (focusTickCount == 3) {
                focusFlashDone = true;
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = focusTickCount;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Toggles between the phone camera and an external source (DJI or UVC).
     */
    public void switchVideoSource() {
        // Panels close first, before either branch changes the source.
        closePanels();
        // The camera branch runs only when the camera is not in use and no switch to an external
        // source is pending. Every other case tries an external source.
        if (!TvuUtils.useCameraSource && !SourceSwitchRequest.Flags.switchToExternal) {
            // A running local parse is stopped. If none is running, an empty flag message is sent
            // instead.
            if (LocalParseUtil.getInstance().isActive()) {
                LocalParseUtil.getInstance().stop();
            } else {
                // With no flags this still posts message 9, with arg1 set to 0.
                sendFlags(new Integer[0]);
            }
            TvuUtils.useCameraSource = true;
            TvuUtils.switchedToCamera = true;
            getLocalParseDialog().setExternalSourceEnabled(false);
            // DJI is checked before UVC, so when both report a connection only the DJI source is
            // released.
            if (DjiStatusManager.getInstance().isConnected()) {
                dockImageView.setVisibility(View.GONE);
                releaseOsmoSource();
            } else if (UvcCameraManager.getInstance().isConnected()) {
                TvuUtils.uvcSourceActive = false;
                encoderHelper.reset();
            }
            popMessageView.showMessageResource(R.string.str_switch_to_camera);
        } else {
            if (DjiStatusManager.getInstance().isConnected()) {
                // With no device yet, this only starts a connection. The source flags stay as they
                // are until a later call finds the device.
                if (OsmoDeviceManager.getInstance().getDevice() == null) {
                    connectOsmo();
                } else {
                    TvuUtils.useCameraSource = false;
                    TvuUtils.osmoSourceActive = true;
                    TvuUtils.externalSourceActive = true;
                    popMessageView.showMessageResource(R.string.str_switch_to_osmo);
                }
                AnalyticsTracker.getInstance().logEvent("ExtSourceSwitchToDJI");
            } else if (UvcCameraManager.getInstance().isConnected()) {
                if (UvcCameraManager.getInstance().getCamera() == null) {
                    connectUvc();
                } else {
                    TvuUtils.useCameraSource = false;
                    TvuUtils.uvcSourceActive = true;
                    TvuUtils.externalSourceActive = true;
                }
                AnalyticsTracker.getInstance().logEvent("ExtSourceSwitchToUVC");
            }
            // The pending request is cleared even when neither DJI nor UVC is connected.
            SourceSwitchRequest.Flags.switchToExternal = false;
            getLocalParseDialog().setExternalSourceEnabled(true);
            updateSourceControls(false);
        }
        LocalParseDialog dialog = localParseDialog;
        // refresh() runs only when the dialog field is set.
        if (dialog != null) {
            dialog.refresh();
        }
    }

    public void setMenuMode(int mode) {
        SettingPanelView.resolutionIndexDefault = mode;
    }


    public void setRecordButtonEnabled(boolean enable) {
        recordButton.setEnabled(enable);
    }


    public void updateRecordButton() {
        // The button is disabled only when recording is restricted and not allowed. The enabled
        // branch leaves the background as it is.
        if (TvuUtils.recordRestricted && !TvuUtils.recordAllowed) {
            recordButton.setEnabled(false);
            recordButton.setBackgroundResource(R.drawable.button_record_grey);
        } else {
            recordButton.setEnabled(true);
        }
    }


    public void showRequestError(String errorMessage) {
        Logger.error("TVURecorderActivity", "onFoxShowRequestError: " + errorMessage);
        popMessageView.showMessage(errorMessage);
    }

    public void setRecordEnabledFlag(boolean enabled) {
        this.autoStartEnabled = enabled;
    }

    public FrameProcessor getVisionEngine() {
        return objectTracker;
    }

    public void setTvuReady(boolean ready) {
        this.tvuReady = ready;
    }

    public BottomPanelController getBottomPanel() {
        return bottomPanel;
    }


    public void updateNoSignalBackground(boolean visible) {
        if (visible && glSurfaceView.getBackground() == null) {
            // Height 480 uses the 480p image, and any other height uses the default one. The
            // background is set or cleared only when its state actually changes.
            int backgroundRes = videoHeight == 480 ? R.drawable.tv_no_signal_480p : R.drawable.tv_no_signal;
            glSurfaceView.setBackground(getDrawable(backgroundRes));
        } else if (!visible && glSurfaceView.getBackground() != null)
            glSurfaceView.setBackground(null);
    }


    public CameraMenuList getCameraMenu() {
        return cameraMenuList;
    }

    @a.c.a.h
    public void getMessage(StringPair stringPair) {
        // matches() must match the whole string. This pattern has no special characters, so it
        // behaves like an equality test.
        if (stringPair.getFirst().matches("add_gallary")) {
            displayController.addToGallery(stringPair.getSecond());
        }
    }


    private DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * AutoSize conversion runs again only when density, densityDpi or scaledDensity differ from
     * the cached copy. The cache starts at 0, so the first call always converts.
     */
    @Override
    public Resources getResources() {
        DisplayMetrics newDm = super.getResources().getDisplayMetrics();
        if (displayMetrics.density != newDm.density
                || displayMetrics.densityDpi != newDm.densityDpi
                || displayMetrics.scaledDensity != newDm.scaledDensity) {
            // Conversion runs before the cache is updated. If it throws, the next call retries it.
            AutoSizeCompat.autoConvertDensityOfCustomAdapt(super.getResources(), this);
            displayMetrics.density = newDm.density;
            displayMetrics.densityDpi = newDm.densityDpi;
            displayMetrics.scaledDensity = newDm.scaledDensity;
            Logger.debug("TVURecorderActivity", "getResources: metrics changed. " + newDm.toString());
        }
        return super.getResources();
    }

    @Override
    public float getSizeInDp() {
        // Layouts are scaled against a 375 dp design size along the side chosen by isBaseOnWidth.
        return 375;
    }

    public int getMenuMode() {
        return SettingPanelView.resolutionIndexDefault;
    }


    public View getPreviewView() {
        return dockImageView;
    }


    @Override
    public boolean isBaseOnWidth() {
        Logger.debug("TVURecorderActivity", "isBaseOnWidth: " + AutoSizeConfig.getInstance().isVertical());
        return AutoSizeConfig.getInstance().isVertical();
    }

    /**
     * Height of the current selected video resolution
     *
     * @return height in pixels
     */
    public int getVideoHeight() {
        return videoHeight;
    }


    public int getVideoWidth() {
        return videoWidth;
    }


    public FrameLayout getContentFrame() {
        return rootLayout;
    }


    public LocalParseDialog getLocalParseDialog() {
        // Created once on first use and reused after that.
        if (localParseDialog == null)
            localParseDialog = new LocalParseDialog(this, R.style.streamDialog);
        return localParseDialog;
    }

    public PopMessageView getMessageView() {
        return popMessageView;
    }

    public StreamDialog getStreamDialog() {
        return streamDialog;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityHelper.getInstance().update(this);
        // Results for request code 291 carry the scanned text in SCAN_RESULT.
        if (requestCode == 291) {
            if (resultCode == RESULT_OK && data != null) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                Logger.debug("TVURecorderActivity", "Scan Result len:"
                        + (scanResult == null ? 0 : scanResult.length()) + ",ResultFormat:" + scanFormat);
                PopMessageView view;
                int messageRes;
                // An empty result, or one longer than 1024 characters, shows the scan error.
                if (!TextUtils.isEmpty(scanResult) && scanResult.length() <= 1024) {
                    // "####"-prefixed codes carry a pair code or a config request
                    if (scanResult.startsWith("####")) {
                        String[] parts = TvuUtils.splitString(scanResult, "####");
                        Logger.debug("TVURecorderActivity", "onActivityResult: parts=" + parts.length);
                        String phoneNumber = data.getStringExtra("EXTRA_PHONE_NUMBER");
                        String introduceInfo = data.getStringExtra("EXTRA_INTRODUCE_INFO");
                        // Phone and description are saved before the part count is checked, so
                        // they are kept even when the count is neither 1 nor 2.
                        SharedPreferences.Editor editor = config.edit();
                        editor.putString("TVUCC_PHONE", phoneNumber);
                        editor.putString("TVUCC_DESCRIPTION", introduceInfo);
                        editor.apply();
                        // One part is a pair code and two parts are a config request. Any other
                        // count returns with no message.
                        if (parts.length == 1) {
                            String pairCode = parts[0];
                            String deviceId = SettingPanelView.getDeviceId(config);
                            String deviceName = SettingPanelView.getDeviceName(this);
                            TVUCCTokenInfo.doPairCodeTask(activityContext, deviceId, deviceName, pairCode,
                                    phoneNumber, introduceInfo);
                            return;
                        }
                        if (parts.length == 2) {
                            TVUCCTokenInfo.doRequestConfigInfoTask(activityContext, config, parts[0], parts[1]);
                        }
                        return;
                    }
                    // Result 2 delivers token info, and any result other than 0 returns without a
                    // message. Result 0 falls through to the error message below.
                    byte[] tokenInfo = new byte[2048];
                    int result = TVUEngine.getInstance().GetTokenInfo(scanResult, tokenInfo);
                    if (result == 2) {
                        // trim() strips characters up to U+0020 from both ends, which includes the
                        // zero bytes left over in the 2048-byte buffer.
                        onTokenInfoReceived(scanResult, new String(tokenInfo).trim());
                        return;
                    }
                    if (result != 0) {
                        return;
                    }
                    if (data.getBooleanExtra("wrong_format", false)) {
                        view = popMessageView;
                        messageRes = R.string.str_scan_format_error;
                    } else {
                        view = popMessageView;
                        messageRes = R.string.str_get_token_error;
                    }
                } else {
                    view = popMessageView;
                    messageRes = R.string.str_scan_error;
                }
                view.showMessageResource(messageRes);
            } else if (resultCode == RESULT_CANCELED) {
                super.onActivityResult(requestCode, resultCode, data);
                Logger.debug("TVURecorderActivity", "Cancel Result!");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Called first so the field is created before it is used directly below.
            getLocalParseDialog();
            localParseDialog.handlePickResult(data);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdjustProgressMessage(SliderMenuMessage msg) {
        // Messages with no type are ignored, and types other than zoom and exposure fall through
        // the switch.
        if (msg.getType() == null)
            return;
        switch (msg.getType()) {
            case MESSAGE_TYPE_ADJUST_ZOOM:
                mainViewController.adjustZoom(msg);
                break;
            case MESSAGE_TYPE_ADJUST_EXPOSURE:
                mainViewController.adjustExposure(msg);
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Screen size is refreshed once the window is attached.
        displayController.updateScreenSize();
    }

    long startTime = -1L;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomPanelMsg(BottomPanelMsg msg) {
        switch (msg) {
            case HIDE_TOP_DJI_INFO:
                hideOverlay();
                break;
            case SHOW_TOP_DJI_INFO:
                showOverlay();
                break;
        }
    }

}
