// Stands in for the DJI SDK's dji.sdk.flightcontroller.FlightController (the served SDK runs only on Android devices)
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.FlightControllerState;

/** The aircraft's flight controller; no aircraft here reports a flight state. */
public class FlightController {
    public void setStateCallback(FlightControllerState.Callback callback) {
    }
}
