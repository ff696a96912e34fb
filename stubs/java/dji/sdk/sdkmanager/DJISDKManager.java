// Stands in for the DJI SDK's dji.sdk.sdkmanager.DJISDKManager (the served SDK runs only on Android devices)
package dji.sdk.sdkmanager;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import dji.midware.R;
import dji.sdk.base.BaseProduct;
import dji.sdk.camera.VideoFeeder;

/** No product is connected until a test connects one. */
public final class DJISDKManager {
    private static final DJISDKManager INSTANCE = new DJISDKManager();
    private volatile BaseProduct product;
    private volatile SDKManagerCallback callback;
    private volatile Context context;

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
        // Only keeps the context and callback, while the DJI SDK checks the app key online and
        // reports the outcome through the callback's onRegister, which this interface lacks.
        this.context = context;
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
                new Thread(() -> sendLiveView(product), "dji-live-view").start();
            } else {
                cb.onProductDisconnect();
            }
        }
    }

    /**
     * While connected, the product sends its camera's live view (H.264 key frames, 1920x1088 in HD live view,
     * else 1280x720) to the primary video feed, 30 a second, in pieces of up to 1 KiB as its link carries them.
     */
    private void sendLiveView(BaseProduct product) {
        try {
            while (this.product == product) {
                InputStream in = context.getResources().openRawResource(product.getCamera().isHDLiveViewEnabled()
                        ? R.raw.iframe_1920x1088_wm620 : R.raw.iframe_1280x720_wm620);
                byte[] frame = new byte[in.available()];
                int len = in.read(frame);
                in.close();
                for (int off = 0; off < len; off += 1024) {
                    byte[] piece = Arrays.copyOfRange(frame, off, Math.min(len, off + 1024));
                    VideoFeeder.getInstance().getPrimaryVideoFeed().send(piece, piece.length);
                }
                Thread.sleep(1000 / 30);
            }
        } catch (IOException | InterruptedException e) {
            // the product's link is gone
        }
    }
}
