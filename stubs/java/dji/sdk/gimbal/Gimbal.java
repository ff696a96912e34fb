// Stands in for the DJI SDK's dji.sdk.gimbal.Gimbal (the served SDK runs only on Android devices)
package dji.sdk.gimbal;

import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;

/** A gimbal that turns at the speeds asked and reports its state to one callback. */
public class Gimbal {
    private GimbalState.Callback stateCallback;
    private Rotation lastRotation;

    public void setStateCallback(GimbalState.Callback callback) {
        stateCallback = callback;
    }

    public void rotate(Rotation rotation) {
        lastRotation = rotation;
    }

    public Rotation getLastRotation() {
        return lastRotation;
    }

    /** Stand-in only: the gimbal reports whether it is calibrating. */
    public void reportState(boolean calibrating) {
        if (stateCallback != null) {
            stateCallback.onUpdate(new GimbalState(calibrating));
        }
    }
}
