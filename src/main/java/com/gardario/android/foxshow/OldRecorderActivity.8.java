package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mainview.SliderMenuMessage;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.TVUCCTokenInfo;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.stream.StreamDialog;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.FeatureNotice;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.internal.CancelAdapt;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, CancelAdapt {

    public static NetworkLinkManager mediaProjectionHelper;
    private Timer pollTimer = null;
    private Timer sessionTimer = null;
    private int previewWidth = SettingPanelView.defaultWidth;
    private int previewHeight = SettingPanelView.defaultHeight;
    private int frameRate = SettingPanelView.defaultFramerate;
    private MessageHandler cropHandler = null;
    private boolean audioEnabled = true;
    private boolean previewEnabled = false;
    private boolean orientationChanged = false;// true for user manually changed orientation click
    public TvuUtils cameraConfig = null;
    private boolean resumeFromBackground = false;
    private FrameProcessor objectTracker = null;

    long lastClickTime = 0;
    private ImageView logoView;

    private PopMessageView popMessageView;
    private ImageView djiIcon;
    private ImageView cameraPreviewView;
    private CameraMenuList cameraMenuList;
    private AudioProgressBar audioProgressBar;

    public GLSurfaceView glSurfaceView;
    private SavePowerPopView savePowerPopView;

    private BeautySeekbar beautySeekbar;

    private LocalParseDialog localParseDialog;

    private OldRecorderActivity selfActivity;
    private SharedPreferences appPrefs;

    private AlertDialog alertDialog;
    private PopupWindow leftPopupWindow;
    private PopupWindow popupWindow;

    private WaitingDialog beautyPanel;

    private SharedPreferences tvuccPrefs;

    private Button recordButton;
    private Button accountButton;
    private Button exitButton;
    private TextView accountText;
    private TextView recordingIndicator;
    private TextView liveStatusText;
    private StreamDialog streamDialog;

    private ImageView ledIconView;

    private View cameraOverlayView;
    private DrawLine drawLine;
    private TextView distanceText;
    private TextView batteryPercentView;

    private ImageView audioIconView;
    private ImageView audioChannelAnchor;
    private ImageView beautyButton;
    private ImageView flashButtonImage;
    private ImageView exposurePanelView;
    private ImageView pipSwitchImage;

    private VoiceCallManager voiceCallManager;
    private AudioRecorder2 recorderController;
    private PlaybackState frameDispatcher;

    private float downX;
    private float downY;
    public int currentMode;

    private DisplayMetrics displayMetrics = new DisplayMetrics();

    public void switchSource() {
        clearCameraOverlay();
        // Either flag means an external source is active. This branch leaves it and the else
        // branch enters it.
        if (TvuUtils.flagF || GlobalFlags.NestedFlags.flag) {// switch to external source
            cameraMenuList.setCameraLineVisible(false);

            if (DjiStatusManager.getInstance().isProductReady()) {//switch to osmo
                // Without a frame listener on the decoder, the switch is handed off entirely.
                // Otherwise only the flags and the message change here.
                if (VideoDecoder.getInstance2().getFrameListener() == null) {
                    switchToOsmoOrCamera();
                } else {
                    getLocalParseDialog().updatePipState(true);

                    TvuUtils.flagF = false;
                    TvuUtils.flagJ = true;
                    TvuUtils.flagZ = true;
                    popMessageView.showMessageRes(R.string.str_switch_to_osmo);
                }
                AnalyticsTracker.getInstance().logClick("ExtSourceSwitchToDJI");
            } else if (UvcCameraManager.getInstance().isConnected()) {//switch to usb camera

                // The same pattern applies for the USB camera. With a listener set, an empty
                // recorder message is sent after the flags change.
                if (UvcCameraManager.getInstance().getFrameListener() == null) {
                    switchToNativeCamera();
                } else {

                    TvuUtils.flagF = false;
                    TvuUtils.flagH = true;
                    TvuUtils.flagZ = true;
                    sendRecorderMessage(new Integer[0]);

                }
                AnalyticsTracker.getInstance().logClick("ExtSourceSwitchToUVC");
            }


            // This runs even when neither the DJI product nor the USB camera is ready, so the
            // external flag is always cleared on this path.
            GlobalFlags.NestedFlags.flag = false;
            getLocalParseDialog().updatePipState(true);
            cameraMenuList.setPIPImgViewEnabled(true);
            updateBeautyButton(false);


        } else {

            // Running parse threads are reset instead of sending the recorder message. Only one of
            // the two happens.
            if (LocalParseUtil.getInstance().hasThreads()) {
                LocalParseUtil.getInstance().reset();
            } else {
                sendRecorderMessage(new Integer[0]);
            }
            TvuUtils.flagF = true;
            TvuUtils.flagA0 = true;
            cameraMenuList.setExternalCameraLineVisible(false);
            getLocalParseDialog().updatePipState(false);

            if (DjiStatusManager.getInstance().isProductReady()) {

                hideOverlay();
                exposurePanelView.setVisibility(View.GONE);
                cameraOverlayView.setVisibility(View.GONE);
            } else if (UvcCameraManager.getInstance().isConnected()) {//回到摄像头显示第一帧图片

                TvuUtils.flagH = false;

                frameDispatcher.showFirstFrame();
            }
            popMessageView.showMessageRes(R.string.str_switch_to_camera);
        }
        if (localParseDialog != null) {
            localParseDialog.checkExternalSource();
        }

    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }


    /**
     * Returns true only when the popup was showing and got dismissed, so the caller can tell
     * whether the event was consumed.
     */
    public boolean dismissSelectPopup() {
        if (leftPopupWindow != null&&leftPopupWindow.isShowing()) {

            logoView.setVisibility(View.INVISIBLE);
            leftPopupWindow.dismiss();
            return true;
        }
        return false;
    }

    public void setNoSignalBackground(boolean flag) {
        // The background is changed only when its current state differs from the request, so
        // repeated calls with the same flag do nothing.
        if (flag && glSurfaceView.getBackground() == null) {
            // A preview height of exactly 480 selects the 480p drawable. Any other height uses the
            // default one.
            int resId = previewHeight == 480 ? R.drawable.tv_no_signal_480p : R.drawable.tv_no_signal;
            glSurfaceView.setBackground(getDrawable(resId));
        } else if (!flag && glSurfaceView.getBackground() != null) {
            glSurfaceView.setBackground(null);
        }
    }


    /**
     * Returns true only when the settings popup was actually dismissed.
     */
    public boolean dismissSettingPopup() {
        if (popupWindow != null&&popupWindow.isShowing()) {

            pipSwitchImage.setVisibility(View.INVISIBLE);
            popupWindow.dismiss();
            return true;
        }
        return false;
    }


    public void updateRecordButton() {
        // Disabling also switches to the grey background. Enabling only re-enables the button.
        if (TvuUtils.flagN && !TvuUtils.flagO) {
            recordButton.setEnabled(false);
            recordButton.setBackgroundResource(R.drawable.button_record_grey);
        } else {
            recordButton.setEnabled(true);
        }
    }


    public int getSourceType() {
        return SettingPanelView.resolutionIndexDefault;
    }

    public View getSwitchImage() {
        return exposurePanelView;
    }

    @a.c.a.h
    public void getMessage(StringPair stringPair) {
        // "add_gallary" has no regex metacharacters, so matches() here is exact string equality.
        if (stringPair.getFirst().matches("add_gallary")) {
            cameraConfig.addToGallery(stringPair.getSecond());
        }

    }

    /**
     * AutoSize adaptation is cancelled again whenever density, densityDpi or scaledDensity differ
     * from the last values seen. The cached metrics start as a fresh DisplayMetrics, so the first
     * call always takes this branch. After that, calls with unchanged metrics skip the cancel.
     */
    @Override
    public Resources getResources() {
        DisplayMetrics currentMetrics = super.getResources().getDisplayMetrics();
        if (displayMetrics.density != currentMetrics.density
                || displayMetrics.densityDpi != currentMetrics.densityDpi
                || displayMetrics.scaledDensity != currentMetrics.scaledDensity) {
            AutoSizeCompat.cancelAdapt(super.getResources());
            displayMetrics.density = currentMetrics.density;
            displayMetrics.densityDpi = currentMetrics.densityDpi;
            displayMetrics.scaledDensity = currentMetrics.scaledDensity;
            Logger.debug("TVURecorderActivity", "getResources: metrics changed. " + currentMetrics.toString());
        }
        return super.getResources();
    }

    public int getVideoHeight() {
        return previewHeight;
    }

    public int getVideoWidth() {
        return previewWidth;
    }


    /**
     * The dialog is created lazily on first use and reused afterwards.
     */
    public LocalParseDialog getLocalParseDialog() {
        if (localParseDialog == null) {
            localParseDialog = new LocalParseDialog(this, R.style.streamDialog);
        }
        return localParseDialog;
    }

    public PopMessageView getMessageView() {
        return popMessageView;
    }

    public StreamDialog getStreamDialog() {
        return streamDialog;
    }

    public TextView getCountText() {
        return accountText;
    }

    public WaitingDialog getBeautyPanel() {
        return beautyPanel;
    }


    public boolean isPipActive() {
        // getSourceType() returns the stored resolution default index, so this is true only while
        // flagF is set and that index is 1.
        return TvuUtils.flagF && getSourceType() == 1;
    }


    private View.OnClickListener popupClickListener = v -> {
        if (TvuUtils.flagB0) {
            sendPendingMessage();
        } else
            startReceiver(pendingMessage);
        vfbPopup.dismiss();
    };

    /**
     * Runs on the Timer thread and hands each tick to uiHandler as what 7. arg1 carries the count
     * before increment, so the first tick sends 0. Each task instance keeps its own count.
     */
    public class CounterTask extends TimerTask {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registration runs on every result, whatever the request code.
        EventBusHolder.getInstance().registerEventBus(this);

        if (requestCode == 291) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                Logger.debug("TVURecorderActivity", "Scan Result, result len:" + contents.length() + ",ResultFormat:" + formatName);
                // Empty results and results over 1024 characters are rejected before any parsing.
                if (TextUtils.isEmpty(contents) || contents.length() > 1024) {
                    // Scan Error
                    popMessageView.showMessageRes(R.string.str_scan_error);

                } else if (contents.startsWith("####")) {

                    // A "####"-prefixed result is split into non-empty parts. One part is a pair
                    // code; two parts go to the config request. Any other count only saves the
                    // phone and description below.
                    String[] strArray = TvuUtils.splitNonEmpty(contents, "####");
                    Logger.debug("TVURecorderActivity", "onActivityResult: parts " + strArray.length);


                    //save phone and description
                    String dvrPhone = data.getStringExtra("EXTRA_PHONE_NUMBER");

                    String dvrDescription = data.getStringExtra("EXTRA_INTRODUCE_INFO");
                    // Phone and description are saved before the part count is checked, so they
                    // are stored even when neither request is made.
                    SharedPreferences.Editor editor = tvuccPrefs.edit();
                    editor.putString("TVUCC_PHONE", dvrPhone);
                    editor.putString("TVUCC_DESCRIPTION", dvrDescription);
                    editor.apply();

                    if ((strArray.length == 1)) {
                        String pairCode = strArray[0];
                        String url = SettingPanelView.ccBaseUrl(tvuccPrefs);

                        String params = SettingPanelView.buildDeviceInfoJson(this);

                        TVUCCTokenInfo.doPairCodeTask(selfActivity, url, params, pairCode, dvrPhone, dvrDescription);

                    } else if (strArray.length == 2) {

                        TVUCCTokenInfo.doRequestConfigInfoTask(selfActivity, tvuccPrefs, strArray[0], strArray[1]);
                    }

                } else {

                    // The engine fills a 2048-byte buffer. trim() strips the unused zero bytes
                    // along with whitespace, since it removes every char up to ' '. Result 2 gives
                    // a token plus group name and result 0 gives an error message. Other results
                    // show nothing.
                    byte[] ret = new byte[2048];
                    int result = TVUEngine.getInstance().GetTokenInfo(contents, ret);
                    if (result == 2) {
                        final String token = contents;
                        final String groupName = new String(ret).trim();
                        showTokenDialog(token, groupName);
                    } else if (result == 0) {
                        if (data.getBooleanExtra("wrong_format", false)) {
                            popMessageView.showMessageRes(R.string.str_scan_format_error);
                        } else {
                            popMessageView.showMessageRes(R.string.str_get_token_error);
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Only a cancel is forwarded to super; other non-OK results for 291 are dropped
                // silently.
                super.onActivityResult(requestCode, resultCode, data);
                Logger.debug("TVURecorderActivity", "Cancel Result!");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            getLocalParseDialog().handlePickedIntent(data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdjustProgressMessage(SliderMenuMessage message) {
        // Messages without a type are ignored so the switch never sees null.
        if (message.getType() == null) {
            return;
        }
        switch (message.getType()) {
            case MESSAGE_TYPE_ADJUST_ZOOM:
                float maxZoom = CameraFacade.getInstance().getMaxZoom();
                float minZoom = CameraFacade.getInstance().getMinZoom();
                // The ratio returned by the camera is stored in CameraScale.zoomRatio for later
                // reads.
                CameraScale.zoomRatio = CameraFacade.getInstance().setZoom(maxZoom,
                        minZoom, message.getValue());

                break;
            case MESSAGE_TYPE_ADJUST_EXPOSURE:
                // The value is truncated toward zero, so 2.7 applies exposure 2.
                CameraFacade.getInstance().applyExposure((int) message.getValue());
                break;
            default:
                break;
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Screen size is refreshed once the window exists, since it depends on the attached
        // window.
        cameraConfig.updateScreenSize();
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Every click is logged, including scan taps later rejected by the debounce.
        AnalyticsTracker.getInstance().logClick(viewId);


        switch (viewId) {

            case R.id.img_vfb:

                showVfbPopup();
                break;
            case R.id.buttonScanBarcode:

                // Debounce for the scan button. lastClickTime is updated even when the tap is
                // rejected, so each tap within 2 s restarts the window. Taps at 0 ms, 1500 ms and
                // 3000 ms open the scanner once: the last two gaps are 1500 ms each and both are
                // rejected.
                long time = System.currentTimeMillis();
                long timeD = time - lastClickTime;
                lastClickTime = time;
                if (timeD < 2000) {
                    return; // 2s间隔
                }
                // On API 21 and above, multi-link is stopped before the scanner opens.
                if (Build.VERSION.SDK_INT >= 21) {
                    mediaProjectionHelper.stopMultiLink(true);
                }

                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_WIDTH", 800);
                intent.putExtra("SCAN_HEIGHT", 800);

                String url = SettingPanelView.ccBaseUrl(tvuccPrefs);

                String params = SettingPanelView.buildDeviceInfoJson(this);
                intent.putExtra("REQUEST_URL", url);
                intent.putExtra("REQUEST_PARAMS", params);

                intent.putExtra("ENABLE_GROUP_TOKEN", SettingPanelView.advancedOptionA);

                // Request code 291 must match the check in onActivityResult, or the scan result is
                // ignored.
                startActivityForResult(intent, 291);
                break;
            case R.id.buttonAccount:

                if (!SessionManager.isLoggedIn()) {
                    openActivity("android.intent.action.SIGNIN");
                } else {
                    String username = appPrefs.getString("USERNAME", "");
                    showLogoutDialog(username);
                }
                break;
            case R.id.buttonRecord:

                toggleRecording();

                break;
            case R.id.buttonUpload:
                // Set before leaving for the upload screen so the return can be treated as coming
                // from the background.
                resumeFromBackground = true;
                openActivity("android.intent.action.TVU_UPLOAD");
                break;

            case R.id.buttonSetting:
                if (!popupWindow.isShowing()) {
                    updatePopupLayout();
                }
                break;
            case R.id.buttonSelectR:
                if (!leftPopupWindow.isShowing())
                    showOrientationPopup();


                break;
            case R.id.buttonStartR:

                toggleLive();


                break;

            case R.id.img_mic:

                // Without a seekbar, the beauty button does nothing.
                if (beautySeekbar == null) break;

                // With beauty running, a shown seekbar is hidden and released and a hidden one is
                // shown. With it not running, beauty is turned on, the flash button is disabled
                // and the seekbar is bound to cropHandler with what 27.
                if (BeautyProcessor.getInstance().isRunning()) {
                    if (beautySeekbar.isSeekbarShown()) {
                        beautyButton.setImageResource(R.drawable.icon_beauty_off);
                        popMessageView.showMessageRes(R.string.str_close_beauty);
                        beautySeekbar.hide();
                        beautySeekbar.release();
                    } else {
                        beautySeekbar.show();
                    }
                } else {
                    beautyButton.setImageResource(R.drawable.icon_beauty_on);

                    flashButtonImage.setEnabled(false);
                    popMessageView.showMessageRes(R.string.str_open_beauty);
                    beautySeekbar.show();
                    beautySeekbar.bindHandler(cropHandler, 27);
                }

                break;

            case R.id.end_voip_imgview:
                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                builder.setMessage(String
                        .format(getString(R.string.str_hangup_voip_tip),
                                voiceCallManager
                                        .getIncomingCaller()))
                        .setCancelable(false)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Audio sending stops before all calls are hung up.
                                        voiceCallManager.stopSendAudio();
                                        voiceCallManager.hangUpAll();
                                    }
                                });
                // The dialog cannot be dismissed by back or outside touch, so only cancel or OK
                // closes it.
                alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
            case R.id.object_track_mode_on:

                cameraPreviewView.setVisibility(View.GONE);
                djiIcon.setVisibility(View.VISIBLE);

                TvuUtils.flagK = false;

                objectTracker.stop();
                popMessageView.showMessageRes(R.string.close_object_tracking);
                break;
            case R.id.object_track_mode_off:
                // When the feature notice is shown, the click ends before any view or flag
                // changes.
                if (!FeatureNotice.showIfUnavailable(selfActivity, popMessageView, "Object Tracking")) {
                    return;
                }
                djiIcon.setVisibility(View.GONE);
                cameraPreviewView.setVisibility(View.VISIBLE);

                TvuUtils.flagK = true;


                objectTracker.start();

                popMessageView.showMessageRes(R.string.open_object_tracking);

                break;
            case R.id.exposurePanel:
                if (cameraOverlayView.getVisibility() == View.VISIBLE) {
                    cameraOverlayView.setVisibility(View.GONE);
                } else {
                    cameraOverlayView.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.img_saveEnergy:

                // In landscape the button toggles flagX and the brightness. In portrait it toggles
                // the save-power popup instead.
                if (TvuUtils.isLandscape) {
                    TvuUtils.flagX = !TvuUtils.flagX;
                    if (TvuUtils.flagX) {
                        TvuUtils.restoreScreenBrightness(selfActivity);
                    } else {
                        TvuUtils.dimScreenBrightness(selfActivity);
                    }
                } else {
                    if (savePowerPopView.getSavePowerPopup() == null) {
                        savePowerPopView.showSavePowerView(view, exposurePanelView.getVisibility() == View.VISIBLE);
                    } else {
                        savePowerPopView.hideSavePowerView();
                        // The reference is cleared after hiding so the next click shows the popup
                        // again.
                        savePowerPopView.setSavePowerPopup(null);
                    }
                }

                break;


            case R.id.img_switch_orientation:

                // Marks the orientation change as user-made before requesting the opposite
                // orientation.
                orientationChanged = true;

                int orientation = getResources().getConfiguration().orientation;

                Logger.debug("TVURecorderActivity", "onClick: current screen orientation is : " + orientation);
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    // Orientations other than portrait and landscape leave the requested
                    // orientation unchanged.
                    default:
                        break;
                }
                break;

            case R.id.img_picture_in_picture:
                Animation animation = cameraMenuList.getPipAnimation(ledIconView, null);
                // With no animation, the click returns before PIP state is toggled or any message
                // is sent.
                if (animation == null) {
                    return;
                }
                ledIconView.startAnimation(animation);

                if (PlaybackState.pipEnabled) {
                    frameDispatcher.stopPip();
                    popMessageView.showMessage(getString(R.string.str_pip_mode_off));

                    // The recorder message is 4 when PIP turns off and 1 when it turns on.
                    sendRecorderMessage(new Integer[]{4});

                } else {
                    // PIP needs both dimensions above 640x480. So 640x480 is refused, while
                    // 1280x720 is accepted.
                    if (previewWidth > 640 && previewHeight > 480) {
                        frameDispatcher.startPip(true);
                        // The camera id is saved only for source type 0.
                        if (getSourceType() == 0) {
                            cameraMenuList.saveCameraId();
                        }

                        popMessageView.showMessage(getString(R.string.str_pip_mode_on));

                        sendRecorderMessage(new Integer[]{1});

                    } else {
                        popMessageView.showMessage(getString(R.string.str_pip_mode_refuse));

                    }
                }

                break;

            case R.id.img_audio_channel:

                if (recorderController != null) {
                    PopupWindow channel = recorderController.getChannelPopup();
                    if (channel == null) {
                        // A running beauty seekbar is hidden so it does not overlap the channel
                        // popup.
                        if (BeautyProcessor.getInstance().isRunning()) {
                            beautySeekbar.hide();
                        }
                        recorderController.refreshChannelState();

                        recorderController.showChannelPopup(audioChannelAnchor);

                    } else {
                        channel.dismiss();
                        // The reference is cleared after dismissal so the next click rebuilds and
                        // shows the popup.
                        recorderController.setChannelPopup(null);
                    }
                }
                break;
            case R.id.externalCamera_imgview:

                // When the feature notice is shown, the click ends before the resolution check.
                if (!FeatureNotice.showIfUnavailable(selfActivity, popMessageView, "External Source")) {
                    return;
                }

                // Exactly 3840x2160 is refused. Every other size opens the dialog.
                if (previewHeight == 2160 && previewWidth == 3840) {
                    popMessageView.showMessage(getString(R.string.local_file_parse_str_4k_resolution));
                } else
                    getLocalParseDialog().show();
                break;
            default:
                break;
        }

    }
}
