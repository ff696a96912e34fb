package com.gardario.android.foxshow.component;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Message banner that slides in at the top of a recorder screen and hides itself after a number of
 * seconds.
 */
public class PopMessageView extends LinearLayout {

    private static final String TAG = PopMessageView.class.getSimpleName();
    private TextView messageView;
    private Timer timer;
    private Animation slideIn, slideOut;
    private RecorderActivity recorderActivity;
    private OldRecorderActivity oldRecorderActivity;
    private int count= 0;

    public PopMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any context that is not a RecorderActivity is cast to OldRecorderActivity, so this view
        // may only be placed in one of those two screens.
        if(context instanceof RecorderActivity)
            recorderActivity = (RecorderActivity) context;
        else
            oldRecorderActivity = (OldRecorderActivity) context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = layoutInflater.inflate(R.layout.custom_toast_layout, this, true);
        slideIn = AnimationUtils.loadAnimation(context, R.anim.dock_top_enter);
        slideOut = AnimationUtils.loadAnimation(context, R.anim.dock_top_exit);
        messageView = (TextView) popView.findViewById(android.R.id.message);
        setVisibility(View.GONE);
    }

    private void cancelPopTimer() {
        if(null != timer){
            timer.cancel();
            timer = null;
            Logger.debug(TAG, "wait popViewTimer done!");
        }
    }

    public void hide() {
        if(isShowing()){
            count = 0;
            startAnimation(slideOut);
            setVisibility(GONE);
        }
        cancelPopTimer();
    }

    public void showMessageResource(int resourceId) {
        // The activity used must match TvuUtils.useNewRecorder, since only the field for the
        // host's type is set.
        Resources resources = TvuUtils.useNewRecorder ? recorderActivity.getResources() : oldRecorderActivity.getResources();
        showMessage(resources.getString(resourceId));
    }

    public void showMessage(String message) {
        showMessageWithLevel(message, 5);
    }

    // The level also gives the number of seconds the message stays shown.
    public void showMessageWithLevel(String message, int level) {
        if(TvuUtils.useNewRecorder)
            recorderActivity.hideTopPanel();
        count = 0;
        startAnimation(slideIn);
        // Level 5 shows white text; any other level shows red.
        if(level == 5){
            messageView.setTextColor(getResources().getColor(R.color.white));
        }else {
            messageView.setTextColor(getResources().getColor(R.color.red));
        }
        messageView.setText(message);
        setVisibility(View.VISIBLE);
        // Any running timer is cancelled first, so only one task counts toward hiding. The first
        // tick runs at once, so level 5 hides after about 4 seconds: count reaches 1 at 0 s and 5
        // at 4 s. A level below 1 is never reached, so the message stays until hide() is called.
        cancelPopTimer();
        if(null == timer) {
            timer = new Timer("checkPopView-Timer");
            timer.schedule(new CheckPopViewTask(level), 0, 1000);
        }
    }

    public boolean isShowing() {
        return (getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onAnimationEnd() {
        // On the new recorder, the controls come back only after the slide-out animation ends.
        if(!isShowing() && TvuUtils.useNewRecorder)
            recorderActivity.showControlView();
        super.onAnimationEnd();
    }

    private class CheckPopViewTask extends TimerTask {
        private int elapsedSeconds = 0;
        CheckPopViewTask(int level){
            elapsedSeconds = level;
        }
        @Override
        public void run() {
            // Runs on the timer thread, so hide() is posted to the UI thread.
            count ++;
            if(count == elapsedSeconds){
                if(TvuUtils.useNewRecorder){
                    recorderActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    });
                }else {
                    oldRecorderActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    });
                }
            }
        }
    }
}
