/*
 * A strip of camera buttons that forwards each action to the hosting recorder activity. The
 * actions are switching camera, toggling the flashlight, taking a snapshot, animating the PiP
 * button, showing battery level and showing or hiding several icons. Every call picks
 * RecorderActivity or OldRecorderActivity again by TvuUtils.useNewRecorder. A camera switch runs a
 * scale animation. Its start dims the pressed button and the record control, and its end hands the
 * switch to the activity, dims related controls and starts a one-second timer whose fifth tick
 * re-enables them on the UI thread. The switch and PiP animations share lastClickTime, so either
 * one blocks the other for a second.
 */
package com.gardario.android.foxshow.component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.FeatureNotice;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.tvutalkshow.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 界面左侧按钮组件
 *
 */
public class CameraMenuList extends LinearLayout implements View.OnTouchListener {

    private static final String TAG = CameraMenuList.class.getSimpleName();

    private ImageView flashlightImageView;
    private ImageView cameraImageView;
    private ImageView takePictureImageView;
    private ImageView panOff_imageview;
    private ImageView externalCamera_imgview;
    private ImageView img_picture_in_picture;
    private ImageView img_rvf;

    private View cameraLine;
    private View externalCameraLine;

    /**
     * The hosting activity. It is used for resources, shared preferences and loading animations.
     */
    private Context context;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Timer enableSwitchTimer;
    /**
     * Counts timer ticks since the last switch. The switch animation resets it at its start, and
     * the re-enable runnable resets it when the controls come back.
     */
    private int enableTickCount = 0;
    /**
     * False from the start of a switch animation until the timer's fifth tick re-enables the
     * controls.
     */
    public boolean enabled = true;
    private Animation pipAnimation;
    /**
     * True from the start of the PiP animation until 500 ms after its end. While it is set,
     * updateCameraEnabled ignores every call.
     */
    private boolean pipAnimating = false;

    /**
     * Time of the last accepted switch or PiP click. Both paths read and write it, so a click on
     * either blocks both for 1000 ms.
     */
    private long lastClickTime = 0;

    private RecorderActivity recorderActivity;
    private OldRecorderActivity oldRecorderActivity;


    /**
     * The hosting context must be RecorderActivity when TvuUtils.useNewRecorder is set and
     * OldRecorderActivity otherwise, or the cast throws. Only one of the two activity fields is
     * filled, and every method chooses it by useNewRecorder again, so the flag must not change while this
     * view lives.
     */
    public CameraMenuList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        if (TvuUtils.useNewRecorder) {
            recorderActivity = ((RecorderActivity) context);
        } else {
           oldRecorderActivity = ((OldRecorderActivity) context);
        }
        // The layout is inflated with attachToRoot true, so the returned rootView is this view
        // itself. The plain findViewById calls below therefore search the same children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.camera_menu_layout, this, true);

        cameraImageView = rootView.findViewById(R.id.camera_imgview);
        flashlightImageView = rootView.findViewById(R.id.flashlight_imgview);
        takePictureImageView = rootView.findViewById(R.id.take_picture_imgview);
        panOff_imageview = rootView.findViewById(R.id.panOff_imgview);
        externalCamera_imgview = rootView.findViewById(R.id.externalCamera_imgview);
        img_picture_in_picture=findViewById(R.id.img_picture_in_picture);
        img_rvf=findViewById(R.id.img_vfb);
        cameraLine = rootView.findViewById(R.id.camera_imgview_line);
        externalCameraLine = rootView.findViewById(R.id.externalCamera_imgview_line);

        // The camera button uses a click listener. The flashlight and snapshot buttons go through
        // onTouch so they can dim on press and act on release.
        cameraImageView.setOnClickListener(new CameraClickListener());

