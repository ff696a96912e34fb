// Stands in for the DJI UX SDK's dji.ux.widget.dashboard.AltitudeWidget (the served UX SDK needs the Android-only DJI SDK)
package dji.ux.widget.dashboard;

import android.content.Context;
import android.util.AttributeSet;

import dji.ux.base.FrameLayoutWidget;

/** Shows the aircraft's altitude. */
public class AltitudeWidget extends FrameLayoutWidget {
    public AltitudeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
