// Stands in for the DJI UX SDK's dji.ux.widget.config.CameraConfigStorageWidget (the served UX SDK needs the Android-only DJI SDK)
package dji.ux.widget.config;

import android.content.Context;
import android.util.AttributeSet;

import dji.ux.base.FrameLayoutWidget;

/** Shows the camera's storage. */
public class CameraConfigStorageWidget extends FrameLayoutWidget {
    public CameraConfigStorageWidget(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
}
