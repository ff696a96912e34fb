// Stand-in for 47deg's SwipeListView library (com.fortysevendeg.swipelistview, Apache-2.0), not served on Maven Central.
package com.gardario.android.foxshow.fortysevendeg.swipelistview;

/** Events of a SwipeListView row. */
public interface SwipeListViewListener {
    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position);

    void onDismiss(int[] reverseSortedPositions);

    void onFirstListItem();

    void onLastListItem();
}
