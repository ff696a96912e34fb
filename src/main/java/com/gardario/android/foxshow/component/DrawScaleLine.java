/*
 * Draws two bright white segments along one line through a centre point. Each runs from a fixed
 * point 100 units from the centre out to an end point whose distance the caller sets. The
 * seven-argument constructor derives the slope and centre the same way DrawLine does and fixes the
 * inner ends. setScaleLocation moves the outer ends, and onDraw joins each inner point to the
 * outer point on its side.
 */
package com.gardario.android.foxshow.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.Logger;

public class DrawScaleLine extends View {
    private Paint linePaint;

    /**
     * Before the first setScaleLocation call, x3, y3, x4 and y4 are 0, so both segments run to the
     * view's top-left corner.
     */
    private float startX, startY, endX, endY, slope, centerX, centerY, x1, y1, x2, y2, x3, y3, x4, y4;
    private double slopeSquared, offsetX;

    public DrawScaleLine(Context context, float startX, float startY, float endX, float endY, float centerX, float centerY) {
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
        offsetX = Math.sqrt(Math.pow(100, 2) / (slopeSquared + 1));
        x1 = (float) offsetX + this.centerX;
        x2 = this.centerX - (float) offsetX;
        y1 = slope * (x1 - this.centerX) + this.centerY;
        y2 = slope * (x2 - this.centerX) + this.centerY;
    }

    public DrawScaleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * 画笔初始化
     */
    private void initPaint() {
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAlpha(200);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(x1, y1, x3, y3, linePaint);
        canvas.drawLine(x2, y2, x4, y4, linePaint);
    }

    /**
     * The location is squared, so its sign is lost. For slope 0 and location 300, x3 = cx + 300
     * and x4 = cx - 300, both at height cy. No invalidate is called here, so the new ends show at
     * the next redraw.
     */
    public void setScaleLocation(float location) {
        slopeSquared = Math.pow(slope, 2);
        offsetX = Math.sqrt(Math.pow(location, 2) / (slopeSquared + 1));
        x3 = (float) offsetX + this.centerX;
        x4 = this.centerX - (float) offsetX;
        y3 = slope * (x3 - this.centerX) + this.centerY;
        y4 = slope * (x4 - this.centerX) + this.centerY;

        Logger.debug("ONSCALE", "scalegesture---x3:" + x3 + ",y3:" + y3 + ",x4:" + x4 + ",y4" + y4);
    }
}
