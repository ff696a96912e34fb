/*
 * Darkens the parts of the view above and below a horizontal band and leaves the band itself
 * uncovered. show and showDefault store the band limits, then on the UI thread set the paint
 * colour, fade the view in and make it visible. hide fades the view out and removes it, but only
 * while it is visible. onDraw paints one rectangle from the top edge down to maskTop and one from
 * maskBottom to the bottom edge.
 */
package com.gardario.android.foxshow.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.gardario.android.tvutalkshow.R;

public final class DrawPreviewMask extends View {
    /**
     * Colour used by showDefault, in #AARRGGBB form.
     */
    private static final int maskColor = Color.parseColor("#d0000000");

    private Animation fadeInAnimation, fadeOutAnimation;

    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maskTop, maskBottom;

    public DrawPreviewMask(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out);
    }


    /**
     * The work is posted to the UI thread, so hide may be called from any thread; the context must
     * be an Activity or the cast throws.
     */
    public void hide() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() == VISIBLE) {
                    startAnimation(fadeOutAnimation);
                    setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Only stores the limits and doesn't call invalidate, so a visible mask picks up new limits on
     * its next redraw.
     */
    public void setMaskRange(float maskTop, float maskBottom) {
        this.maskTop = maskTop;
        this.maskBottom = maskBottom;

    }

    /**
     * The limits are stored on the calling thread before the colour and visibility change is
     * posted.
     */
    public void show(float maskTop, float maskBottom, @ColorInt final int color) {
        setMaskRange(maskTop, maskBottom);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                maskPaint.setColor(color);
                startAnimation(fadeInAnimation);
                setVisibility(VISIBLE);
            }
        });
    }

    public void showDefault(float maskTop, float maskBottom) {
        show(maskTop, maskBottom, maskColor);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawRect(0, 0, width, maskTop, maskPaint);
        canvas.drawRect(0, maskBottom, width, height, this.maskPaint);

    }
}
