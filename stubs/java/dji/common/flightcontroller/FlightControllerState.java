// Stands in for the DJI SDK's dji.common.flightcontroller.FlightControllerState (Android-only SDK)
package dji.common.flightcontroller;

public class FlightControllerState {
    private final boolean flying;

    public interface Callback {
        void onUpdate(FlightControllerState state);
    }

    public FlightControllerState(boolean flying) {
        this.flying = flying;
    }

    public boolean isFlying() {
        return flying;
    }
}
