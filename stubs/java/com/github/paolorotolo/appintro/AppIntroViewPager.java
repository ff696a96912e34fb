// Stands in for AppIntro's com.github.paolorotolo.appintro.AppIntroViewPager (no androidx build is served)
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Unlike the library's pager, this one has no paging lock.
 */
public class AppIntroViewPager extends ViewPager {
    public AppIntroViewPager(Context context) {
        super(context);
    }

    public AppIntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void goToNextSlide() {
        setCurrentItem(getCurrentItem() + 1);
    }
}