        flashlightImageView.setOnTouchListener(this);
        takePictureImageView.setOnTouchListener(this);
        // These two animations are reused by showMenu and hideMenu.
        slideInAnimation = (Animation) AnimationUtils.loadAnimation(context, R.anim.dock_left_slide_in);
        slideOutAnimation = (Animation) AnimationUtils.loadAnimation(context, R.anim.dock_left_slide_out);
    }

    /**
     * Returns null if less than 1000 ms have passed since the last accepted switch or PiP click,
     * so callers must check. Otherwise it returns a freshly loaded animation whose listener does
     * the switch. Example: an accepted click at 5000 ms rejects a click at 5600 (600 < 1000) and
     * accepts one at 6000 (1000 is not < 1000).
     */
    private Animation startSwitchCameraAnimation(final View view, final TextView textView) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000){
            //Too fast operation, ignore!
            return null;
        }
        lastClickTime = now;

        Animation scaleAnimation = AnimationUtils.loadAnimation(this.context, R.anim.back_scale);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // At the start the pressed view, its optional label and the record or start button
                // are dimmed, so no second switch or recording can begin mid-animation.
                view.setEnabled(false);
                view.setAlpha(0.3f);
                if (textView != null){
                    textView.setEnabled(false);
                    textView.setAlpha(0.3f);
                }
                if (TvuUtils.useNewRecorder) {
                    recorderActivity.setRecordButtonEnabled(false);
                } else {
                  oldRecorderActivity.setStartButtonEnabled(false);
                }

                enabled = false;
                // The tick count is reset here so the timer started at the end of the animation
                // counts its five ticks from zero.
                enableTickCount = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the pressed view and its label get full alpha back, 500 ms after the
                // animation ends. The other controls wait for the timer.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                        view.setAlpha(1f);

                        if (textView != null) {
                            textView.setEnabled(true);
                            textView.setAlpha(1f);
                        }
                    }
                }, 500);

                // In useCameraSource or PiP mode the switch goes through saveCameraId and a flags message,
                // sending 2 in PiP mode and 0 otherwise; in every other case the activity switches
                // the source directly.
                if (TvuUtils.useCameraSource || PlaybackState.pipMode) {
                    if (TvuUtils.useNewRecorder) {
                        recorderActivity.setRecordEnabledFlag(false);
                        recorderActivity.setTvuReady(true);
                        // saveCameraId flips the facing mode on the activity and persists it
                        // before the flags message is sent.
                        saveCameraId();
                        recorderActivity.stopObjectTracking();
                        Integer[] localFlags = new Integer[1];
                        localFlags[0] = PlaybackState.pipMode ? 2 : 0;
                        recorderActivity.sendFlags(localFlags);
                    } else {
                      oldRecorderActivity.setAudioEnabled(false);
                      oldRecorderActivity.setPreviewEnabled(true);
                      saveCameraId();
                      oldRecorderActivity.clearCameraOverlay();

                        Integer[] flags = new Integer[1];
                        flags[0] = PlaybackState.pipMode ? 2 : 0;
                      oldRecorderActivity.sendRecorderMessage(flags);
                    }
                } else {
                    if (TvuUtils.useNewRecorder) {
                        recorderActivity.switchSource2();
                    } else {
                      oldRecorderActivity.switchSource();
                    }

                }
                // This runs after the switch has been dispatched; the timer later restores the
                // controls it disables.
                disableControlsAndStartTimer();
            }
        });

        return scaleAnimation;
    }

    /**
     * Dims the camera button plus, for the new recorder, the bottom panel's exposure and switch
     * controls, or, for the old one, the flashlight and external-camera buttons. The timer starts
     * with zero delay and a 1000 ms period, so tick 1 fires at once and tick 5 at about 4000 ms.
     */
    private void disableControlsAndStartTimer(){
        cameraImageView.setEnabled(false);
        cameraImageView.setAlpha(0.3f);

        if (TvuUtils.useNewRecorder) {
            recorderActivity.getBottomPanel().getExposureButton().setEnabled(false);
            recorderActivity.getBottomPanel().setSwitchControlsEnabled(false);
        } else {

            flashlightImageView.setAlpha(0.3f);
            flashlightImageView.setEnabled(false);
            setExternalCameraEnable(false);
        }

        // A timer that is already running is kept, so repeated switches never stack timers. Its
        // tick count was already reset at the animation start.
        if (enableSwitchTimer == null) {
            enableSwitchTimer = new Timer("Timer-enableSwitchCamera");
            enableSwitchTimer.schedule(new EnableSwitchTimerTask(), 0, 1000);
        }
    }

    /**
     * Shares the 1000 ms throttle with camera switching and returns null when throttled. The
     * animation is loaded once and cached. Later calls return the same object, whose listener
     * still holds the imageView and textView passed on the first call.
     */
    public Animation getPipAnimation(final ImageView imageView, final TextView textView) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000){
            //Too fast click, ignore!
            return null;
        }
        lastClickTime = now;

        if (this.pipAnimation == null) {
            this.pipAnimation = AnimationUtils.loadAnimation(this.context, R.anim.back_scale);
            this.pipAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    imageView.setEnabled(false);
                    imageView.setAlpha(0.3f);
                    if (textView != null){
                        textView.setEnabled(false);
                        textView.setAlpha(0.3f);
                    }
                    // This call is made before pipAnimating is set, so it takes effect. Calls made
                    // after it are ignored until the flag is cleared.
                    updateCameraEnabled(false);
                    pipAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared before updateCameraEnabled(true) so that call is
                            // not dropped.
                            pipAnimating = false;
                            updateCameraEnabled(true);
                            // With useCameraSource the PiP button stays disabled after the animation.
                            if (TvuUtils.useCameraSource){
                                return;
                            }
                            imageView.setEnabled(true);
                            imageView.setAlpha(1f);

                            if (textView != null) {
                                textView.setEnabled(true);
                                textView.setAlpha(1f);
                            }
                        }
                    }, 500);

                    // The icon follows the state at the end of the animation. With PiP on (pipMode
                    // or pipActive) it shows the off icon and a green label; otherwise it shows
                    // the on icon and a white label.
                    if (PlaybackState.pipMode || PlaybackState.pipActive) {
                        imageView.setImageResource(R.drawable.ic_pip_off);
                        // Returning here skips only the label colour; the delayed re-enable above
                        // is already queued.
                        if (textView == null){
                            return;
                        }
                        textView.setTextColor(CameraMenuList.this.context.getResources().getColor(R.color.bottom_control_green));
                    } else {
                        imageView.setImageResource(R.drawable.ic_pip_on);
                        if (textView == null){
                            return;
                        }
                        textView.setTextColor(CameraMenuList.this.context.getResources().getColor(R.color.white));
                    }
                }
            });
        }
        return this.pipAnimation;
    }

    private class CameraClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {

            // Logs the click, then delegates with no label view.
            AnalyticsTracker.getInstance().logClick(v.getId());

            onSwitchCameraClicked(v, null);
        }
    }

    /**
     * Does nothing when no timer exists. Cancelling stops further ticks, and nulling the field
     * lets disableControlsAndStartTimer create a new timer on the next switch.
     */
    public void cancelEnableTimer(){
        if (enableSwitchTimer != null){
            enableSwitchTimer.cancel();
            enableSwitchTimer = null;

            Logger.debug(TAG, "cancel enableSwtchCamera timer done!");
        }
    }

    /**
     * Writes the percentage through the percent_sign format string and picks an icon by bands.
     * Example: 100 gives the full icon, 95 the 90 icon, 85 the 80 icon, and 29 the 20 icon with
     * red text. Any value under 30, negatives included, falls into the red band.
     */
    public void showPhoneBattery(int percentage, TextView txtView, ImageView imgView, boolean charging) {
        if (txtView == null || imgView == null) {
            Logger.error(TAG, "showPhoneBattery: view is null, so return!");
            return;
        }

        txtView.setTextColor(getResources().getColor(R.color.light_grey_2));
        txtView.setText(String.format(context.getString(R.string.percent_sign),String.valueOf(percentage)));

        int resId;
        if (percentage == 100) {
            resId = charging ? R.drawable.icon_battery_charging_full : R.drawable.icon_battery_full;
        } else if (percentage >= 90) {
            resId = charging ? R.drawable.icon_battery_charging_90 : R.drawable.icon_battery_90;
        } else if (percentage >= 80) {
            resId = charging ? R.drawable.icon_battery_charging_80 : R.drawable.icon_battery_80;
        } else if (percentage >= 60) {
            resId = charging ? R.drawable.icon_battery_charging_60 : R.drawable.icon_battery_60;
        } else if (percentage >= 50) {
            resId = charging ? R.drawable.icon_battery_charging_50 : R.drawable.icon_battery_50;
        } else if (percentage >= 30) {
            resId = charging ? R.drawable.icon_battery_charging_30 : R.drawable.icon_battery_30;
        } else {
            resId = charging ? R.drawable.icon_battery_charging_20 : R.drawable.icon_battery_20;
            txtView.setTextColor(getResources().getColor(R.color.red));
        }

        imgView.setImageResource(resId);
    }

    public void onSwitchCameraClicked(final View v, final TextView textView) {
        PopMessageView messageView;
        if (TvuUtils.useNewRecorder) {
            messageView=recorderActivity.getMessageView();
        } else {
            messageView=oldRecorderActivity.getMessageView();
        }

        // Stops unless FeatureNotice.showIfUnavailable returns true.
        if (!FeatureNotice.showIfUnavailable(context, messageView, "Switch Camera")){
            return;
        }

        // The switch is ignored while the new recorder is not in its ready state or the old
        // recorder's preview is disabled.
        if (TvuUtils.useNewRecorder) {
            if (!recorderActivity.isReadyState()){
                return;
            }
        } else {
            if (!oldRecorderActivity.isPreviewEnabled()) {
                return;
            }
        }

        if (TvuUtils.useNewRecorder){
            // A 4K stream is detected by a height of 2160 or a width of 3840. The switch is then
            // refused, with a message only if a message view exists.
            if (recorderActivity.getVideoHeight() == 2160 || recorderActivity.getVideoWidth() == 3840) {
                if (messageView != null)messageView.showMessageRes(R.string.str_front_camera_nonsupport_4k);
                return;
            }
        } else {
            if (oldRecorderActivity.getVideoHeight() == 2160 || oldRecorderActivity.getVideoWidth() == 3840) {
                if (messageView != null)messageView.showMessageRes(R.string.str_front_camera_nonsupport_4k);
                return;
            }
        }

        // The throttle is checked last, so clicks rejected by the guards above never update
        // lastClickTime.
        Animation animation = startSwitchCameraAnimation(v, textView);
        if (animation == null){
            return;
        }
        v.startAnimation(animation);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the view keeps its place in the layout.
     */
    public void setViewVisible(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Toggles the flashlight between state 1 (off) and state 2 (on). It returns at once when the
     * menu mode or source type is 1. The preference update and CameraFacade.setFlashMode run while
     * the activity's mutex is held, and the finally block releases it even if they throw.
     */
    public void onFlashlightClicked(ImageView flashlightImgView) {
        TvuUtils source;

        if (TvuUtils.useNewRecorder){
            if (recorderActivity.getMenuMode() == 1) {
                Logger.debug(TAG, "onTouch: SettingView.CAMERA_FACING_FRONT");
                return;
            }
            source = recorderActivity.displayController;
        } else {
            if (oldRecorderActivity.getSourceType() == 1) {
                Logger.debug(TAG, "onTouch: SettingView.CAMERA_FACING_FRONT");
                return;
            }
            source = oldRecorderActivity.tvuUtils;
        }

        source.lockMutex();
        try {
            SharedPreferences preferences = context.getSharedPreferences("flashlight_control", 0);
            SharedPreferences.Editor editor = preferences.edit();
            // 1 = flashlight off, 2 = flashlight on
            int flashlightSwitch = preferences.getInt("upload_info_switch", 1);
            // The next value is computed before the write and is the one passed to setFlashMode.
            int nextFlashlightSwitch = flashlightSwitch == 1 ? 2 : 1;
            if (flashlightSwitch == 1) {
                Logger.debug(TAG, "FLASHLIGHT_SWITCH_OFF ==> FLASHLIGHT_SWITCH_ON");
                editor.putInt("upload_info_switch", 2);
                if (TvuUtils.useNewRecorder) {
                    flashlightImgView.setImageResource(R.drawable.ic_bottom_control_flash_on_bg);
                } else {
                    flashlightImgView.setImageResource(R.drawable.flashlight_on);
                }
            } else {
                Logger.debug(TAG, "FLASHLIGHT_SWITCH_ON ==> FLASHLIGHT_SWITCH_OFF");
                editor.putInt("upload_info_switch", 1);
                if (TvuUtils.useNewRecorder) {
                    flashlightImgView.setImageResource(R.drawable.ic_bottom_control_flash_off_bg);
                } else {
                    flashlightImgView.setImageResource(R.drawable.flashlight_off);
                }
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            CameraFacade.getInstance().setFlashMode(nextFlashlightSwitch);
        } finally {

            // Chosen again by useNewRecorder, so the object unlocked here is the one locked above.
            if (TvuUtils.useNewRecorder){
                source = recorderActivity.displayController;
            } else {
                source = oldRecorderActivity.tvuUtils;
            }
            source.unlockMutex();
        }
    }

    /**
     * Runs on the Timer's own thread and only counts ticks. On the fifth tick it posts the
     * re-enable work to the activity's UI thread, because views must not be touched from the timer
     * thread.
     */
    private class EnableSwitchTimerTask extends TimerTask {
        @Override
        public void run() {
            enableTickCount++;
            if (enableTickCount == 5){

                Activity source;
                Runnable aRun;


                if (TvuUtils.useNewRecorder){
                    source = recorderActivity;
                    aRun = new Runnable() {
                        @Override
                        public void run() {
                            // The re-enable runnable restores the camera, flashlight and
                            // external-camera buttons. For the new recorder it also restores the
                            // bottom panel's controls, then cancels the timer, sets enabled again
                            // and refreshes the record button.
                            enableTickCount = 0;
                            updateCameraEnabled(true);
                            updateFlashlightVisibility(true);
                            setExternalCameraEnable(true);
                            // The bottom panel is null-checked here, unlike in
                            // disableControlsAndStartTimer.
                            if (recorderActivity.getBottomPanel()!=null)
                            recorderActivity.getBottomPanel().getExposureButton().setEnabled(true);
                            if (recorderActivity.getBottomPanel()!=null)
                            recorderActivity.getBottomPanel().setSwitchControlsEnabled(true);
                            cancelEnableTimer();
                            enabled = true;
                            recorderActivity.updateRecordButton();
                        }
                    };
                } else {
                    source = oldRecorderActivity;
                    aRun = new Runnable() {
                        @Override
                        public void run() {
                            enableTickCount = 0;
                            updateCameraEnabled(true);
                            updateFlashlightVisibility(true);
                            setExternalCameraEnable(true);
                            cancelEnableTimer();
                            enabled = true;
                            oldRecorderActivity.updateRecordButton();
                        }
                    };
                }
                source.runOnUiThread(aRun);
            }
        }
    }

    /**
     * Calls are dropped while the PiP animation runs. Enabling also requires
     * SettingPanelView.cropModeEnabled to be false; otherwise the button stays dimmed.
     */
    public void updateCameraEnabled(boolean enabled) {
        if (pipAnimating) {
            return;
        }
        if (enabled && !SettingPanelView.cropModeEnabled) {
            cameraImageView.setEnabled(true);
            cameraImageView.setAlpha(1f);
        } else {
            cameraImageView.setAlpha(0.3f);
            cameraImageView.setEnabled(false);
        }
    }

    /**
     * The flashlight is shown only when enabled is true, the camera is open and the mode or source
     * type is 0. Every other case makes it INVISIBLE.
     */
    public void updateFlashlightVisibility(boolean enabled) {
        if (TvuUtils.useNewRecorder) {
            if (enabled) {
                if (CameraFacade.getInstance().isOpened()) {
                    if (recorderActivity.getMenuMode() == 0) {
                        // front camera not support flash mode
                        flashlightImageView.setVisibility(View.VISIBLE);
                        flashlightImageView.setEnabled(true);
                        flashlightImageView.setAlpha(1f);
                    } else {
                        flashlightImageView.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
            }

            flashlightImageView.setVisibility(View.INVISIBLE);
        } else {
            if (enabled) {
                if (CameraFacade.getInstance().isOpened()) {
                    if (oldRecorderActivity.getSourceType() == 0) {
                        // front camera not support flash mode
                        flashlightImageView.setVisibility(View.VISIBLE);
                        flashlightImageView.setEnabled(true);
                        flashlightImageView.setAlpha(1f);
                    } else {
                        flashlightImageView.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
            }

            flashlightImageView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Flips the facing mode: 0 becomes 1 only when the current camera reports a flash, and every
     * other case becomes 0. Example: mode 0 with a flash gives 1, mode 1 gives 0, and mode 0
     * without a flash stays 0. The mode is then read back from the activity and stored as cameraid
     * in av_config_pre.
     */
    public void saveCameraId() {
        SharedPreferences preferences = context.getSharedPreferences("av_config_pre", 0);
        SharedPreferences.Editor editor = preferences.edit();
        int cameraid = 0;

        if (TvuUtils.useNewRecorder) {
            if (recorderActivity.getMenuMode() == 0 && CameraFacade.getInstance().hasFlash()) {
                recorderActivity.setMenuMode(1);
            } else {
                recorderActivity.setMenuMode(0);
            }
            cameraid = recorderActivity.getMenuMode();
        } else {
            if (oldRecorderActivity.getSourceType() == 0 && CameraFacade.getInstance().hasFlash()) {
                oldRecorderActivity.setDisplayMode(1);
            } else {
                oldRecorderActivity.setDisplayMode(0);
            }
            cameraid = oldRecorderActivity.getSourceType();
        }

        editor.putInt("cameraid", cameraid);
        editor.apply();
    }

    /**
     * No-op in landscape and with useNewRecorder. Posts to the UI thread so it can be called from any
     * thread.
     */
    public void setCameraLineVisible(final boolean visible) {
        if (TvuUtils.isLandscape){
            return;
        }

        if (!TvuUtils.useNewRecorder) {
            oldRecorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cameraLine != null) {
                        cameraLine.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The slide-out animation is started only when the menu is visible, then the menu is made
     * INVISIBLE.
     */
    public void hideMenu() {
        if (this.getVisibility() == View.VISIBLE) {
            this.startAnimation(this.slideOutAnimation);
            this.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only when useNewRecorder is off; posted to the UI thread so it can be called from other threads.
     */
    public void setExternalCameraLineVisible(final boolean visible) {
        if (!TvuUtils.useNewRecorder) {
            oldRecorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (externalCameraLine != null) {
                        externalCameraLine.setVisibility(visible ? VISIBLE : INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Hides the pan-off image only if it exists and is currently visible.
     */
    public void hidePanOffImage() {
        if (panOff_imageview != null)
            if (panOff_imageview.getVisibility() == View.VISIBLE) {
                panOff_imageview.setVisibility(View.INVISIBLE);
            }
    }

    public void showPanOffImage() {
        if (panOff_imageview != null)
            if (panOff_imageview.getVisibility() != VISIBLE) {
                panOff_imageview.setVisibility(VISIBLE);
            }
    }

    public ImageView getExternalCamera_imgview() {
        return this.externalCamera_imgview;
    }

    public ImageView getImageButton_pip() {
        return this.img_picture_in_picture;
    }
    public ImageView getImageButton_rvf() {
        return this.img_rvf;
    }

    /**
     * The mirror of hideMenu: the slide-in animation runs only when the menu is not already
     * visible.
     */
    public void showMenu() {
        if (this.getVisibility() != View.VISIBLE) {
            this.startAnimation(this.slideInAnimation);
            this.setVisibility(View.VISIBLE);
        }
    }

    public ImageView getPan_off_imageview() {
        return panOff_imageview;
    }

    /**
     * Every event reaching here is logged, so one tap logs at least a DOWN and an UP. DOWN dims
     * the view and returns true so the UP is delivered. Actions other than DOWN and UP, such as
     * MOVE or CANCEL, return false and leave the alpha as it is.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        AnalyticsTracker.getInstance().logClick(v.getId());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.3f);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.take_picture_imgview:
                    // A snapshot request is always made. With the old recorder, the activity's
                    // tvuUtils also takes a picture.
                    FramePreProcessor.requestSnapshot();
                    if (!TvuUtils.useNewRecorder) {
                        oldRecorderActivity.tvuUtils.takePicture();
                    }
                    break;
                case R.id.flashlight_imgview:
                    onFlashlightClicked(flashlightImageView);
                    break;
                default:
                    // Unknown ids return true without restoring alpha.
                    return true;
            }
            v.setAlpha(1f);
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the external-camera view is missing from the layout.
     */
    public void setExternalCameraEnable(boolean enable) {
        if (externalCamera_imgview == null) {
            return;
        }

        if (enable) {
            externalCamera_imgview.setEnabled(true);
            externalCamera_imgview.setAlpha(1f);
        } else {
            externalCamera_imgview.setEnabled(false);
            externalCamera_imgview.setAlpha(0.3f);
        }
    }

    public void setFlashImgResource(int resId) {
        flashlightImageView.setImageResource(resId);

    }

    /**
     * Alpha and enabled state change together: full alpha when enabled, 0.3 when disabled.
     */
    public void setPIPImgViewEnabled(final boolean enable) {
        if (img_picture_in_picture != null) {

            img_picture_in_picture.setAlpha(enable ? 1f : 0.3f);
            img_picture_in_picture.setEnabled(enable);
        }
    }


}
