// Stand-in for 47deg's SwipeListView library (com.fortysevendeg.swipelistview, Apache-2.0), not served on Maven Central.
package com.gardario.android.foxshow.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView whose rows are swiped sideways: a row dragged past half the list's width is
 * dismissed, a shorter drag closes again, a tap is a click on the row. The top and the end of the
 * list are reported when scrolled to.
 */
public class SwipeListView extends ListView {
    public static final int SWIPE_ACTION_DISMISS = 1;

    private SwipeListViewListener listener;
    private int downPosition = INVALID_POSITION;
    private float downX;
    private boolean swiping;

    /**
     * attrs reach only ListView: the library's swipe attributes, such as front and back view ids
     * and swipe actions, are not read here.
     */
    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (listener == null || total == 0) return;
                if (first == 0) listener.onFirstListItem();
                if (first + visible == total) listener.onLastListItem();
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downPosition == INVALID_POSITION) break;
                float dx = ev.getX() - downX;
                if (!swiping && Math.abs(dx) > 24) {
                    swiping = true;
                    listener.onStartOpen(downPosition, SWIPE_ACTION_DISMISS, dx > 0);
                }
                if (swiping) {
                    listener.onMove(downPosition, dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downPosition == INVALID_POSITION) break;
                float moved = ev.getX() - downX;
                if (!swiping) {
                    listener.onClickFrontView(downPosition);
                } else if (Math.abs(moved) > getWidth() / 2f) {
                    listener.onOpened(downPosition, moved > 0);
                    listener.onDismiss(new int[]{downPosition});
                    listener.onListChanged();
                    swiping = false;
                    return true;
                } else {
                    listener.onStartClose(downPosition, moved > 0);
                    listener.onClosed(downPosition, moved > 0);
                    swiping = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
