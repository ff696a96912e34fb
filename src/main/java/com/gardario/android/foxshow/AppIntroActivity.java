/*
 * Runs a swipeable intro slideshow of drawable pages that advances itself when left idle and then
 * hands off to a recorder screen. onCreate picks one of two slide arrays and records its size in
 * slideCount, which the wrap-around checks use. onResume starts a one-second timer whose task
 * counts idle ticks, and any touch resets that count. Swipes past either end jump to the opposite
 * end. Skip and Done open a recorder activity only when the intent names AppStart as the launcher,
 * and always finish this activity.
 */
package com.gardario.android.foxshow;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroViewPager;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.Timer;
import java.util.TimerTask;

import me.jessyan.autosize.internal.CustomAdapt;

public class AppIntroActivity extends AppIntro implements CustomAdapt {
    private static final String TAG = AppIntroActivity.class.getSimpleName();
    /**
     * Slides shown when TvuUtils.useNewRecorder is false.
     */
    private static int[] SLIDES_LEGACY = {
            R.drawable.ic_slide_page_00,
            R.drawable.ic_slide_page_01,
            R.drawable.ic_slide_page_02,
            R.drawable.ic_slide_page_03,
            R.drawable.ic_slide_page_04
    };

    /**
     * Slides shown when TvuUtils.useNewRecorder is true.
     */
    private static int[] SLIDES_PRIMARY = {
            R.drawable.ic_slide_page_00,
            R.drawable.ic_slide_page_01,
            R.drawable.ic_slide_page_02,
            R.drawable.ic_slide_page_03,
            R.drawable.ic_slide_page_04
    };

    /**
     * The launching intent is reused to start the recorder, so its extras carry over to it.
     */
    private Intent startIntent;
    private Timer scrollTimer;
    private String startActivityName;
    /**
     * Idle seconds since the last touch or auto-advance; the timer thread increments it and the UI
     * thread resets it.
     */
    private int scrollTicks;
    private float touchDownX = 0;
    private int currentPage = 0;
    private int slideCount = 0;

    @Override
    public float getSizeInDp() {
        return 375F;
    }

    @Override
    public boolean isBaseOnWidth() {
        // Screen adaptation uses the 375 dp design size against width in landscape and against
        // height otherwise.
        return TvuUtils.isLandscape;
    }
    private void redirectToRecorder() {
        Logger.debug(TAG, "redirectToRecorderActivity: " + this.startActivityName);
        if (AppStart.class.getSimpleName().equals(this.startActivityName)) {
            if(TvuUtils.useNewRecorder){
                this.startIntent.setClass(this, RecorderActivity.class);
            }else {
                this.startIntent.setClass(this, OldRecorderActivity.class);
            }
            startActivity(this.startIntent);
        }
        finish();
    }

    private void startScrollTimer() {
        // Calling this again while a timer runs does nothing. The first tick fires at once, so
        // after a reset the tenth tick lands about nine seconds later.
        if (scrollTimer == null) {
            scrollTimer = new Timer("Timer-scroll");
            scrollTimer.schedule(new ScrollTimerTask(), 0, 1000);
            Logger.debug(TAG, "startScrollTimer: ");
        }
    }

    private void stopScrollTimer() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so clearing it lets startScrollTimer
            // build a new one on the next resume.
            scrollTimer = null;
            Logger.debug(TAG, "stopScrollTimer: ");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The pager must see the event first so it can process the swipe; true is returned
        // whatever the action.
        super.dispatchTouchEvent(event);
        scrollTicks = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.touchDownX = event.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Swiping past either end wraps around to the other end
                float offset = event.getX() - touchDownX;
                // Offsets are in pixels, so more than 100 px counts as a swipe. For example, down
                // at x=200 and up at x=350 gives +150, which on page 0 jumps to the last slide.
                if (currentPage == 0 && offset > 100) {
                    getPager().setCurrentItem(slideCount - 1);
                }
                if (currentPage == slideCount - 1 && offset < -100) {
                    getPager().setCurrentItem(0);
                }
                // The stored page is read after both wrap checks so it reflects any jump.
                this.currentPage = getPager().getCurrentItem();
            }
        }
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setImmersiveMode(true, true);
        startIntent = getIntent();
        startActivityName = startIntent.getStringExtra("start_activity_name_key");
        if (TvuUtils.useNewRecorder) {
            // slideCount must match the slides actually added, or the wrap checks would point past
            // the end.
            this.slideCount = SLIDES_PRIMARY.length;
            for (int slide : SLIDES_PRIMARY) {
                addSlide(SlideFragment.newInstance(slide));
            }
        } else {
            this.slideCount = SLIDES_LEGACY.length;
            for (int slide : SLIDES_LEGACY) {
                addSlide(SlideFragment.newInstance(slide));
            }
        }
        setSkipText(getString(R.string.app_intro_skip_tip) + " >>");
        setDoneText(getString(R.string.app_intro_done_tip) + " >>");
        setIndicatorColor(Color.parseColor("#01CF32"), 1);
        setGoBackLock(true);
        setImmersiveMode(true, true);
    }

    @Override
    public void onDonePressed(Fragment fragment) {
        super.onDonePressed(fragment);
        redirectToRecorder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScrollTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scrollTicks = 0;
        startScrollTimer();
        // When launched from LocalParseDialog with the new recorder, every resume jumps to index
        // 3, the fourth slide.
        if (TvuUtils.useNewRecorder && LocalParseDialog.class.getSimpleName().equals(this.startActivityName)) {
            getPager().setCurrentItem(3);
        }
        currentPage = this.getPager().getCurrentItem();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        redirectToRecorder();
    }

    // Ticks once a second; after ten idle ticks advances to the next slide, wrapping to the first
    private class ScrollTimerTask extends TimerTask {
        @Override
        public void run() {
            scrollTicks++;
            // Only the tenth tick acts; earlier ticks just count.
            if (scrollTicks != 10) {
                return;
            }
            AppIntroViewPager pager = getPager();
            if (pager == null) {
                Logger.debug(TAG, "scrollTimerTask: view pager is null, do nothing!");
                return;
            }
            currentPage = pager.getCurrentItem();
            // Pager changes are posted to the main thread because this task runs on the timer's
            // thread.
            pager.post(() -> {
                if (currentPage == slideCount - 1) {
                    scrollTicks = 0;
                    pager.setCurrentItem(0);
                } else {
                    pager.goToNextSlide();
                }
                currentPage = pager.getCurrentItem();
            });
            // Resetting here starts the next ten-tick wait at once, so later advances come about
            // ten seconds apart.
            scrollTicks = 0;
        }
    }
}
