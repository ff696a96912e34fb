package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.gardario.android.foxshow.component.CameraMenuList;
import com.gardario.android.foxshow.component.DrawLine;
import com.gardario.android.foxshow.component.PopMessageView;
import com.gardario.android.foxshow.component.SavePowerPopView;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.osmo.VideoDecoder;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.tvutalkshow.R;
import dji.sdk.products.Aircraft;
import app.chat.engine.ChatEngine;
import java.util.Timer;
import java.util.TimerTask;
import me.jessyan.autosize.internal.CancelAdapt;

/**
 * Implements the gesture, click, MediaMind and I-frame callbacks itself. Live state, source flags
 * and counters are kept partly in static fields here and in TvuUtils/GlobalFlags, so they outlive
 * any one instance.
 */
public class OldRecorderActivity extends Activity implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener,View.OnClickListener, MediaMindPresenter, RequestIFrameCallback, CancelAdapt {
    private LooperThread localThread;
    public TvuUtils cameraConfig = null;
    private RecorderHelper recorderHelper = null;
    private MessageHandler cropHandler = null;
    private SharedPreferences tvuccPrefs;
    private Button recordButton;
    private Button liveToggleButton;
    private Button snapshotButton;
    private Button accountButton;
    private Button exitButton;
    private Button modeButton;
    private Button accountButton2;
    private TextView headerText;
    private TextView infoText;
    private TextView liveStatusText;
    private TextView timeText;
    private TextView debugInfoView;
    private TextView debugLeftText;
    private TextView bitrateText;
    private TextView bitrateText2;
    private TextView fpsTextView;
    private TextView bitrateTotalText;
    private TextView controlSignalText;
    private ImageView cameraPreviewView;
    private ImageView batteryImageView;
    private TextView batteryPercentView;
    private View cameraOverlayView;
    private View bottomOverlayView;
    public View liveDjiStatusInfoView;
    private View bottomBarView;
    private ImageView djiIcon;
    private ImageView osmoIconView;
    private CameraMenuList cameraMenuList;
    private ImageView exposurePanelView;
    private PopMessageView popMessageView;
    private ImageView audioIconView;
    private FrameLayout previewContainer;
    private SavePowerPopView savePowerPopView;
    private PopupWindow vfbPopup;
    private RadioGroup vfbTypeGroup;
    private RadioButton audioRadio;
    private RadioButton vfbReceiverRadio;
    private RadioGroup receiverListGroup;
    private VideoRecorder bitrateListener;
    private ImageView cpuTemperatureIconView;
    private LocalParseDialog localParseDialog;
    public TextView batteryText3;
    private AudioRecorder2 recorderController;
    private ImageView switchCameraButton;
    private DrawLine drawLine;
    private PlaybackState previewHandler;
    private SharedPreferences appPrefs;
    private Timer liveTimer = null;
    private int previewHeight = SettingPanelView.defaultHeight;

    private int cameraMode = 0;
    private int frameHeight = 0;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private int maxFileSize = 5 * 1024 * 1024;
    private int encoderIndex = 0;

    private Timer pollTimer = null;
    private boolean autoPan = false;

    /**
     * Static, so every instance shares these values. startLiveUi resets both to 0.
     */
    public static int liveRequestState;
    public static int liveSecondTotal;
    private boolean iframeRequested = false;
    private boolean osmoConnected = false;
    private String protocolType = "sdi";
    private Timer sessionTimer = null;
    private String pendingMessage = "";

    /**
     * protocolType holds either "sdi" or "receiver". showVfbPopup treats any value other than
     * "receiver" as sdi.
     */
    private final View.OnClickListener sdiCheckListener=(v)->{
        vfbTypeGroup.check(R.id.vfb_item_sdi);
        protocolType="sdi";
    };

    private final View.OnClickListener receiverCheckListener=(v)->{
        vfbTypeGroup.check(R.id.vfb_item_receiver);
        protocolType="receiver";
    };

