// Stands in for the DJI SDK's dji.sdk.flightcontroller.FlightController (the served SDK runs only on Android devices)
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.FlightControllerState;

/** Reports the aircraft's flight state to one callback. */
public class FlightController {
    private FlightControllerState.Callback stateCallback;

    public void setStateCallback(FlightControllerState.Callback callback) {
        stateCallback = callback;
    }

    /** Stand-in only: the aircraft reports whether it flies. */
    public void reportState(boolean flying) {
        if (stateCallback != null) {
            stateCallback.onUpdate(new FlightControllerState(flying));
        }
    }
}
