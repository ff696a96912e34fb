/*
 * A seek bar that sets the beauty filter level on the shared BeautyProcessor and hides itself
 * after a few idle seconds. show starts a one-second timer that counts idleTicks; a progress
 * change, adjustLevel or stopHideTimer resets the count. beautyLevel mirrors the slider, so show
 * and adjustLevel continue from the last value. bindHandler and release start and stop the
 * processor and set its callback.
 */
package com.gardario.android.foxshow.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("AppCompatCustomView")
public class BeautySeekbar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private final static String TAG = BeautySeekbar.class.getSimpleName();

    /**
     * This count is written by both the timer thread and the UI thread.
     */
    private int idleTicks = 0;

    /**
     * The level stays within 0 to 100 and starts at 50.
     */
    private int beautyLevel = 50;


    private Timer hideTimer = null;

    public BeautySeekbar(Context context, AttributeSet attr) {
        super(context, attr);
        setOnSeekBarChangeListener(this);
    }

    private void startHideTimer() {
        // Only one timer runs at a time, so repeated show calls do not stack timers.
        if (hideTimer == null) {
            hideTimer = new Timer("Timer-HideSeekbar");
            // The first tick runs at once, so the fifth tick, which hides the bar, comes about
            // four seconds after the last reset.
            hideTimer.schedule(new HideSeekbarTask(), 0, 1000);
            Logger.debug(TAG, "start HideSeekbarTimer: ");
        }
    }

    public void stopHideTimer() {
        idleTicks = 0;
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
            Logger.debug(TAG, "wait HideSeekbarTimer done!");
        }
    }

    public void adjustLevel(float delta){
        idleTicks = 0;
        // The delta is scaled by 0.1 and cut toward zero. From 50, a delta of 25 gives 52, a delta
        // of 9 gives 50.9, which becomes 50 with no change, and a delta of -9 gives 49.1, which
        // becomes 49.
        beautyLevel = (int) (beautyLevel + delta * 0.1);
        if (beautyLevel <= 0) {
            beautyLevel = 0;
        } else if (beautyLevel >= 100) {
            beautyLevel = 100;
        }
        // A changed value fires onProgressChanged, which passes the level on to the processor.
        setProgress(beautyLevel);
    }

    public void bindHandler(Handler handler, int msg) {
        BeautyProcessor.getInstance().setCallback(handler, msg);
        BeautyProcessor.getInstance().start();
    }

    public void hide() {
        setVisibility(INVISIBLE);
        stopHideTimer();
    }

    public boolean isSeekbarVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setProgress(beautyLevel);
        setVisibility(VISIBLE);
        startHideTimer();
    }

    public void release() {
        BeautyProcessor.getInstance().setCallback(null,0);
        BeautyProcessor.getInstance().stop();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        idleTicks = 0;
        beautyLevel = progress;
        // fromUser is ignored, so levels set from code also reach the processor.
        BeautyProcessor.getInstance().setBeautyLevel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AnalyticsTracker.getInstance().logClick("AdjustBeautifySlider");
    }

    private class HideSeekbarTask extends TimerTask {
        @Override
        public void run() {
            ++idleTicks;
            if (idleTicks < 5) {
                return;
            }

            // The task runs on the timer thread, so the visibility change is posted to the view's
            // UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                }
            });
            // This cancels the timer from inside its own task; the current run finishes and no
            // further ticks run.
            stopHideTimer();
        }
    }

}
