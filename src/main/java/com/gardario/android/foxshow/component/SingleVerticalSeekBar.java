package com.gardario.android.foxshow.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.mainview.SliderMenuMessage;
import com.gardario.android.foxshow.mainview.SliderMenuMessageType;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows a single vertical slider in a popup that drives one camera or screen setting at a time,
 * chosen by the mode string: BEAUTY, LIGHT, EXPOSURE, ZOOM or WB. Every progress change, whether
 * from dragging, a vertical scroll on the popup, a reset tap or setSeekBarProgress, reaches
 * onProgressChanged and then applyProgress. That method converts the 0 to 100 level into a value
 * for the matching call and stores the level. adjustExposure and adjustZoom run the conversion
 * backwards to position the slider. setMode must be called before any progress change or reset
 * tap, since a switch on a null mode throws.
 */
public class SingleVerticalSeekBar extends PopupWindow implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private GestureDetector gestureDetector;
    private Context context;
    private Button resetButton;
    private TextView progressLabel;
    private SeekBar seekBar;

    private String mode;

    private int beautyProgress = 0;
    private int zoomProgress = 0;
    /**
     * Exposure and light start at the midpoint 50; the other levels start at 0.
     */
    private int exposureProgress = 50;
    private int lightProgress = 50;
    private int wbProgress = 0;

    private int maxExposure;
    private int minExposure;


    private float maxScale;
    private float minScale;

    /**
     * True while the thumb is being dragged, so scroll gestures do not move the bar at the same
     * time.
     */
    private boolean tracking = false;
    private List<?> presets;

    public SingleVerticalSeekBar(Context context) {
        super(context);
        this.context = context;
        setup();
    }


    private void setup() {
        // scroll gestures on the popup move the seek bar
        gestureDetector = new GestureDetector(context, new ScrollGestureListener());

        // init views
        View singleSeekBar = LayoutInflater.from(context).inflate(R.layout.single_vertical_seekbar, null, false);
        resetButton = singleSeekBar.findViewById(R.id.btn_reset_single_progress);
        progressLabel = singleSeekBar.findViewById(R.id.tv_single_progress);
        seekBar = singleSeekBar.findViewById(R.id.single_vertical_seekbar);
        progressLabel.setVisibility(View.INVISIBLE);
        resetButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        setContentView(singleSeekBar);
        setOutsideTouchable(true);
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(0));

        // In ZOOM mode the value label shows only while a finger is down; every event is also
        // handed to the gesture detector, whose result decides whether the touch is consumed here.
        setTouchInterceptor((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if ("ZOOM".equals(mode)) {
                        progressLabel.setVisibility(View.VISIBLE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if ("ZOOM".equals(mode)) {
                        progressLabel.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
            return gestureDetector.onTouchEvent(event);
        });

        maxScale = CameraFacade.getInstance().getMaxZoom();
        minScale = CameraFacade.getInstance().getMinZoom();
    }

    private void applyProgress(int level) {

        List<?> supportedModes;
        float scaleFactor;
        switch (mode) {
            case "BEAUTY":
                // We don't support beauty level, when flag is false and remain beauty level to 0.
                if (!TvuUtils.beautySupported) {
                    return;
                }
                setBeautyProgress(level);
                if (level == 0) {
                    if (BeautyProcessor.getInstance().isRunning()) {
                        BeautyProcessor.getInstance().stop();
                    }
                } else {
                    if (!BeautyProcessor.getInstance().isRunning()) {
                        BeautyProcessor.getInstance().start();
                    }
                    BeautyProcessor.getInstance().setBeautyLevel(level);
                }
                break;
            case "LIGHT":
                // turn off screen by level 0, turn on by other levels and adjust its brightness
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                setLightProgress(level);
                // Maps the level onto 0 to 255, e.g. level 40 gives 255 * 40 / 100 = 102.
                float brightness = (255.f * level) / 100.f;
                // Level 0 turns the screen off rather than setting zero brightness; any other
                // level turns the screen back on and then applies the brightness.
                if (level == 0) {
                    if (eventBus != null) {
                        eventBus.post(SliderMenuMessageType.MESSAGE_TYPE_TURN_OFF_SCREEN);
                    }
                } else {
                    if (eventBus != null) {
                        eventBus.post(SliderMenuMessageType.MESSAGE_TYPE_TURN_ON_SCREEN);
                    }
                    TvuUtils.setScreenBrightness((Activity) context, brightness);
                }
                break;
            case "EXPOSURE":
                minExposure = CameraFacade.getInstance().getMinExposure();
                maxExposure = CameraFacade.getInstance().getMaxExposure();
                setExposureProgress(level);
                float expProgress;
                // The ends map exactly to the camera's limits; between them the level is scaled
                // around 50, e.g. with limits -12 and 12, level 25 gives (25 - 50) / 50 * 12 = -6.
                if (level == 0) {
                    expProgress = minExposure;
                } else if (level == 100) {
                    expProgress = maxExposure;
                } else {
                    int expRange = (level - 50);
                    expProgress = (1.0f * expRange / 50) * maxExposure;
                }
                CameraFacade.getInstance().applyExposure((int) expProgress);
                break;
            case "ZOOM":
                setZoomProgress(level);
                // The ends use minScale and maxScale; between them the factor is 1 plus the
                // level's share of the range, e.g. with min 1 and max 8, level 50 gives 7 * 50 /
                // 100 + 1 = 4.5.
                if (level == 0) {
                    scaleFactor = minScale;
                } else if (level == 100) {
                    scaleFactor = maxScale;
                } else {
                    scaleFactor = (maxScale - minScale) * level / 100;
                    scaleFactor += 1.0F;
                }
                progressLabel.setText(String.format("%1$.1fx ", scaleFactor));
                // setZoom returns the ratio it applied, which is kept in CameraScale.zoomRatio;
                // resetAll clears it to 0.
                float zoomRatio = CameraFacade.getInstance().setZoom(maxScale, minScale, scaleFactor);
                // record zoom ratio globally
                CameraScale.zoomRatio = zoomRatio;
                Logger.debug("SingleVerticalSeekBar", "doProgressChanged: zoom before: level=" + level + ", after mScaleFactor=" + scaleFactor);
                break;
            case "WB":
                supportedModes = CameraFacade.getInstance().getWhiteBalanceModes();
                this.presets = supportedModes;
                if (supportedModes == null || supportedModes.size() == 0) {
                    return;
                } else {
                    setWbProgress(level);
                    // Spreads the modes evenly over 0 to 100 with integer division, e.g. five
                    // modes and level 60 give index 60 * 4 / 100 = 2, and level 100 picks the last
                    // mode.
                    int index = level * (supportedModes.size() - 1) / 100;
                    Object preset = supportedModes.get(index);
                    CameraFacade.getInstance().applySetting(preset);
                }
                break;
        }
    }

    public int getBeautyProgress() {
        return beautyProgress;
    }

    public void setBeautyProgress(int beautyProgress) {
        this.beautyProgress = beautyProgress;
    }

    /**
     * Positions the slider to match an exposure value, inverting applyProgress: with limits -12
     * and 12, exposure -6 gives 50 + (-6 * 50 / 12) = 25. The mode is set before the progress so
     * the resulting onProgressChanged runs the EXPOSURE branch, which writes the value back to the
     * camera.
     */
    public void adjustExposure(SliderMenuMessage message) {

        minExposure = CameraFacade.getInstance().getMinExposure();
        maxExposure = CameraFacade.getInstance().getMaxExposure();

        int exposure = (int) message.getValue();
        int expProgress;
        if (exposure == minExposure) {
            expProgress = 0;
        } else if (exposure == maxExposure) {
            expProgress = 100;
        } else {
            expProgress = 50 + (exposure * 50 / maxExposure);
        }
        setMode("EXPOSURE");
        setSeekBarProgress(expProgress);
        Logger.debug("SingleVerticalSeekBar",
                "adjustExposure: exposure=" + exposure + ",expProgress=" + expProgress);
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getLightProgress() {
        return this.lightProgress;
    }

    public void setLightProgress(int progress) {
        this.lightProgress = progress;
    }

    /**
     * Inverse of the ZOOM mapping in applyProgress: with min 1 and max 8, a factor of 4.5 gives
     * (4.5 - 1) * 100 / 7 = 50. As with exposure, the mode is switched first so the progress
     * change is applied as zoom.
     */
    public void adjustZoom(SliderMenuMessage message) {

        float scaleFactor = message.getValue();
        int zoomProgress;
        if (scaleFactor == minScale) {
            zoomProgress = 0;
        } else if (scaleFactor == maxScale) {
            zoomProgress = 100;
        } else {
            zoomProgress = (int) ((scaleFactor - 1f) * 100 / (maxScale - minScale));
        }
        setMode("ZOOM");
        setSeekBarProgress(zoomProgress);
        Logger.debug("SingleVerticalSeekBar", "adjustZoom: mScaleFactor=" + scaleFactor + ",zoomProgress=" + zoomProgress);
    }

    public int getExposureProgress() {
        return exposureProgress;
    }

    public void setExposureProgress(int exposureProgress) {
        this.exposureProgress = exposureProgress;
    }

    public int getWbProgress() {
        return wbProgress;
    }

    public void setWbProgress(int wbProgress) {
        this.wbProgress = wbProgress;
    }

    public int getZoomProgress() {
        return zoomProgress;
    }

    public void setZoomProgress(int zoomProgress) {
        this.zoomProgress = zoomProgress;
    }

    /**
     * Resets only the stored levels and the global zoom ratio; the seek bar, the camera and
     * lightProgress are left unchanged.
     */
    public void resetAll() {
        CameraScale.zoomRatio = 0f;
        setBeautyProgress(0);
        setExposureProgress(50);
        setZoomProgress(0);
        setWbProgress(0);
    }

    /**
     * SeekBar calls onProgressChanged when the value actually changes, so this also applies the
     * level through applyProgress.
     */
    public void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        AnalyticsTracker.getInstance().logClick(v.getId());
        if (v.getId() == R.id.btn_reset_single_progress) {
            // Light and exposure return to the midpoint 50 and return early, while zoom, beauty
            // and white balance fall through to the shared reset to 0. Moving the bar triggers
            // applyProgress, so the reset value also reaches the camera or screen.
            switch (mode) {
                case "ZOOM":
                    setZoomProgress(0);
                    break;
                case "BEAUTY":
                    setBeautyProgress(0);
                    break;
                case "LIGHT":
                    setLightProgress(50);
                    setSeekBarProgress(50);
                    return;
                case "EXPOSURE":
                    setExposureProgress(50);
                    setSeekBarProgress(50);
                    return;
                case "WB":
                    setWbProgress(0);
                    break;
                default:
                    return;
            }
            setSeekBarProgress(0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The label is cleared first, and only the ZOOM branch of applyProgress writes new text,
        // so other modes show an empty label.
        progressLabel.setText("");
        // vertical direction progress height for label.
        progressLabel.setTranslationY(-1f * progress * (seekBar.getWidth() - progressLabel.getHeight() / 2) / seekBar.getMax());
        Logger.debug("SingleVerticalSeekBar", "onProgressChanged: progress = " + progress +
                ", height=" + seekBar.getHeight() + ",width=" + seekBar.getWidth() + ",max=" + seekBar.getMax());
        applyProgress(progress);
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.debug("SingleVerticalSeekBar", "onStartTrackingTouch: ");
        tracking = true;
        progressLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.debug("SingleVerticalSeekBar", "onStopTrackingTouch: ");
        tracking = false;
        progressLabel.setVisibility(View.INVISIBLE);
    }

    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (tracking) return false;
            // A vertical scroll nudges the bar by a tenth of the scrolled distance, e.g. progress
            // 40 and distanceY 30 give 43, clamped to 0 to 100; an upward finger movement yields a
            // positive distanceY and raises the level.
            float res = (float) (seekBar.getProgress() + distanceY * 0.1);
            if (res >= 100) res = 100;
            else if (res <= 0) res = 0;
            setSeekBarProgress((int) res);
            return true;
        }
    }
}
