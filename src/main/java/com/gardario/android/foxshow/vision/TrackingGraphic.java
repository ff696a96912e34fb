/*
 * Draws the tracking state on the overlay. While tracking it draws a green box. When the target is
 * lost it draws a red box with the "lost" text centred in it, or, if showTip is set, only a tip
 * text centred on the canvas. The tracking thread calls setTracking and updateBox, and draw paints
 * that state on the UI thread.
 */
package com.gardario.android.foxshow.vision;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.tvutalkshow.R;

import org.opencv.core.Rect2d;

public class TrackingGraphic extends GraphicOverlay.Graphic {

    private Paint boxPaint;
    private Paint lostBoxPaint;
    private Paint lostTextPaint;
    private String lostText;
    private Rect box;
    private Rect lostTextBounds = new Rect();

    /**
     * Starts as true, so a box is drawn green until the tracker reports a loss.
     */
    private boolean tracking = true;
    private Paint tipPaint;
    private Rect tipBounds = new Rect();
    private String tipText;
    /**
     * Cleared each time a tracking frame is drawn, so the tip shows only until tracking resumes.
     */
    private boolean showTip = false;

    public TrackingGraphic(GraphicOverlay overlay) {
        super(overlay);
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setStrokeWidth(5.0f);
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);

        lostBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lostBoxPaint.setStrokeWidth(5.0f);
        lostBoxPaint.setColor(Color.RED);
        lostBoxPaint.setStyle(Paint.Style.STROKE);

        box = new Rect();

        lostTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lostTextPaint.setColor(Color.RED);
        lostTextPaint.setTextSize(DensityUtil.dpToPx(TVUApplication.getAppContext(), 10.0f));

        tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipPaint.setColor(Color.RED);
        tipPaint.setTextSize(DensityUtil.dpToPx(TVUApplication.getAppContext(), 14.0f));
        lostText = TVUApplication.getAppContext().getString(R.string.tracking_target_lost);
        // Text sizes are measured once here and later used to centre the strings.
        lostTextPaint.getTextBounds(lostText, 0, lostText.length(), lostTextBounds);
        tipText = TVUApplication.getAppContext().getString(R.string.auto_pan_find_face_tip);
        tipPaint.getTextBounds(tipText, 0, tipText.length(), tipBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        String drawString;
        float textX = 0;
        float textY = 0;
        Paint paint;
        if (tracking) {
            showTip = false;
            canvas.drawRect(box, boxPaint);
            return;
        } else {
            if (showTip) {
                drawString = tipText;
                // Example: on a 1080 px wide canvas with a 400 px wide tip, textX = (1080 - 400) /
                // 2 = 340. The int subtraction is halved before conversion to float.
                textX = (canvas.getWidth() - tipBounds.width()) / 2;
                textY = (canvas.getHeight() - tipBounds.height()) / 2;
                paint = tipPaint;
            } else {
                canvas.drawRect(box, lostBoxPaint);
                drawString = lostText;
                // textY is the text baseline. With box top 100, box height 200 and text height 20,
                // textY = (200 + 20) / 2 + 100 = 210, which centres the text vertically in the
                // box.
                textX = (box.width() - lostTextBounds.width()) / 2 + box.left;
                textY = (box.height() + lostTextBounds.height()) / 2 + box.top;
                paint = lostTextPaint;
            }
            canvas.drawText(drawString, textX, textY, paint);
        }
    }

    public void updateBox(Rect2d boundingBox) {
        // A null box is ignored, and the previous box is drawn again.
        if (boundingBox == null) {
            return;
        }
        // Coordinates are converted from image space to view space by the base class's scaleX and
        // scaleY, then truncated to int.
        box.left = (int) scaleX((float) boundingBox.x);
        box.top = (int) scaleY((float) boundingBox.y);
        box.right = (int) scaleX((float) (boundingBox.x + boundingBox.width));
        box.bottom = (int) scaleY((float) (boundingBox.y + boundingBox.height));
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void setShowTip(boolean showTip) {
        this.showTip = showTip;
    }
}
