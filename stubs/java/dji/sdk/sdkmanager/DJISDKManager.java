// Stands in for the DJI SDK's dji.sdk.sdkmanager.DJISDKManager (the served SDK runs only on Android devices)
package dji.sdk.sdkmanager;

import android.content.Context;

import dji.sdk.base.BaseProduct;

/** No product is connected until a test connects one. */
public final class DJISDKManager {
    private static final DJISDKManager INSTANCE = new DJISDKManager();
    private volatile BaseProduct product;
    private volatile SDKManagerCallback callback;

    /** Told of products coming and going once the app is registered. */
    public interface SDKManagerCallback {
        void onProductDisconnect();

        void onProductConnect(BaseProduct product);
    }

    public static DJISDKManager getInstance() {
        return INSTANCE;
    }

    /** There is no key server to ask: the app is registered at once. */
    public void registerApp(Context context, SDKManagerCallback callback) {
        this.callback = callback;
    }

    public BaseProduct getProduct() {
        return product;
    }

    /** Stand-in only: the product a test plugs in, or null to unplug it. */
    public void connectProduct(BaseProduct product) {
        this.product = product;
        SDKManagerCallback cb = callback;
        if (cb != null) {
            if (product != null) {
                cb.onProductConnect(product);
            } else {
                cb.onProductDisconnect();
            }
        }
    }
}
