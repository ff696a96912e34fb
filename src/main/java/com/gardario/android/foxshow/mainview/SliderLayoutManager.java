/*
 * LinearLayoutManager that attaches a LinearSnapHelper to its RecyclerView. Each time scrolling
 * stops, it reports the adapter position of the child closest to the list's vertical midpoint to
 * an OnPositionSelectedListener. recyclerView is only set in onAttachedToWindow, so the
 * idle-scroll search depends on attachment having happened first.
 */
package com.gardario.android.foxshow.mainview;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.gardario.android.foxshow.util.Logger;

public class SliderLayoutManager extends LinearLayoutManager {
    private RecyclerView recyclerView;
    private OnPositionSelectedListener positionListener;
    private final SnapHelper helper = new LinearSnapHelper();

    /**
     * Midpoint computed from getTop and getBottom, which are in the parent's coordinates.
     */
    private int getCenterY() {
        return recyclerView.getTop() + (recyclerView.getBottom() - recyclerView.getTop())/2;
    }

    /**
     * Passes a null Context to LinearLayoutManager; orientation stays the default vertical.
     */
    protected SliderLayoutManager() {
        super(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        Logger.error("Slider","onAttachedToWindow");
        recyclerView = view;
        helper.attachToRecyclerView(view);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        Logger.error("Slider","onLayoutChildren");
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        Logger.error("Slider","onScrollStateChanged");
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // Find the child whose center is closest to the list's vertical center.
            int listHeight = recyclerView.getHeight();
            int centerY = getCenterY();
            // listHeight serves as the smallest distance seen so far, so only children centred
            // within one list height count, and ties keep the earlier child; if none qualify the
            // listener receives -1. Example: centres 100, 300, 500 against a midpoint of 320 give
            // deltas 220, 20, 180, selecting the middle child.
            int snapIndex = -1;
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = recyclerView.getChildAt(i);
                int viewCenterY = getDecoratedTop(view) + (getDecoratedBottom(view) - getDecoratedTop(view)) / 2;
                int delta = Math.abs(viewCenterY - centerY);
                if (delta < listHeight) {
                    listHeight = delta;
                    snapIndex = recyclerView.getChildLayoutPosition(view);
                }
            }
            if (positionListener != null) {
                positionListener.onPositionSelected(snapIndex);
            }
        }
    }

    @Override
    public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler,
                                  RecyclerView.State state) {
        Logger.error("Slider","scrollVerticallyBy");
        int scrolled = 0;
        // Scrolls only in vertical orientation; otherwise reports 0 pixels consumed.
        if (getOrientation() == LinearLayoutManager.VERTICAL) {
            scrolled = super.scrollVerticallyBy(dx, recycler, state);
        }
        return scrolled;
    }

    public void setOnPositionSelectedListener(OnPositionSelectedListener positionListener) {
        this.positionListener = positionListener;
    }

    public interface OnPositionSelectedListener {
        void onPositionSelected(int position);
    }
}
