package com.gardario.android.foxshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.bottomPanel.BottomPanelController;
import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.BeautySeekbar;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.DrawPreviewMask;
import com.gardario.android.foxshow.component.DrawPreviewRect;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.component.WaitingDialog;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.mainview.MainViewControlPanel;
import com.gardario.android.foxshow.mainview.TopInfoPanel;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.recorder.VideoEncoder;
import com.gardario.android.foxshow.rvf.VideoDecoderView;
import com.gardario.android.foxshow.settings.SettingsInfoActivity;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.TemperatureMonitor;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.tvutalkshow.R;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, FoxShowView, CustomAdapt {


    public static SelectRView selectRView;
    public static boolean canRecord;
    private FrameLayout rootLayout;
    private DrawPreviewMask previewMask;
    private DrawPreviewRect previewRect;
    private PopMessageView popMessageView;
    private CameraMenuList cameraMenuList;
    private SavePowerPopView savePowerPopView;
    private TextView statusText;
    private TextView infoText;
    private TextView bitrateTextView;
    private int phoneBatteryValue;
    private TextView fpsTextView;
    private TextView menuStopText;
    private TextView statusTextView;
    private boolean toggleState;
    private TextView bottomBar;
    private TextView batteryText;
    private TemperatureMonitor deviceInfo;
    private RecorderActivity activityContext;
    private TextView elapsedText;
    private TextView apertureText;
    private TextView wifiBitrateText;
    private TextView downloadBitrateText;
    private TextView bitrateText;
    private ImageView arrowImage;
    private ImageView endVoipIcon;
    private SharedPreferences settingsPrefs;
    private ImageView focusIcon;
    private SharedPreferences topPanelPrefs;
    private VideoDecoderView previewTextureView;
    private ImageView exposureIcon;
    private View bottomSettingMenu;
    private ImageView flashImageView;
    private View bottomBar2;
    private ImageView iconView4;
    private ConstraintLayout constraintLayout;
    private ImageView dockImageView;
    private BottomPanelController bottomPanel;
    private float touchX;
    private ImageView audioChannelIcon;
    private float touchY;
    private ImageView cameraSwitchImage;
    private View rightControlPanel;
    private ImageView flashIcon;
    private WaitingDialog loadingView;
    private View controlView;
    private GestureDetector gestureDetector;
    private ImageView batteryIcon;
    private MainViewControlPanel adjustPanel;
    private Button recordButton;
    private TopInfoPanel mainViewController;
    private DrawLine gridLine;
    private Button liveButton;
    private TextView hintText;
    private Button leftButton;
    private TextView recordIndicatorText;
    private Button actionButton;
    private TextView infoText2;
    private TextView hintText2;
    private TextView batteryLevelText;
    private TextView logText;
    private TextView temperatureText;
    public View cameraView;
    private ImageView encryptLockIcon;
    private View overlayView;
    public GLSurfaceView glSurfaceView;
    private ImageView batteryIcon2;
    private View controlPanel;
    private ImageView cpuTemperatureIcon;
    private View mainPanelView;
    private View controlsView;
    private View callButton;
    private View mainLayout;
    private int clickCount;
    private View callLayout;
    private long lastClickTime;
    private View bottomPanel2;
    private ImageView statusIcon;
    private TextView callText;
    private ImageView editNickNameIcon;
    private AppCompatImageView appCompatImage;
    private ImageView howToUseIcon;
    private AudioProgressBar leftAudioBar;
    private ImageView soundIcon;
    private AudioProgressBar rightAudioBar;
    private ImageView cameraIcon;
    private PopupWindow popupMenu;
    private PopupWindow beautyPopup;
    private BeautySeekbar beautySeekbar;
    private TextView labelText;
    private RadioGroup radioGroup;
    private int menuMarginBottom = 0;
    private RecorderHandler localHandler = null;
    private boolean needReloadView = false;
    public TvuUtils displayController = null;
    private boolean viewsReady = false;
    private int tickCount = 0;
    public boolean landscapeMode = false;
    private boolean isCharging = false;
    private FrameProcessor objectTracker = null;
    private FrameProcessor backVision = null;
    private String nickName = "";

    private String keyNickName = "key_nick_name";
    long lastTimestamp = -1L;

    public class TickTask extends TimerTask {
        private int count = 0;

        @Override
        public void run() {
            // Runs on the timer thread and hands each tick to uiHandler as what=1. arg1 counts
            // from 0 for each task instance, so scheduling a new task restarts the numbering.
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = count++;
            uiHandler.sendMessage(message);
        }
    }

    public class RefreshTask extends TimerTask {
        private int count = 0;

        @Override
        public void run() {
            // Same pattern as TickTask but with what=7. Its count is kept separately.
            Message message = Message.obtain();
            message.what = 7;
            message.arg1 = count++;
            uiHandler.sendMessage(message);
        }
    }

    public class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // tickCount is an activity field, not a task field, so a new CountdownTask continues
            // from the previous count. It reports only if the count is still below 3 when the task
            // starts.
            tickCount++;
            // Only the third tick is reported
            if (tickCount == 3) {
                countdownFinished = true;
                Message message = Message.obtain();
                message.what = 8;
                message.arg1 = tickCount;
                uiHandler.sendMessage(message);
            }
        }
    }

    class LooperThread extends Thread {
        @Override
        public void run() {
            // Runs at audio priority. The handler below is created only once and is bound to this
            // thread's looper, so its messages are processed here. localHandler stays null until
            // this thread reaches that line.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Looper.prepare(); // 在线程中调用Looper.prepare()
            Thread.currentThread().setName("Thread-LocalThread");
            if (localHandler == null) {
                localHandler = new RecorderHandler(Looper.myLooper());
            }
            Looper.loop(); // 开始消息轮询
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Called again on every reload. Every view reference below is re-bound to the newly
        // inflated layout, so nothing from the previous layout should be kept.
        displayController.updateScreenSize();
        menuMarginBottom = getResources().getDimensionPixelSize(R.dimen.MENU_MARGIN_BOTTOM_HEIGHT);
        // canRecord is static and re-read on each reload. When it is false, the record button is
        // greyed out below.
        canRecord = VideoEncoder.hasFreeStorage();

        TextView textViewPushStreamInfo = (TextView) findViewById(R.id.live_push_stream_info);

        statusText = (TextView) findViewById(R.id.r_info);

        infoText = (TextView) findViewById(R.id.live_time);

        bitrateTextView = (TextView) findViewById(R.id.live_status);

        // The live status label is reset to standby on every reload. Any live state has to be
        // reapplied afterwards, which happens in refreshUiState.
        bitrateTextView.setText(getText(R.string.live_status_standby));
        bitrateTextView.setTextColor(getResources().getColor(R.color.light_grey_2));
        bitrateTextView.setBackgroundResource(R.drawable.live_info_bg_standby);

        fpsTextView = (TextView) findViewById(R.id.recording_status);

        TextView textViewVoipStatus = (TextView) findViewById(R.id.voip_status);

        hintText = (TextView) findViewById(R.id.tv_live_status);

        recordIndicatorText = (TextView) findViewById(R.id.tv_recording_status);

        infoText2 = (TextView) findViewById(R.id.tv_tvu_voice);

        batteryLevelText = (TextView) findViewById(R.id.tv_battery);

        temperatureText = (TextView) findViewById(R.id.tv_temperature);

        encryptLockIcon = (ImageView) findViewById(R.id.iv_encrypt_lock);

        batteryIcon2 = (ImageView) findViewById(R.id.iv_phone_battery);

        cpuTemperatureIcon = (ImageView) findViewById(R.id.iv_cpu_temperature);

        apertureText = (TextView) findViewById(R.id.live_bitrate);

        wifiBitrateText = (TextView) findViewById(R.id.live_wifi_bitrate);

        downloadBitrateText = (TextView) findViewById(R.id.live_4g_bitrate);

        bitrateText = (TextView) findViewById(R.id.live_resolution);

        batteryText = (TextView) findViewById(R.id.dji_status_flight_control_battery_text);

        batteryIcon = (ImageView) findViewById(R.id.dji_status_flight_control_battery_icon);

        TextView textViewPhoneBattery = (TextView) findViewById(R.id.tv_phone_battery);

        ImageView imageViewPhoneBattery = (ImageView) findViewById(R.id.image_phone_battery);

        TextView textViewCpuTemperature = (TextView) findViewById(R.id.tv_image_cpu_temperature);

        ImageView imageViewCpuTemperature = (ImageView) findViewById(R.id.image_cpu_temperature);

        menuStopText = (TextView) findViewById(R.id.buttonStartRText);

        statusTextView = (TextView) findViewById(R.id.buttonAccountText);

        bottomBar = (TextView) findViewById(R.id.buttonSelectRText);

        hintText2 = (TextView) findViewById(R.id.tv_show_debug_left);
        // Lets the debug text scroll inside its fixed-size box.
        hintText2.setMovementMethod(ScrollingMovementMethod.getInstance());

        logText = (TextView) findViewById(R.id.tv_show_debug_right);
        logText.setMovementMethod(ScrollingMovementMethod.getInstance());

        arrowImage = (ImageView) findViewById(R.id.buttonSelectR_arrow);

        ImageView imageViewEncryptLock = (ImageView) findViewById(R.id.image_encrypt_lock);

        focusIcon = (ImageView) findViewById(R.id.img_switch_orientation);
        focusIcon.setOnClickListener(this);

        liveButton = (Button) findViewById(R.id.buttonStartR);
        liveButton.setOnClickListener(this);

        recordButton = (Button) findViewById(R.id.buttonRecord);
        recordButton.setOnClickListener(this);

        if (canRecord == false) {
            recordButton.setBackgroundResource(R.drawable.button_full_record_grey);
        }

        leftButton = (Button) findViewById(R.id.buttonSelectR);
        leftButton.setOnClickListener(this);

        bottomPanel2 = findViewById(R.id.img_scan);
        bottomPanel2.setOnClickListener(this);

        actionButton = (Button) findViewById(R.id.buttonAccount);
        actionButton.setOnClickListener(this);

        controlsView = findViewById(R.id.top_status_view);
        controlsView.setVisibility(View.INVISIBLE);

        findViewById(R.id.live_info);

        cameraView = findViewById(R.id.dji_top_info);

        findViewById(R.id.menu_l);

        findViewById(R.id.right_menu_list);

        cameraMenuList = (CameraMenuList) findViewById(R.id.camera_menu_list);

        callButton = findViewById(R.id.foxshow);
        callButton.setOnClickListener(this);

        callLayout = findViewById(R.id.fox_show_hang_up);
        callLayout.setOnClickListener(this);

        callText = findViewById(R.id.fox_text);

        appCompatImage = findViewById(R.id.fox_img);

        controlPanel = findViewById(R.id.dji_status_ux_layout);

        bottomBar2 = findViewById(R.id.ux_layout_cover);

        // selectRView is static and is replaced on every initViews. Its listener reads
        // mainViewController, which is only assigned near the end of this method, so it must be
        // set before a receiver is picked.
        selectRView = new SelectRView(this, null);

        gestureDetector = new GestureDetector(this, this);

        selectRView.setOnReceiverSelectListener(receiverName -> {
            mainViewController.setSelectRName(receiverName);
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
        });

        popupMenu = new PopupWindow(selectRView);
        // Outside-touchable and focusable together make a tap outside the popup dismiss it. The
        // transparent background set below is what makes outside touches register on older
        // platform versions.
        popupMenu.setOutsideTouchable(true);
        popupMenu.setFocusable(true);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // In landscape the arrow becomes INVISIBLE and keeps its space. In portrait it
                // becomes GONE and collapses. Other orientation values leave it unchanged.
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    arrowImage.setVisibility(View.INVISIBLE);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    arrowImage.setVisibility(View.GONE);
                }
                showOverlay();
            }
        });

        popupMenu.setBackgroundDrawable(new ColorDrawable(0));

        SettingPanelView settingPanelView = new SettingPanelView(this, null, this);

        beautyPopup = new PopupWindow(settingPanelView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        beautyPopup.setOutsideTouchable(true);
        beautyPopup.setFocusable(true);
        beautyPopup.setBackgroundDrawable(new ColorDrawable(0));

        // Re-show a dialog that was already visible so it survives the view reload
        if (loadingView != null && loadingView.isShowing()) {
            // The prompt text is read before dismissing, so the same message can be shown again on
            // the fresh window.
            String strProgressMessage = loadingView.getPromptText();
            loadingView.dismissIfShowing();
            loadingView.showWithMessage(strProgressMessage);
        } else {
            loadingView = new WaitingDialog(this);
        }

        popMessageView = new PopMessageView(this, null);

        // Added to rootLayout rather than to mainLayout, so removing mainLayout during a reload
        // does not remove it.
        rootLayout.addView(popMessageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        previewMask = (DrawPreviewMask) findViewById(R.id.surface_mask);

        previewRect = (DrawPreviewRect) findViewById(R.id.preview_rect);

        exposureIcon = (ImageView) findViewById(R.id.img_mic);

        audioChannelIcon = (ImageView) findViewById(R.id.img_audio_channel);

        flashImageView = (ImageView) findViewById(R.id.img_saveEnergy);

        exposureIcon.setOnClickListener(this);
        flashImageView.setOnClickListener(this);

        // This is the only view here that is null-checked. It is null when the inflated layout has
        // no img_audio_channel.
        if (audioChannelIcon != null) {
            audioChannelIcon.setOnClickListener(this);
        }

        overlayView = findViewById(R.id.vision_overlay);

        // Both processors draw on the same overlay view. Both must be non-null before initViews
        // runs.
        backVision.attachView(overlayView);
        objectTracker.attachView(overlayView);

        cameraMenuList.showPhoneBattery(phoneBatteryValue, batteryLevelText, batteryIcon2, isCharging);

        // deviceInfo may be null. When it is present, it is pointed at the new icon and text views
        // so temperature updates reach the reloaded layout.
        if (deviceInfo != null) {
            deviceInfo.setIconView(cpuTemperatureIcon);
            deviceInfo.setTextView(temperatureText);
        }

        beautySeekbar = (BeautySeekbar)findViewById(R.id.adjust_beauty_bar);

        savePowerPopView = new SavePowerPopView(activityContext);
        savePowerPopView.setListener(new SavePowerPopView.SavePowerListener() {
            @Override
            public void onAdjustLightChanged(boolean isBrighter) {
                glSurfaceView.setVisibility(View.VISIBLE);

                popMessageView.showMessageRes(isBrighter ?
                        R.string.str_adjust_screen_light_tip : R.string.str_adjust_screen_dark_tip);

                // The beauty button is enabled only when beauty is supported and the advanced
                // option is off.
                boolean enable = TvuUtils.beautySupported;
                if (enable && SettingPanelView.advancedOption) {
                    enable = false;
                }
                updateBeautyButton(enable);
            }

            @Override
            public void onPreviewChanged(boolean isPreviewVisible) {
                glSurfaceView.setVisibility(isPreviewVisible ? View.VISIBLE : View.INVISIBLE);

                if (previewTextureView != null) {
                    previewTextureView.setVisibility(isPreviewVisible ? View.VISIBLE : View.INVISIBLE);
                }

                popMessageView.showMessageRes(isPreviewVisible ? R.string.str_show_preview_tip :
                        R.string.str_hide_preview_tip);

                // Enabled only when the preview is visible, beauty is supported and the advanced
                // option is off. Any other combination disables it.
                boolean enable = isPreviewVisible;
                if (enable && TvuUtils.beautySupported && !SettingPanelView.advancedOption) {
                    enable = true;
                } else {
                    enable = false;
                }
                updateBeautyButton(enable);
            }
        });

        elapsedText = findViewById(R.id.show_pid);

        if (elapsedText != null) {
            nickName = settingsPrefs.getString(keyNickName, "");
            // An empty or whitespace-only nickname falls back to the peer ID without its first two
            // characters, so the peer ID must be at least two characters long. For example, a peer
            // ID "0x1234" would show as "1234".
            elapsedText.setText("".equals(nickName.trim()) ? TVUEngine.getInstance().native_get_peerID().substring(2) : nickName);
            // Ten quick taps (each within 500 ms of the last) open the settings info screen
            elapsedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // lastClickTime starts at 0, so the first tap's gap is huge and the count
                    // starts at 1. Taps at 0, 400, 800 ms and so on reach 10 on the tenth tap.
                    // Further quick taps push the count past 10 without reopening; a gap over 500
                    // ms resets it.
                    long currTime = System.currentTimeMillis();
                    long elapsedTime = currTime - lastClickTime;
                    lastClickTime = currTime;

                    if (elapsedTime <= 500) {
                        clickCount ++;
                    } else {
                        clickCount = 1;
                    }
                    Logger.debug("TVURecorderActivity", "clickTimes:" + clickCount + ", elapsedTime:" + elapsedTime);
                    if (clickCount == 10) {
                        startActivity(new Intent(RecorderActivity.this, SettingsInfoActivity.class));
                    }
                }
            });
        }

        editNickNameIcon = findViewById(R.id.edit_nick_name);
        editNickNameIcon.setOnClickListener(this);

        howToUseIcon = findViewById(R.id.ic_how_to_use);
        howToUseIcon.setOnClickListener(this);

        cameraIcon = findViewById(R.id.image_talk_show_camera);
        cameraIcon.setOnClickListener(this);
        soundIcon = findViewById(R.id.image_vfb_sound);
        soundIcon.setOnClickListener(this);
        labelText = findViewById(R.id.text_vfb);
        labelText.setOnClickListener(this);

        constraintLayout = findViewById(R.id.main_bottom_control_menu);

        // Inflated with no parent, so the layout params on its root element are not applied.
        bottomSettingMenu = LayoutInflater.from(this).inflate(R.layout.main_bottom_setting_menu, null);

        bottomPanel = new BottomPanelController(this, constraintLayout, bottomSettingMenu);

        cameraSwitchImage = bottomPanel.getSettingButton();
        flashIcon = bottomPanel.getUploadButton();
        endVoipIcon = bottomPanel.getEndVoipButton();
        dockImageView = bottomPanel.getExposureButton();
        dockImageView.setOnClickListener(this);
        iconView4 = bottomPanel.getObjectTrackButton();

        // The object tracking button is forced visible only when DJI switching is not allowed.
        if (null != iconView4 && !isDjiSwitchAllowed()) {
            iconView4.setVisibility(View.VISIBLE);
            iconView4.setImageResource(R.drawable.ic_bottom_control_object_tracking_bg_normal);
        }

        mainPanelView = bottomPanel.getVfbButton();
        if (null != mainPanelView) {
            showOptionalPanel();
        }

        rightControlPanel = findViewById(R.id.main_right_control_panel);

        controlView = findViewById(R.id.main_top_status);

        adjustPanel = new MainViewControlPanel(this, rightControlPanel, localHandler, 27);

        mainViewController = new TopInfoPanel(this, controlView, topPanelPrefs);

        // The top panel's receiver view routes clicks into this activity's onClick.
        mainViewController.getSelectRView().setOnClickListener(this);
        leftAudioBar = mainViewController.getLeftAudioBar();
        rightAudioBar = mainViewController.getRightAudioBar();

        // The right panel and top status start INVISIBLE, keeping their layout space. The bottom
        // menu starts GONE.
        rightControlPanel.setVisibility(View.INVISIBLE);
        controlView.setVisibility(View.INVISIBLE);
        constraintLayout.setVisibility(View.GONE);
    }

    private void reloadRecordView(int orientation) {
        // Reloads only once per request. The flag is cleared first, so a second call before the
        // next request returns immediately.
        if (!needReloadView) {
            return;
        }

        needReloadView = false;

        TvuUtils.viewReloaded = true;

        // The overlay message is sent before the layout is torn down.
        sendOverlayMessage();

        // TvuUtils.isLandscape and landscapeMode are always set from the same test.
        TvuUtils.isLandscape = orientation == 1;

        landscapeMode = orientation == 1;

        // The preview mask is set to black before the layout swap.
        previewMask.show(0.0F, 0.0F, Color.BLACK);

        // Order matters. The old layout is removed, the new one is inflated and attached, and only
        // then does initViews run, because findViewById only finds views attached to the window.
        rootLayout.removeView(mainLayout);

        mainLayout = LayoutInflater.from(this).inflate(R.layout.record_activity_main, null);

        rootLayout.addView(mainLayout);

        initViews();

        // The views are fresh at this point, so the current state is pushed back into them before
        // the record button is updated.
        refreshUiState();

        updateRecordButton();

        sendFlags(new Integer[0]);
    }
}
