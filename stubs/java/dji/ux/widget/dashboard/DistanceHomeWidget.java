// Stands in for the DJI UX SDK's dji.ux.widget.dashboard.DistanceHomeWidget (the served UX SDK needs the Android-only DJI SDK)
package dji.ux.widget.dashboard;

import android.content.Context;
import android.util.AttributeSet;

import dji.ux.base.FrameLayoutWidget;

/** Shows the aircraft's distance from home. */
public class DistanceHomeWidget extends FrameLayoutWidget {
    public DistanceHomeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
