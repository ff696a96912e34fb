// Stands in for the base of the DJI UX SDK's widgets (the served UX SDK needs the Android-only DJI SDK)
package dji.ux.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import dji.keysdk.DJIKey;

/** A widget that builds its view in initView() and shows its value in updateWidget(). */
public abstract class FrameLayoutWidget extends FrameLayout {
    // Shown until a product reports a value; no product reports one here.
    private String value = "NaN";

    public FrameLayoutWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public void initView(Context context, AttributeSet attrs, int defStyle) {
    }

    public void updateWidget(DJIKey key) {
    }

    protected String getValue() {
        return value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateWidget(null);
    }
}
