package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.ImagePopup;
import com.gardario.android.foxshow.component.OverlayView;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.localparse.LocalParseEventMsg;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.model.SuperTokenInfo;
import com.gardario.android.foxshow.recorder.BitrateListener;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.stream.StreamDialog;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.tvutalkshow.R;

import java.util.Hashtable;
import java.util.Timer;
import me.jessyan.autosize.internal.CancelAdapt;

public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter,
        RequestIFrameCallback, CancelAdapt {

    private static WebView webView;

    public static Hashtable<String, Object> globalParams = new Hashtable<String, Object>();
    public static NetworkLinkManager mediaProjectionHelper = null;
    public static int lifecycleState = 0;
    private static int defaultCount = 3;
    private DrawLine drawLine;
    private SettingPanelView settingPanelView;
    private OverlayView overlayView;
    private SavePowerPopView savePowerPopView;
    private View panAreaView;
    private Timer liveTimer = null;
    private Timer pollTimer = null;
    private Timer recordingTimer = null;
    private Timer focusFlashTimer = null;
    private Timer sessionTimer = null;
    private int osmoState = 0;
    private int previewHeight = SettingPanelView.defaultHeight;
    private int cameraMode = 0;
    private int frameHeight = 0;
    private boolean autoPan = false;
    public TvuUtils cameraConfig = null;
    private P2pService cameraHelper = null;
    private String recordFilePath = null;
    private String fileName = null;
    private boolean flagEnabled = false;
    private FrameProcessor objectTracker = null;
    private AutoPanMode extraFrameSink = null;
    private boolean keepVoiceService = false;
    private RvfVideoHelper messageSender = new RvfVideoHelper();
    private String protocolType = "sdi";
    private String pendingMessage = "";
    private View.OnClickListener popupClickListener = (view) -> {
        if (TvuUtils.receiverActive) {
            sendPendingMessage();
        } else {
            startReceiver(pendingMessage);
        }
        vfbPopup.dismiss();
    };
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TVU_R_STATUS".equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                String rName = intent.getStringExtra("RName");

                MediaMindController.getInstance().onRecordingLevel(status);
                Logger.debug("TVURecorderActivity", "status:" + status + ", rName:" + rName);
                if (status != 0) {
                    SelectRView.setCurrentR(rName);
                    onReceiverConnected();
                } else {
                    onReceiverDisconnected();
                }
                loadingDialog.dismissIfShowing();
            } else if ("android.intent.action.BITRATE_UPDATE".equals(intent.getAction())) {
                int Voltage = intent.getIntExtra("bitrate", 0);
                if (bitrateListener != null) {
                    bitrateListener.setOrientation(Voltage);
                }
            } else if ("android.intent.action.TVU_FRESH_G_GALLARY".equals(intent.getAction())) {
                String file_path = intent.getStringExtra("file_path");

                String new_path = file_path;
                if (ExternalSdManager.externalSdEnabled) {
                    String temp_path = file_path.substring(file_path.lastIndexOf('/'), file_path.lastIndexOf('.')) + ".mp4";
                    new_path = ExternalSdManager.getExternalSdPath() + temp_path;

                    ExternalSdManager.copyFileToExternalSd(file_path, new_path);
                } else {
                    cameraConfig.addToGallery(file_path);
                }

                String temp_name = new_path.substring(0, new_path.lastIndexOf("."));
                String path_substring = temp_name + ".xml";
                String fname = new_path.substring(new_path.lastIndexOf("/") + 1, new_path
                        .length());
                Logger.debug("TVURecorderActivity", "temp = " + temp_name + ", path_substring="
                        + path_substring + ",fname=" + fname);

                recordFilePath = path_substring;
                fileName = fname;
                handleRecordedFile();
            } else if ("android.intent.action.TVU_T_WARNING".equals(intent.getAction())) {
                String warning = intent.getStringExtra("warning");
                if (warning.startsWith("StartTransfer_Live")) {
                    TVUEngine.getInstance().setIsLive(true);
                    long uuidTimestamp = System.currentTimeMillis() / 1000;
                    TVUEngine.getInstance().setUUIDTimestamp(uuidTimestamp);
                    showDebugInfo("StartTransfer_Live---set uuid and uuid's value :" + uuidTimestamp);
                    MediaMindController.getInstance().startPostLocation();

                } else if (warning.startsWith("StopTransfer")) {
                    TVUEngine.getInstance().setIsLive(false);
                    TVUEngine.getInstance().setUUIDTimestamp(0L);
                    showDebugInfo("StopTransfer---reset uuid , uuid = 0");
                    MediaMindController.getInstance().stopPostLocation();
                }
                if (warning.startsWith("Receiver:")) {
                    if (MediaMindController.getInstance().isReceiverChecking()) {
                        return;
                    }
                    osmoState = 1;
                    Message msg = Message.obtain();
                    msg.what = 20;
                    msg.obj = warning;
                    uiHandler.sendMessage(msg);

                } else {
                    showDebugInfo(warning);
                }
            } else if ("android.intent.action.TVU_T_NAME".equals(intent.getAction())) {
                String str_t_name = intent.getStringExtra("t_name");
                TVUEngine.getInstance().native_set_token_name(str_t_name);
                appPrefs2.edit().putString(getString(R.string.str_key_devicename_pref), str_t_name).apply();
                TvuUtils.writeFileContent("TVUTokenName.txt", str_t_name);
                showDebugInfo("onReceive: new device name = " + str_t_name);
                Logger.debug("TVURecorderActivity", "onReceive: new device name = " + str_t_name);
            } else if ("r_send_message_action".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                String sendMsgStr = bundle.getString("r_send_message_content");
                int sendMsgLen = bundle.getInt("r_send_message_length");
                int sendMsgType = bundle.getInt("r_send_message_type");

                handleReceiverMessage(sendMsgStr);
                showDebugInfo("msgStr:" + sendMsgStr + ",msgLen:" + sendMsgLen
                        + ",msgType:" + sendMsgType);
                Logger.debug("TVURecorderActivity", "msgStr:" + sendMsgStr + ",msgLen:" + sendMsgLen
                        + ",msgType:" + sendMsgType);
            } else if ("r_send_message_from_native".equals(intent.getAction())) {
                String sendMsgStrFormNative = intent.getStringExtra("r_send_message_content_from_native");

                if (sendMsgStrFormNative.contains("success")) {
                    SuperTokenInfo.parseEnhancedTokenInfo(selfActivity, tvuccPrefs, loginToken);
                }

                Logger.debug("TVURecorderActivity", "token message = " + sendMsgStrFormNative);
                popMessageView.showMessage(sendMsgStrFormNative);
            } else if ("android.intent.action.LOGIN.SUCCEED".equals(intent.getAction())) {
                Logger.debug("TVURecorderActivity", "receive broadcast from account login success");
            } else if ("encoder_request_iframe".equals(intent.getAction())) {
                Logger.debug("TVURecorderActivity", "get request iframe from live");
                requestIFrame();
            } else if ("SHOW_THUMBNAIL_ACTION".equals(intent.getAction())) {
                String thumbnailPath = intent.getStringExtra("THUMBNAIL_PATH");
                Logger.debug("TVURecorderActivity", "onReceive: thmbnail path is " + thumbnailPath);
                imagePopup.showPopup(thumbnailPath);
            } else if ("unsupported_dji_model".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                String modelName = bundle.getString("dji_model_name");
                int frameWidth = bundle.getInt("dji_frame_width");
                int frameHeight = bundle.getInt("dji_frame_height");
                popMessageView.showMessage(String.format(getString(R.string.str_unsupport_dji_tip),
                        modelName, frameWidth, frameHeight));
            } else if ("DELAY_RESTART_APP".equals(intent.getAction())) {
                keepVoiceService = true;
                TvuUtils.restartApp(selfActivity);
            } else if ("low_fps_change_resolution".equals(intent.getAction())) {
                if (TvuUtils.uvcMode) {
                    UvcCameraManager.getInstance().stopPreview();
                }
                sendRecorderMessage();
                popMessageView.showMessage(String.format(getString(R.string.str_low_fps_change_resolution),
                        intent.getStringExtra("low_fps_resolution")));
            } else if ("WARNING_ENCODER_SLOW".equals(intent.getAction())) {
                popMessageView.showMessage("Warning: encoder is slow, please restart app!");
            } else if ("disconnect_tvu_voice".equals(intent.getAction())) {
                popMessageView.showMessage(intent.getStringExtra("extra_disconnect_tvu_voice"));
            } else if ("decline_ifb".equals(intent.getAction())) {
                popMessageView.showMessage(intent.getStringExtra("extra_decline_ifb"));
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                boolean isCharging = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

                } else {
                    isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                }

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                batteryLevel = level * 100 / scale;

                if (lastBatteryLevel != batteryLevel || isCharging != flagEnabled) {
                    cameraMenuList.showPhoneBattery(batteryLevel, batteryPercentView,
                            batteryImageView, isCharging);

                    lastBatteryLevel = batteryLevel;
                    flagEnabled = isCharging;
                }
            } else if ("key_dji_info_change".equals(intent.getAction())) {
                showDjiInfo(intent);
            } else if ("dji_mode_status_changed".equals(intent.getAction())) {
                boolean flag = intent.getBooleanExtra("extra_dji_mode_status_changed", false);
                Logger.debug("TVURecorderActivity", "onReceive: dji mode status changed = " + flag);
                cameraMenuList.setPIPImgViewEnabled(!flag || LocalParseUtil.getInstance().hasThreads());

                getLocalParseDialog().setPipEnabled(!flag || LocalParseUtil.getInstance().hasThreads() ? true : false);
            } else if ("key_scale_reach_the_critical".equals(intent.getAction())) {
                boolean hasReachedTheCritical = intent.getBooleanExtra(
                        "extra_scale_reach_the_critical", false);
                handleScaleCritical(hasReachedTheCritical);
            } else {
                TvuUtils.deleteFile(TvuUtils.cameraImageDirPath);
                handleOtherAction(intent.getAction());
            }

            cameraHelper.onReceive(context, intent);
        }
    };
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            Logger.debug("TVURecorderActivity", "changed:key:" + key);
        }

    };
    private CameraMenuList cameraMenuList;
    private WaitingDialog loadingDialog;
    private ImageView bitrateIcon;
    private ImageView audioIconView;
    private TextView infoText;
    private TextView liveStatusText;
    private TextView timeText;
    private TextView connectingText;
    private TextView recordingIndicator;
    private TextView headerText;
    private ImageView batteryImageView;
    private ImageView cameraPreviewView;
    private int idleSeconds = 0;
    private int defaultPipWidth = SettingPanelView.defaultWidth;
    private int defaultPipHeight = SettingPanelView.defaultHeight;
    private AutoPanMode.PanListener positionListener = new AutoPanMode.PanListener() {

        @Override
        public void onPointUpdate(Point point) {
            showCropRect(point.x, point.y);
        }

    };
    private SharedPreferences appPrefs;
    private SharedPreferences appPrefs2;
    private SettingPanelView.SettingButtonListener viewClickListener = new SettingPanelView.SettingButtonListener() {

        @Override
        public void onSettingButtonClicked(View p1) {
            final Integer viewId = p1.getId();
            AnalyticsTracker.getInstance().logClick(viewId);

            switch (viewId) {
                case R.id.buttonMediaMind:
                    MediaMindController.getInstance().requestStoryList();
                    break;
                case R.id.buttonStream:
                    if (!SessionManager.isLoggedIn()) {
                        StreamManager.getInstance().showError(getString(R.string.stream_login_alert));
                        return;
                    }
                    StreamManager.getInstance().fetchDestinationList();
                    streamDialog = new StreamDialog(selfActivity);
                    streamDialog.show();
                    dismissSettingPopup();
                    break;
            }
        }
    };
    private TextView labelText;
    private TextView waitingText;
    private TextView bitrateTextView;
    private TextView fpsTextView;
    private TextView accountText;
    private TextView bitrateText2;
    private BitrateListener bitrateListener;
    private ImagePopup imagePopup;
    private PopMessageView popMessageView;
    private ImageView djiIcon;
    private TextView batteryPercentView;
    private TextView detailText;
    private int lastBatteryLevel;
    private int batteryLevel;
    private SharedPreferences tvuccPrefs;
    private float touchStartX;
    private float touchStartY;
    private FrameLayout previewContainer;
    private OldRecorderActivity selfActivity;
    private View bottomOverlayView;
    private View bottomBarView;
    private StreamDialog streamDialog;
    private Handler uiHandler;
    private Thread loginThread;
    private String loginToken;

    /**
     * Registers the gallery app package and activity for known phone models.
     */
    private void setupGalleryPackages() {
        String name1 = new String("com.google.android.gallery3d");
        String name2 = new String("com.android.gallery3d.app.Gallery");
        String[] packages1 = new String[2];
        packages1[0] = name1;
        packages1[1] = name2;

        String name3 = new String("com.google.android.apps.plus");
        String name4 = new String("com.google.android.apps.photos.phone.PhotosLauncherActivity");
        String[] packages2 = new String[2];
        packages2[0] = name3;
        packages2[1] = name4;

        String buildModel = android.os.Build.MODEL;
        Logger.debug("TVURecorderActivity", "phone model:" + buildModel);

        if ("Nexus 5".equals(buildModel) || "Nexus 7".equals(buildModel) || "Nexus 4".equals(buildModel) || "HUAWEI MT7-TL00".equals(buildModel)
                || "SM-N9100".equals(buildModel)
                || "SM-G906S".equals(buildModel)
                || buildModel.startsWith("SM-G900")) {
            globalParams.put(buildModel, packages1);
        } else if ("LG-F400K".equals(buildModel)) {
            globalParams.put(buildModel, packages2);
        }
    }

    private void autoLogin() {
        boolean isactive = appPrefs.getBoolean("ISACTIVE", false);
        boolean isonline = appPrefs.getBoolean("ONLINE", false);
        if (isactive && isonline && !SessionManager.isLoggedIn()) {
            String strUsername = appPrefs.getString("USERNAME", null);
            String strPassword = appPrefs.getString("PASSWORD", null);

            if (loginThread == null || !loginThread.isAlive()) {
                startAutoLoginThread(strUsername, strPassword).start();
            }
        }
    }

    private void cancelCheckRListTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
            Logger.debug("TVURecorderActivity", "wait check_r_list_timer cancel done");
        }
    }

    private void cancelFocusFlashTimer() {
        if (focusFlashTimer != null) {
            focusFlashTimer.cancel();
            focusFlashTimer = null;
            Logger.debug("TVURecorderActivity", "wait focus_flash_timer cancel done");
        }
    }

    private void cancelMyTimer() {
        if (liveTimer != null) {
            liveTimer.cancel();
            liveTimer = null;
            Logger.debug("TVURecorderActivity", "wait Mytimer cancel done");
        }
    }

    private void cancelRecordingTimer() {
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
            Logger.debug("TVURecorderActivity", "wait recording_timer cancel done");
        }
    }

    private void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
            Logger.debug("TVURecorderActivity", "wait getSessionTimer done!");
        }
    }

    private void handleResumeState() {
        if (TvuUtils.receiverActive) {
            sendPendingMessage();
        }

        if (TvuUtils.trackingActive) {
            clearCameraOverlay();
        }

        if ((PlaybackState.isPipEnabled()
                || PlaybackState.pipRequested) && EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_START_PIP);
        }

        if (!TvuUtils.keepCurrentSource) {
            switchSource();
        }
    }

    /**
     * Starts auto pan when enabled, otherwise stops and releases it.
     */
    private void updateAutoPanMode() {
        if (autoPan) {
            if (extraFrameSink == null) {
                extraFrameSink = new AutoPanMode(this);
                extraFrameSink.setTargetView(panAreaView);
                extraFrameSink.setPanListener(positionListener);
                extraFrameSink.start();
            }
        } else if (extraFrameSink != null) {
            extraFrameSink.stop();
            extraFrameSink = null;
        }
    }

    public static WebView getWebView() {
        return webView;
    }

    private void removeOverlayView() {
        if (overlayView != null) {
            previewContainer.removeView(overlayView);
            overlayView = null;
        }
    }

    private void hideBottomViews() {
        cameraMenuList.hideMenu();

        if (bottomBarView.getVisibility() == View.VISIBLE) {
            cameraConfig.animateBottomExit(bottomBarView);
            bottomBarView.setVisibility(View.INVISIBLE);
            bottomBarView.requestLayout();
        }

        if (bottomOverlayView.getVisibility() == View.VISIBLE) {
            cameraConfig.animateRightSlideOut(bottomOverlayView);
            bottomOverlayView.setVisibility(View.INVISIBLE);
        }
    }

    private void hideThumbnailViews() {
        if (djiIcon != null) {
            djiIcon.setVisibility(View.GONE);
        }

        if (cameraPreviewView != null) {
            cameraPreviewView.setVisibility(View.GONE);
        }

        if (TvuUtils.trackingActive) {
            objectTracker.stop();
            TvuUtils.trackingActive = false;
        }
    }

    private void sendPendingMessage() {
        if (TvuUtils.receiverActive) {
            messageSender.stopReceiver(protocolType, pendingMessage);
            clearLoadingAndDetail();
        }
    }

    private void clearLoadingAndDetail() {
        loadingDialog.dismissIfShowing();
        if (bitrateText2 != null) {
            previewContainer.removeView(bitrateText2);
            bitrateText2 = null;
        }
    }
}
