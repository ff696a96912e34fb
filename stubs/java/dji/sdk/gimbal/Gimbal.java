// Stands in for the DJI SDK's dji.sdk.gimbal.Gimbal (the served SDK runs only on Android devices)
package dji.sdk.gimbal;

import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;

/** The gimbal of a connected product; no gimbal here turns or reports a state. */
public class Gimbal {
    public void setStateCallback(GimbalState.Callback callback) {
    }

    public void rotate(Rotation rotation) {
    }
}
