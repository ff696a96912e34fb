// Stands in for the DJI UX SDK's dji.ux.widget.config.CameraConfigSSDWidget (the served UX SDK needs the Android-only DJI SDK)
package dji.ux.widget.config;

import android.content.Context;
import android.util.AttributeSet;

import dji.ux.base.FrameLayoutWidget;

/** Shows the camera's SSD. */
public class CameraConfigSSDWidget extends FrameLayoutWidget {
    public CameraConfigSSDWidget(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
}
