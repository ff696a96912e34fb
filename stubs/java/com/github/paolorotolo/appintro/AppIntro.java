// Stands in for AppIntro's com.github.paolorotolo.appintro.AppIntro (no androidx build is served)
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/** An intro screen: the slides in a pager, a skip button, page dots and a next/done button. */
public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private AppIntroViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button skipButton;
    private Button doneButton;
    private LinearLayout indicator;
    private CharSequence doneText = "Done";
    private int selectedColor = 0xFFFFFFFF;
    private int unselectedColor = 0x88FFFFFF;
    private boolean goBackLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new AppIntroViewPager(this);
        pager.setId(View.generateViewId());
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        // Only updateBar runs on a page change here; the library also calls onSlideChanged and
        // checks slide policies.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBar();
            }
        });

        skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        // Next and done share one text Button in this stub, showing ">" until the last slide,
        // where the library uses a separate image button for next.
        doneButton = new Button(this);
        doneButton.setOnClickListener(v -> {
            if (isLastSlide()) {
                onDonePressed(currentSlide());
            } else {
                pager.goToNextSlide();
            }
        });
        indicator = new LinearLayout(this);
        indicator.setGravity(Gravity.CENTER);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(skipButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(doneButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        updateBar();
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateBar();
    }

    public AppIntroViewPager getPager() {
        return pager;
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setDoneText(CharSequence text) {
        doneText = text;
        updateBar();
    }

    public void setIndicatorColor(int selectedIndicatorColor, int unselectedIndicatorColor) {
        selectedColor = selectedIndicatorColor;
        unselectedColor = unselectedIndicatorColor;
        updateBar();
    }

    public void setGoBackLock(boolean lockEnabled) {
        goBackLock = lockEnabled;
    }

    public void setImmersiveMode(boolean isEnabled, boolean isSticky) {
        if (isEnabled) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | (isSticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE));
        }
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    @Override
    public void onBackPressed() {
        if (!goBackLock) {
            super.onBackPressed();
        }
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private boolean isLastSlide() {
        return pager.getCurrentItem() >= slides.size() - 1;
    }

    private void updateBar() {
        doneButton.setText(isLastSlide() ? doneText : ">");
        skipButton.setVisibility(isLastSlide() ? View.INVISIBLE : View.VISIBLE);
        indicator.removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < slides.size(); i++) {
            View dot = new View(this);
            dot.setBackgroundColor(i == pager.getCurrentItem() ? selectedColor : unselectedColor);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(dot, lp);
        }
    }
}
