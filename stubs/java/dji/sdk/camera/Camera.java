// Stands in for the DJI SDK's dji.sdk.camera.Camera (the served SDK runs only on Android devices)
package dji.sdk.camera;

import android.graphics.PointF;

/** The camera of a connected product: 1080p live view, a calibrated lens. */
public class Camera {
    private boolean hdLiveViewEnabled;

    /**
     * Always true here, while the DJI SDK answers by the connected camera's model.
     */
    public boolean isHDLiveViewSupported() {
        return true;
    }

    public void setHDLiveViewEnabled(boolean enabled) {
        hdLiveViewEnabled = enabled;
    }

    public boolean isHDLiveViewEnabled() {
        return hdLiveViewEnabled;
    }

    public boolean isCalibrationNeeded() {
        return false;
    }

    /** The point to focus on, each coordinate 0..1 of the frame; the frames sent here are always sharp. */
    public void setFocusTarget(PointF target) {
    }
}
