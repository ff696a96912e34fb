/*
 * Draws two faint white segments along one straight line through a centre point, leaving a
 * 100-unit gap on each side of the centre. The seven-argument constructor takes the slope from the
 * start and end points and uses half of the given centre values as the centre, with x and y
 * swapped in landscape. It then computes the four segment ends once, and onDraw only reads them.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gardario.android.foxshow.TvuUtils;

public class DrawLine extends View {

    private Paint linePaint;

    private float startX, startY, endX, endY, slope, centerX, centerY, x1, y1, x2, y2, x3, y3, x4, y4;
    private double slopeSquared, offsetX, offsetY;

    public DrawLine(Context context, float startX, float startY, float endX, float endY, float centerX, float centerY) {
        this(context, null);
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        slope = (this.endY - this.startY)
                / (this.endX - this.startX);
        if (!TvuUtils.isLandscape) {
            this.centerX = (float) centerX / 2;
            this.centerY = (float) centerY / 2;
        } else {
            this.centerX = (float) centerY / 2;
            this.centerY = (float) centerX / 2;
        }

        slopeSquared = Math.pow(slope, 2);
        // A point at distance d along a line of slope m has x offset d/√(1+m²). For m = 0 that is
        // 100; for m = 1 it is about 70.7, giving (cx+70.7, cy+70.7), which is still 100 from the
        // centre.
        offsetX = Math.sqrt(Math.pow(100, 2) / (slopeSquared + 1));
        x1 = (float) offsetX + this.centerX;
        x2 = this.centerX - (float) offsetX;
        y1 = slope * (x1 - this.centerX) + this.centerY;
        y2 = slope * (x2 - this.centerX) + this.centerY;

        // The outer ends use distance 492, so each segment runs from 100 to 492 units from the
        // centre on its own side.
        offsetY = Math.sqrt(Math.pow(492, 2) / (slopeSquared + 1));
        x3 = (float) offsetY + this.centerX;
        x4 = this.centerX - (float) offsetY;
        y3 = slope * (x3 - this.centerX) + this.centerY;
        y4 = slope * (x4 - this.centerX) + this.centerY;
    }

    public DrawLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * 画笔初始化
     */
    private void initPaint() {
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        // Alpha 25 out of 255 keeps the lines faint.
        linePaint.setAlpha(25);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(x1, y1, x3, y3, linePaint);
        canvas.drawLine(x2, y2, x4, y4, linePaint);
    }
}
