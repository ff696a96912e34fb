/*
 * Sets per-item gaps for a three-column RecyclerView grid, all scaled from the parent's width. The
 * top of the first row, the bottom of the second row and the outer sides of the first and last
 * columns get wider gaps.
 */
package com.gardario.android.foxshow.localparse;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FrameSpacingDecoration extends RecyclerView.ItemDecoration {
    /**
     * 每一个item在上下左右四个方向上的间距值
     */
    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        double itemWidth = parent.getWidth() / 50d;
        int position = parent.getChildLayoutPosition(view);
        // With a 1000px-wide parent, itemWidth is 20, so the default gap is 5px, the row-1 top and
        // row-2 bottom are 13px, and the outer column sides are 10px; adding 0.5 before the cast
        // rounds to nearest.
        int defaultSpacing = (int) (itemWidth / 4 + 0.5);
        outRect.top = defaultSpacing;
        outRect.bottom = defaultSpacing;
        outRect.left = defaultSpacing;
        outRect.right = defaultSpacing;

        int row = (position) / 3 + 1;

        if (row == 1) {
            outRect.top = (int) (itemWidth * 2 / 3 + 0.5);
        }
        if (row == 2) {
            outRect.bottom = (int) (itemWidth * 2 / 3 + 0.5);
        }
        int col = position % 3;
        if (col == 0) {
            outRect.left = (int) (itemWidth * 2 / 4 + 0.5);
        }
        if (col == 2) {
            outRect.right = (int) (itemWidth * 2 / 4 + 0.5);
        }
    }
}
