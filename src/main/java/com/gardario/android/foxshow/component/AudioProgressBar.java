/*
 * A ProgressBar that moves to each new audio level over 300 ms with a decelerating curve instead
 * of jumping. The animator drives this view's "progress" property. Each update runs on the UI
 * thread of the hosting activity.
 */
package com.gardario.android.foxshow.component;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.gardario.android.foxshow.TvuUtils;

public class AudioProgressBar extends ProgressBar {

    private ObjectAnimator progressAnimator;
    private DecelerateInterpolator interpolator;

    public AudioProgressBar(Context context) {
        this(context, null);
    }

    public AudioProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    private void initAnimator() {
        progressAnimator = new ObjectAnimator();
        progressAnimator.setTarget(this);
        // The property name makes the animator call setProgress and getProgress on this view by
        // reflection.
        progressAnimator.setPropertyName("progress");
        interpolator = new DecelerateInterpolator();
    }

    public void animateProgress(final int progress) {
        // When the view's context is not an Activity, the update is dropped.
        if (getContext() instanceof Activity) {
            final Activity activity = (Activity) getContext();
            activity.runOnUiThread(() -> {
                if(TvuUtils.useNewRecorder){
                    // Each animation starts from the current progress, so a new level takes over
                    // smoothly from an animation still running. With the new recorder the level is
                    // mirrored against 60: an input of 15 animates to 45, and 60 animates to 0.
                    progressAnimator.setIntValues(getProgress(), 60 - progress);
                }else{
                    progressAnimator.setIntValues(getProgress(), progress);
                }
                progressAnimator.setDuration(300);
                progressAnimator.setInterpolator(interpolator);
                progressAnimator.start();
            });
        }
    }

}