    /**
     * One button serves as both Start and Stop, chosen by TvuUtils.vfbStarted. The popup closes
     * after either action.
     */
    private final View.OnClickListener popupClickListener=(v)->{
        if(TvuUtils.vfbStarted){
            sendPendingMessage();
        }else{
            startReceiver(pendingMessage);
        }
        vfbPopup.dismiss();
    };

    private int defaultPipWidth = SettingPanelView.defaultWidth;
    private int defaultPipHeight = SettingPanelView.defaultHeight;
    private float touchStartX ;
    private float touchStartY ;

    /**
     * Owns the looper that cropHandler runs on. The handler is built only while cropHandler is
     * null, so stopLocalThread must clear it; otherwise a restarted thread would keep the handler
     * of the dead looper.
     */
    class LooperThread extends Thread{
        @Override
        public void run() {
            // -19 is close to the highest priority Android allows for an app thread.
            android.os.Process.setThreadPriority(- 19);
            Looper.prepare();
            Thread.currentThread().setName("Thread-LocalThread");
            if (cropHandler == null) {
                cropHandler = new MessageHandler(Looper.myLooper());
            }
            // Blocks until the looper quits (see stopLocalThread).
            Looper.loop();
        }
    }

    /**
     * Runs on the Timer thread, so it only posts to uiHandler. arg1 counts ticks from 0, so with
     * the 1000 ms period in startLiveUi it is roughly the seconds since live started: 0, 1, 2, ...
     */
    public class RecordTimerTask extends TimerTask {
        private int sendCount = 0;
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = sendCount;
            sendCount ++;
            uiHandler.sendMessage(msg);
        }
    }

    private void startLiveUi(){
        TvuUtils.liveState = 1;
        liveRequestState = 0;
        liveSecondTotal = 0;
        liveToggleButton.setEnabled(true);
        liveToggleButton.setBackgroundResource(R.drawable.button_stop_r);
        snapshotButton.setEnabled(false);
        accountButton.setEnabled(false);
        modeButton.setEnabled(false);
        exitButton.setEnabled(false);
        accountButton2.setEnabled(false);
        headerText.setText(SelectRView.getCurrentR());
        fpsTextView.setText(R.string.menu_stop_r);
        liveStatusText.setText(getText(R.string.live_status_live));
        liveStatusText.setTextColor(getResources().getColor(R.color.white));
        liveStatusText.setBackgroundResource(R.drawable.live_info_bg_live);
        showLiveInfo();
        // Only one ticking timer is created. While liveTimer is non-null, calling this again
        // reuses the running one and does not reset its count.
        if (liveTimer == null) {
            liveTimer = new Timer("Timer-MyTimerTask");
            liveTimer.schedule(new RecordTimerTask(), 0L, 1000L);
        }
        FramePreProcessor.thumbnailBusy = true;
    }

    @Override
    public void requestIFrame() {
        // Acts only when iframeRequested is set and bitrateListener exists; otherwise the request
        // is ignored.
        this.pauseRecorder();
    }

    private void pauseRecorder() {
        if (iframeRequested && bitrateListener != null) {
            bitrateListener.stop2();
        }
    }

    private void updateFlashlight(){
        // Source type 1 has no flashlight. Every other type shows the control.
        if(getSourceType() == 1){
            cameraMenuList.updateFlashlightVisibility(false);
        }else{
            cameraMenuList.updateFlashlightVisibility(true);
            SharedPreferences sharedPreferences = getSharedPreferences("flashlight_control", Context.MODE_PRIVATE);
            int uploadInfoSwitch = sharedPreferences.getInt("upload_info_switch", 1);
            // Stored value 2 means torch on. Any other value, including the default 1, shows the
            // off icon.
            if (uploadInfoSwitch == 2) {
                Logger.debug("TVUFlashLight", "set_flashlight: " + "setFlashMode(parameter.FLASH_MODE_TORCH)");
                cameraMenuList.setFlashImgResource(R.drawable.flashlight_on);
            } else {
                Logger.debug("TVUFlashLight", "set_flashlight: " + "setFlashMode(parameter.FLASH_MODE_OFF)");
                cameraMenuList.setFlashImgResource(R.drawable.flashlight_off);
            }
        }
    }

    private void updateDebugVisibility() {
        TvuUtils.debugMode = tvuccPrefs.getBoolean("CATCH_DEBUG", false);
        // debugLeftText is shown when either debugMode or debugInfoEnabled is set. debugInfoView
        // is shown only in debugMode.
        if(TvuUtils.debugMode){
            debugLeftText.setVisibility(View.VISIBLE);
            debugInfoView.setVisibility(View.VISIBLE);
        } else {
            if(TvuUtils.debugInfoEnabled){
                debugLeftText.setVisibility(View.VISIBLE);
            } else {
                debugLeftText.setVisibility(View.GONE);
            }
            debugInfoView.setVisibility(View.GONE);
        }
    }
    private void showOverlayViews(){
        cameraMenuList.closeSubMenus();
        // The visibility checks keep the show animation from replaying on bars that are already
        // visible.
        if (bottomBarView.getVisibility() != View.VISIBLE) {
            cameraConfig.animateShowBar(bottomBarView);
            bottomBarView.setVisibility(View.VISIBLE);
            bottomBarView.requestLayout();
        }
        if (bottomOverlayView.getVisibility() != View.VISIBLE) {
            cameraConfig.animateShowOverlay(bottomOverlayView);
            bottomOverlayView.setVisibility(View.VISIBLE);
        }
    }

    private void showVfbPopup() {
        // Acts as a toggle: a second call closes the open popup and returns without rebuilding it.
        if (vfbPopup != null) {
            vfbPopup.dismiss();
            vfbPopup = null;
            return;
        }
        vfbPopup = new PopupWindow();
        View vfbPopupView = LayoutInflater.from(this).inflate(R.layout.dialog_vfb, null);
        vfbPopup.setContentView(vfbPopupView);
        vfbPopup.setWidth(DensityUtil.dpToPx(this, 259.0F));
        vfbPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        vfbPopup.setOutsideTouchable(true);
        vfbPopup.showAtLocation(previewContainer, Gravity.CENTER, 0, 0);

        vfbTypeGroup=(RadioGroup)vfbPopupView.findViewById(R.id.group_vfb_type);
        audioRadio=vfbPopupView.findViewById(R.id.vfb_item_sdi);
        vfbReceiverRadio=vfbPopupView.findViewById(R.id.vfb_item_receiver);

        if(protocolType.equals("receiver")){
            vfbReceiverRadio.setChecked(true);
        }else{
            audioRadio.setChecked(true);
        }
        audioRadio.setOnClickListener(sdiCheckListener);
        vfbReceiverRadio.setOnClickListener(receiverCheckListener);

        receiverListGroup=vfbPopupView.findViewById(R.id.group_receiver_list);
        // comma-separated list of receiver names
        String roomList= ChatEngine.getRoomList();
        receiverListGroup.clearCheck();
        boolean existRoom=false;
        // Empty segments are skipped, so "a,,b" gives two entries. An empty list adds no buttons
        // and leaves existRoom false.
        String[] items=roomList.split(",");
        for(String room:items) {
            if (TextUtils.isEmpty(room)) continue;
            RadioButton btn = new RadioButton(this);
            btn.setText(room);
            btn.setButtonDrawable(R.drawable.selector_radiobutton_icon);
            btn.setTextColor(getResources().getColor(R.color.white));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
            btn.setPadding(25, 0, 0, 0);

            View line = new View(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(this, 2.0F));
            layoutParams.leftMargin = DensityUtil.dpToPx(this, 10.0F);
            layoutParams.rightMargin = DensityUtil.dpToPx(this, 20.0F);
            layoutParams.topMargin = DensityUtil.dpToPx(this, 10.0F);
            layoutParams.bottomMargin = DensityUtil.dpToPx(this, 10.0F);
            line.setBackgroundResource(R.color.vfb_line_bg);

            receiverListGroup.addView(btn);
            // Each receiver radio is followed by a divider View, so the children alternate between
            // radios and dividers. The lock loops below check instanceof for this reason.
            receiverListGroup.addView(line, layoutParams);

            // Matching is case-insensitive. existRoom becomes true only when pendingMessage names
            // a listed receiver.
            if (pendingMessage.equalsIgnoreCase(room)) {
                btn.setChecked(true);
                existRoom = true;
            }
        }
        receiverListGroup.setOnCheckedChangeListener(checkChangeListener);

        infoText=vfbPopupView.findViewById(R.id.vfb_start_or_stop);
        updateStartStopText();
        infoText.setOnClickListener(popupClickListener);
        // Start/Stop is enabled here only for a known receiver. Selections are greyed out and
        // disabled only while vfb is running.
        if(existRoom){
            infoText.setEnabled(true);
            // while running, the selection is locked
            if(TvuUtils.vfbStarted) {
                for (int i = 0; i < receiverListGroup.getChildCount(); i++) {
                    View view = receiverListGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        ((RadioButton) view).setTextColor(Color.GRAY);
                    }
                    receiverListGroup.getChildAt(i).setEnabled(false);
                }
                for (int i = 0; i < vfbTypeGroup.getChildCount(); i++) {
                    View view = vfbTypeGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        ((RadioButton) view).setTextColor(Color.GRAY);
                    }
                    vfbTypeGroup.getChildAt(i).setEnabled(false);
                }
            }
        }
    }

    private void startLocalThread(){
        // Starts a new looper thread only if none exists or the previous one has ended.
        if (localThread == null || !localThread.isAlive()) {
            localThread = new LooperThread();
            localThread.start();
        }
    }

    private void updateStartStopText(){
        if(TvuUtils.vfbStarted){
            infoText.setText("Stop");
        }else{
            infoText.setText("Start");
        }
    }

    private void stopLocalThread(){
        if (cropHandler != null) {
            // quitSafely lets messages already due be handled before loop() returns, so join()
            // below waits for that drain.
            cropHandler.getLooper().quitSafely();
        }
        try {
            if (localThread != null) {
                localThread.join();
                localThread = null;
                // Both fields are cleared so the next LooperThread builds a fresh handler on its
                // own looper.
                cropHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that join() cleared.
            Thread.currentThread().interrupt();
        }
        Logger.debug("TVURecorderActivity", "wait MyLocalThread successfully");
    }

    private void switchToOsmoOrCamera(){
        // This flag is cleared on the early-return paths here. Other paths leave it set.
        TvuUtils.switchingSource = true;

        // The OSMO source is picked only when the native camera or local parsing is active and a
        // DJI product is ready. Otherwise the code falls back to the native camera.
        boolean tempFlagF = TvuUtils.useNativeCamera || LocalParseUtil.getInstance().hasThreads();

        if(recorderController!=null){
            recorderController.dismissChannelPopup();
        }

        if(tempFlagF && DjiStatusManager.getInstance().isProductReady()) {
            if(LocalParseUtil.getInstance().hasThreads())
                LocalParseUtil.getInstance().reset();
            GlobalFlags.osmoSource = true;
            GlobalFlags.cameraSource = false;
            TvuUtils.osmoActive = true;
            TvuUtils.externalSourceSwitched = true;
            previewHandler.setRecorder(null);
            TvuUtils.useNativeCamera = false;
            cameraMenuList.setCameraLineVisible(false);
            getLocalParseDialog().updatePipState(true);
            popMessageView.showMessage(String.format(getString(R.string.str_connected_osmo_platform), DjiStatusManager.getInstance().getProductModelName()));
            osmoConnected = DjiStatusManager.getInstance().bindProduct(new Aircraft(null));
            if(osmoConnected) {
                onAircraftBound();
                DjiStatusManager.getInstance().listenFlightState();
            }
            osmoIconView.setVisibility(View.VISIBLE);
            cameraOverlayView.setVisibility(View.GONE);
            DjiStatusManager.getInstance().setHdLiveView(true);
        } else {
            GlobalFlags.cameraSource = true;
            GlobalFlags.osmoSource = false;
            osmoIconView.setVisibility(View.GONE);
            cameraOverlayView.setVisibility(View.GONE);
            osmoConnected = false;
            VideoDecoder.getInstance2().pause();
            if(!TvuUtils.keepDjiStatusInfo && liveDjiStatusInfoView.getVisibility() == View.VISIBLE) {
                hideOverlay();
            }
            // If local parsing is running it stays the source. Everything after this point is
            // skipped, although the camera flags above have already been set.
            if(LocalParseUtil.getInstance().hasThreads()){
                TvuUtils.switchingSource = false;
                return;
            }
            cameraMenuList.setExternalCameraLineVisible(false);
            if(!TvuUtils.useNativeCamera) {
                popMessageView.showMessageRes(R.string.str_switch_to_camera);
            }
            clearCameraOverlay();
            TvuUtils.useNativeCamera = true;
            cameraMenuList.setCameraLineVisible(false);
            TvuUtils.nativeCameraSwitched = true;
            getLocalParseDialog().updatePipState(false);
            if(djiIcon != null) {
                djiIcon.setVisibility(View.INVISIBLE);
                cameraPreviewView.setVisibility(View.INVISIBLE);
            }
            sendRecorderMessage();
            if (PlaybackState.enabled) {
              previewHandler.start();
            }

        }
        // A size listener is installed only when the OSMO feed is the source. The frame listener
        // is attached inside it, after the first size is known.
        if(!TvuUtils.useNativeCamera && !LocalParseUtil.getInstance().hasThreads()){
            VideoDecoder.getInstance2().setSizeListener(new VideoDecoder.SizeListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    // Only exactly 1920x1080 selects the fourth resolution entry. Any other size
                    // selects the third.
                    if (width == 1920 && height == 1080) {
                        appPrefs.edit().putString(getString(R.string.str_key_resolution_pref), getString(R.string.fourth_resolution)).apply();
                    } else {
                        appPrefs.edit().putString(getString(R.string.str_key_resolution_pref), getString(R.string.thrid_resolution)).apply();
                    }

                    defaultPipWidth = width;
                    defaultPipHeight = height;

                    Logger.error("TVURecorderActivity", "onYuvDataSizeOccur: width = "
                            + width + "--height=" + height);
                    appendLog("onYuvDataSizeOccur: width * height = " + width + " * " + height);
                    cameraMode = width;
                    frameHeight = height;
                    // Sends what=9 with arg1=8 to the local thread.
                    sendRecorderMessage(8);
                    VideoDecoder.getInstance2().setFrameListener(previewHandler);
                }
            });
        } else {
            VideoDecoder.getInstance2().setFrameListener(null);
            // Zeroes the decoder's stored size whenever it is not the active source.
            VideoDecoder.getInstance2().width = 0;
            VideoDecoder.getInstance2().height = 0;
        }
        if(localParseDialog != null){
            localParseDialog.checkExternalSource();
        }
        if(savePowerPopView != null){
            savePowerPopView.hideSavePowerView();
        }
    }

    private void switchToNativeCamera(){
        TvuUtils.switchingSource = true;

        // Cleared on every switch, whichever source is chosen.
        GlobalFlags.timestamp = 0L;

        // A connected UVC camera takes precedence over the native camera.
        if (UvcCameraManager.getInstance().isConnected()){
            if (LocalParseUtil.getInstance().hasThreads())
                LocalParseUtil.getInstance().reset();

            TvuUtils.useNativeCamera = false;
            cameraMenuList.setCameraLineVisible(false);
            TvuUtils.uvcCameraActive = true;
            TvuUtils.externalSourceSwitched = true;
            setNoSignalBackground(true);
            previewHandler.setRecorder(null);
            UvcCameraManager.getInstance().setFrameListener(previewHandler);
            sendRecorderMessage();

        } else {
            previewHandler.stop();
            // Local parsing keeps priority. The switch stops here after only halting the preview.
            if(LocalParseUtil.getInstance().hasThreads()) {
                TvuUtils.switchingSource = false;
                return;
            }
            cameraMenuList.setExternalCameraLineVisible(false);
            TvuUtils.useNativeCamera = true;
            TvuUtils.uvcCameraActive = false;
            cameraMenuList.setCameraLineVisible(false);
            TvuUtils.nativeCameraSwitched = true;

            popMessageView.showMessageRes(R.string.str_switch_to_camera);

            sendRecorderMessage();
            Logger.debug("USBMonitor","Switching to native camera");
        }

        if(localParseDialog != null){
            localParseDialog.checkExternalSource();
        }
    }

    private void loadPanMode() {
        if(cameraMenuList.getPan_off_imageview() != null) {
            sendPreviewReady();
        }
        if (!SettingPanelView.panModeEnabled) {
            autoPan = false;
        } else {
            String panMode = appPrefs.getString(getString(R.string.str_key_pan_mode_pref), getString(R.string.pan_mode_manual));
            // Auto mode matches "Auto" in any case, or the exact second label. Anything else,
            // including the manual default, means manual. When pan mode is disabled, autoPan is
            // always false.
            autoPan = panMode.equalsIgnoreCase("Auto")
                    || panMode.equals("自动");
        }
    }

    public void onLiveStarting() {
        // Change start button
        liveToggleButton.setEnabled(false);
        liveToggleButton.setBackgroundResource(R.drawable.button_start_r_bg_style);
        if (TvuUtils.debugMode) {
            debugInfoView.append("\n");
            appendLog("Click to start live...");
        }
    }

    public void onLiveStopping() {
        // Change stop button
        liveToggleButton.setEnabled(false);
        liveToggleButton.setBackgroundResource(R.drawable.button_stop_r_bg_style);
        if (TvuUtils.debugMode) {
            appendLog("Click to stop live...");
        }
    }

    public void setDisplayMode(int resolutionDefault) {
        SettingPanelView.resolutionIndexDefault = resolutionDefault;
    }

    public void appendLog(String showMsg) {
        if (!TvuUtils.debugMode) {
            return;
        }

        debugInfoView.append(TvuUtils.formatTimestamp(System.currentTimeMillis()) + " " + showMsg + " \\n\n");
        int lineCount = debugInfoView.getLineCount();
        // Scrolls so the newest line sits at the bottom. For example, 12 lines of 20 px in a 160
        // px view gives 240 - 160 = 80 px. No scrolling happens until there are more than 8 lines
        // or while the text still fits.
        int scrollAmount = debugInfoView.getLineHeight() * lineCount - debugInfoView.getHeight();
        if(lineCount > 8 && scrollAmount > 0) {
            debugInfoView.scrollTo(0, scrollAmount);
        }
    }

    public void setStartButtonEnabled(boolean enabled) {
        recordButton.setEnabled(enabled);
    }

    /**
     * All arguments are ORed into one flag word: no arguments gives 0, and (2, 8) gives 10. A null
     * element throws when unboxed. cropHandler must already exist, that is, the local thread must
     * be running with its handler created.
     */
    public void sendRecorderMessage(Integer ...message){
        Message msg = Message.obtain();
        int result = 0;
        for (Integer i: message) {
            result |= i;
        }
        msg.what=9;
        msg.arg1=result;
        cropHandler.sendMessage(msg);
    }

}
