/*
 * Outlines a rectangle anchored at the view's top-left corner with an 8-pixel green stroke.
 * setRectSize sets its width and height without redrawing, so a new size appears on the next draw.
 * setRectColor changes the stroke colour and invalidates at once.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public final class DrawPreviewRect extends View {

    private Paint rectPaint;
    private int rectWidth;
    private int rectHeight;

    public DrawPreviewRect(Context context) {
        super(context);
        initPaint();
    }

    public DrawPreviewRect(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(8);
        rectPaint.setColor(Color.GREEN);
    }

    public void setRectSize(int width, int height) {
        this.rectWidth = width;
        this.rectHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until setRectSize is called both sizes are 0, so the rectangle has no area.
        canvas.drawRect(0, 0, rectWidth, rectHeight, rectPaint);
    }


    public void setRectColor(int color) {
        rectPaint.setColor(color);
        invalidate();
    }
}
