// Stands in for the base of the DJI UX SDK's widgets (the served UX SDK needs the Android-only DJI SDK)
package dji.ux.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import dji.keysdk.DJIKey;

/** A widget that builds its view in initView() and shows its value in updateWidget(). */
public abstract class FrameLayoutWidget extends FrameLayout {
    public FrameLayoutWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public void initView(Context context, AttributeSet attrs, int defStyle) {
    }

    public void updateWidget(DJIKey key) {
    }

    /** The reading shown; "NaN" until a product reports one, and none reports here. */
    protected String getValue() {
        return "NaN";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateWidget(null);
    }
}
