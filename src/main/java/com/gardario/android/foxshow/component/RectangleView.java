/*
 * Draws the outline of a caller-supplied Rect with a 4 px white anti-aliased stroke.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class RectangleView extends View {
    private Rect rectangle;
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectangleView(Context context) {
        super(context);

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4f);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setRectangle must be called before the first draw. It does not invalidate the view, so a
        // new rectangle appears only at the next redraw.
        canvas.drawRect(rectangle, strokePaint);
    }

    /**
     * Setter(设置器) for rectangle
     */
    public void setRectangle(Rect rectangle) {
        this.rectangle = rectangle;
    }
}
