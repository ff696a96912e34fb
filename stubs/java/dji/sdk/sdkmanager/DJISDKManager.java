// Stands in for the DJI SDK's dji.sdk.sdkmanager.DJISDKManager (the served SDK runs only on Android devices)
package dji.sdk.sdkmanager;

import dji.sdk.base.BaseProduct;

/** No product is connected until a test connects one. */
public final class DJISDKManager {
    private static final DJISDKManager INSTANCE = new DJISDKManager();
    private volatile BaseProduct product;

    /** Told of registration and products by the real SDK; nothing here calls it. */
    public interface SDKManagerCallback {
    }

    public static DJISDKManager getInstance() {
        return INSTANCE;
    }

    public BaseProduct getProduct() {
        return product;
    }

    /** Stand-in only: the product a test plugs in, or null to unplug it. */
    public void connectProduct(BaseProduct product) {
        this.product = product;
    }
}
