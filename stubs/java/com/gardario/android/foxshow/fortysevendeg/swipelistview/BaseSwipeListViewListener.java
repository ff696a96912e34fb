// Stand-in for 47deg's SwipeListView library (com.fortysevendeg.swipelistview, Apache-2.0), not served on Maven Central.
package com.gardario.android.foxshow.fortysevendeg.swipelistview;

/** Listener with empty handlers, so a user overrides only what it needs. */
public class BaseSwipeListViewListener implements SwipeListViewListener {
    @Override public void onOpened(int position, boolean toRight) { }
    @Override public void onClosed(int position, boolean fromRight) { }
    @Override public void onListChanged() { }
    @Override public void onMove(int position, float x) { }
    @Override public void onStartOpen(int position, int action, boolean right) { }
    @Override public void onStartClose(int position, boolean right) { }
    @Override public void onClickFrontView(int position) { }
    @Override public void onDismiss(int[] reverseSortedPositions) { }
    @Override public void onFirstListItem() { }
    @Override public void onLastListItem() { }
}
