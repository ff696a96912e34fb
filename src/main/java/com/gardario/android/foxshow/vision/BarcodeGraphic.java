/*
 * Draws a fixed text label inside a red outlined box near the top-right corner of the overlay
 * whenever a barcode has been received. The barcode's position and contents are not used, only
 * whether one is set. Paints and margins are created once in the constructor.
 */
package com.gardario.android.foxshow.vision;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.tvutalkshow.R;

public class BarcodeGraphic extends TrackedGraphic<Barcode> {
    private Barcode barcode;
    private Paint boxPaint;
    private Paint textPaint;
    private int textTopMargin;
    private int textRightMargin;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        boxPaint.setColor(0xFFFF0000);
        // The stroke width, text size and margins come from DensityUtil converting fixed pixel
        // values.
        boxPaint.setStrokeWidth(DensityUtil.pxToDp(TVUApplication.getAppContext(), 22));
        boxPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setStrokeWidth(DensityUtil.pxToDp(TVUApplication.getAppContext(), 6));
        textPaint.setTextSize(DensityUtil.pxToSp(TVUApplication.getAppContext(), 140));

        textTopMargin = DensityUtil.pxToDp(TVUApplication.getAppContext(), 30);
        textRightMargin = DensityUtil.pxToDp(TVUApplication.getAppContext(), 12);
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    @Override
    void update(Barcode item) {
        this.barcode = item;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until update has supplied a barcode.
        if (barcode == null) {
            return;
        }

        Rect rect = new Rect();
        final Context context = TVUApplication.getAppContext();
        String textToDraw = context.getString(R.string.find_new_barcode);
        textPaint.getTextBounds(textToDraw, 0, textToDraw.length(), rect);
        int textHeight = rect.height();
        float topY = textTopMargin;
        float bottomY = topY + textHeight;
        // Example: canvas width 1000, right margin 12, text bounds 300x40, top margin 30. That
        // gives rightX 988, leftX 688, a box from (688,30) to (988,70), and a text baseline at y
        // 50.
        float rightX = canvas.getWidth() - textRightMargin;
        float leftX = rightX - rect.width();
        canvas.drawRect(leftX, topY, rightX, bottomY, boxPaint);
        // textHeight / 2 is integer division, so an odd height rounds down before topY is added.
        canvas.drawText(textToDraw, leftX, (textHeight / 2) + topY, textPaint);
    }
}
