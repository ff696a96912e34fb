// Stands in for the DJI SDK's dji.sdk.products.Aircraft (the served SDK runs only on Android devices)
package dji.sdk.products;

import dji.common.product.Model;
import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.remotecontroller.MobileRemoteController;
import dji.sdk.sdkmanager.DJISDKManager;

public class Aircraft extends BaseProduct {
    private final MobileRemoteController mobileRemoteController;
    private final FlightController flightController = new FlightController();

    /** No aircraft is linked: its model is not known. */
    public Aircraft(DJISDKManager.SDKManagerCallback callback) {
        this(null, false);
    }

    /** Stand-in only: an aircraft of this model, as a test connects one. */
    public Aircraft(Model model, boolean flownFromPhone) {
        super(model);
        mobileRemoteController = flownFromPhone ? new MobileRemoteController() : null;
    }

    public MobileRemoteController getMobileRemoteController() {
        return mobileRemoteController;
    }

    public FlightController getFlightController() {
        return flightController;
    }
}
