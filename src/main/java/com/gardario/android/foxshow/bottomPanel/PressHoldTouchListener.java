/*
 * Pauses a supplied countdown while a view is being touched and starts it again once the touch
 * ends, leaving the view's own touch handling in place.
 */
package com.gardario.android.foxshow.bottomPanel;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.gardario.android.foxshow.util.Logger;

public class PressHoldTouchListener implements View.OnTouchListener {
    private CountDownTimer timer;

    public PressHoldTouchListener(CountDownTimer timer) {
        this.timer = timer;
    }

    private void cancelTimer() {
        timer.cancel();
    }

    private void startTimer() {
        timer.start();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.debug("TVURecorderActivity", "onTouch: " + event.getActionMasked());
        // Restart the countdown when the touch ends; pause it while the user is touching
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // CountDownTimer.start restarts from the full duration, so the countdown never
                // resumes from the point where it was paused.
                startTimer();
                break;
            default:
                cancelTimer();
                break;
        }

        // Returning false leaves the event unconsumed, so the view can still handle it.
        return false;
    }
}
