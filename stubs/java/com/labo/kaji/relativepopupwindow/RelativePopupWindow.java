// Stands in for com.labo.kaji:relativepopupwindow's RelativePopupWindow (was on JCenter only)
package com.labo.kaji.relativepopupwindow;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** A PopupWindow shown beside its anchor. */
public class RelativePopupWindow extends PopupWindow {
    // vertical positions
    public static final int CENTER = 0, ABOVE = 1, BELOW = 2, ALIGN_TOP = 3, ALIGN_BOTTOM = 4;
    // horizontal positions (CENTER as above)
    public static final int LEFT = 1, RIGHT = 2, ALIGN_LEFT = 3, ALIGN_RIGHT = 4;

    public RelativePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        View content = getContentView();
        content.measure(measureSpec(getWidth()), measureSpec(getHeight()));
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int x = 0;
        int y = 0;
        switch (vertPos) {
            case ABOVE: y = -(h + anchor.getHeight()); break;
            case ALIGN_BOTTOM: y = -h; break;
            case CENTER: y = -(anchor.getHeight() / 2 + h / 2); break;
            case ALIGN_TOP: y = -anchor.getHeight(); break;
            default: break;
        }
        switch (horizPos) {
            case LEFT: x = -w; break;
            case ALIGN_RIGHT: x = anchor.getWidth() - w; break;
            case CENTER: x = anchor.getWidth() / 2 - w / 2; break;
            case RIGHT: x = anchor.getWidth(); break;
            default: break;
        }
        showAsDropDown(anchor, x, y, Gravity.NO_GRAVITY);
    }

    private static int measureSpec(int size) {
        return size == ViewGroup.LayoutParams.WRAP_CONTENT
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(Math.max(size, 0), View.MeasureSpec.EXACTLY);
    }
}
