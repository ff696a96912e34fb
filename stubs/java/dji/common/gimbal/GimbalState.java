// Stands in for the DJI SDK's dji.common.gimbal.GimbalState (the served SDK runs only on Android devices)
package dji.common.gimbal;

public class GimbalState {
    private final boolean calibrating;

    public interface Callback {
        void onUpdate(GimbalState state);
    }

    public GimbalState(boolean calibrating) {
        this.calibrating = calibrating;
    }

    public boolean isCalibrating() {
        return calibrating;
    }
}
