/*
 * Wraps the DJI SDK's singletons for the rest of the app. It registers itself as the SDK manager
 * callback, passes connects and disconnects on as a key_dji_sdk_connection_change broadcast, and
 * times the primary video feed while forwarding it to VideoDecoder. Product queries ask
 * DJISDKManager on each call and keep no copy, except the aircraft bound by bindProduct();
 * listenFlightState() needs that aircraft and a disconnect clears it. Gimbal, flight-state and
 * video callbacks write the fields the other methods read.
 */
package com.gardario.android.foxshow.osmo;

import android.content.Intent;
import android.graphics.PointF;

import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.util.Logger;

import dji.common.flightcontroller.FlightControllerState;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;
import dji.common.product.Model;
import dji.common.useraccount.UserAccountState;
import dji.sdk.base.BaseProduct;
import dji.sdk.camera.Camera;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdk.useraccount.UserAccountManager;

/**
 * The DJI product the app works with: registration, connection, video feed, camera and gimbal.
 */
public class DjiStatusManager implements DJISDKManager.SDKManagerCallback, VideoFeeder.VideoDataListener {
    private static final String TAG = "DjiStatusManager";
    private static DjiStatusManager instance;

    /**
     * Only logged by registerSdk(); nothing else here reads it.
     */
    private String localIp;
    private int localPort;
    /**
     * Set only by bindProduct() and cleared on disconnect; listenFlightState() does nothing while
     * it is null.
     */
    private Aircraft aircraft;
    private boolean flying;
    private volatile boolean gimbalCalibrating;
    private UserAccountState userAccountState = UserAccountState.UNKNOWN;
    // interval of the video feed in ms; 30 fps until data arrives
    private volatile long videoFeedPeriod = 1000 / 30;
    /**
     * 0 means no packet has been seen since startVideoFeed(), so the first packet sets the time
     * without measuring a gap.
     */
    private long lastFeedTime;

    public static synchronized DjiStatusManager getInstance() {
        if (instance == null) {
            instance = new DjiStatusManager();
        }
        return instance;
    }

    public void setLocalIp(String ip, int port) {
        localIp = ip;
        localPort = port;
    }

    public void registerSdk() {
        Logger.debug(TAG, "registerSdk: " + localIp + ":" + localPort);
        // Passes this object as the callback, so the SDK's connect and disconnect events arrive in
        // the methods below.
        DJISDKManager.getInstance().registerApp(TVUApplication.getAppContext(), this);
    }

    @Override
    public void onProductConnect(BaseProduct product) {
        Logger.debug(TAG, "onProductConnect: " + getProductModelName());
        // Receivers learn only that something changed and must query this class; the connected
        // product is not bound here.
        TVUApplication.getAppContext().sendBroadcast(new Intent("key_dji_sdk_connection_change"));
    }

    @Override
    public void onProductDisconnect() {
        Logger.debug(TAG, "onProductDisconnect");
        aircraft = null;
        TVUApplication.getAppContext().sendBroadcast(new Intent("key_dji_sdk_connection_change"));
    }

    public void initActivationListeners() {
        // Reads the account state once; it stays as read until this is called again.
        userAccountState = UserAccountManager.getInstance().getUserAccountState();
    }

    public void tearDownListeners() {
        stopVideoFeed();
        // UNKNOWN is not NOT_LOGGED_IN, so isUserLoggedOut() returns false after this.
        userAccountState = UserAccountState.UNKNOWN;
    }

    public void startVideoFeed() {
        lastFeedTime = 0;
        VideoFeeder.getInstance().getPrimaryVideoFeed().addVideoDataListener(this);
    }

    public void stopVideoFeed() {
        VideoFeeder.getInstance().getPrimaryVideoFeed().removeVideoDataListener(this);
    }

    @Override
    public void onReceive(byte[] videoBuffer, int size) {
        long now = System.currentTimeMillis();
        // A gap is measured only between two packets with time moving forward: at 1000 and 1040 ms
        // the period becomes 40. A packet in the same millisecond, or a clock that went backwards,
        // keeps the old period.
        if (lastFeedTime != 0 && now > lastFeedTime) {
            videoFeedPeriod = now - lastFeedTime;
        }
        lastFeedTime = now;
        // Every packet is forwarded, whatever the measured period.
        VideoDecoder.getInstance().parseData(videoBuffer, size);
    }

    public long getVideoFeedPeriod() {
        return videoFeedPeriod;
    }

    private BaseProduct getProduct() {
        return DJISDKManager.getInstance().getProduct();
    }

    public boolean isProductReady() {
        return getProduct() != null;
    }

    public boolean isAircraftConnected() {
        return getProduct() instanceof Aircraft;
    }

    public boolean isUserLoggedOut() {
        return userAccountState == UserAccountState.NOT_LOGGED_IN;
    }

    public String getProductModelName() {
        BaseProduct product = getProduct();
        if (product == null) {
            return "";
        }
        // A product with no model is named as the unknown aircraft model.
        Model model = product.getModel() != null ? product.getModel() : Model.UNKNOWN_AIRCRAFT;
        return model.getDisplayName();
    }

    public boolean isLensCalibrated() {
        BaseProduct product = getProduct();
        // With no product, the lens counts as calibrated.
        return product == null || !product.getCamera().isCalibrationNeeded();
    }

    /** The handheld's gimbal is calibrating: it cannot be switched to now. */
    public boolean isGimbalAdjustable() {
        return gimbalCalibrating;
    }

    public void setupHandheldListener() {
        BaseProduct product = getProduct();
        if (product != null) {
            product.getGimbal().setStateCallback(new GimbalState.Callback() {
                @Override
                public void onUpdate(GimbalState state) {
                    // Runs on the SDK's callback thread; the field is volatile so other threads
                    // see the latest value.
                    gimbalCalibrating = state.isCalibrating();
                }
            });
        }
    }

    /** Binds the connected product when it is of the given aircraft's kind. */
    public boolean bindProduct(Aircraft kind) {
        BaseProduct product = getProduct();
        // The test uses kind's runtime class: a connected product of that class or a subclass is
        // bound, and anything else, including no product, clears any earlier binding.
        aircraft = kind.getClass().isInstance(product) ? (Aircraft) product : null;
        return aircraft != null;
    }

    public void listenFlightState() {
        if (aircraft != null) {
            aircraft.getFlightController().setStateCallback(new FlightControllerState.Callback() {
                @Override
                public void onUpdate(FlightControllerState state) {
                    // Logs only when the flying flag changes, not on every state update.
                    if (flying != state.isFlying()) {
                        flying = state.isFlying();
                        Logger.debug(TAG, "flying: " + flying);
                    }
                }
            });
        }
    }

    /** Turns on 1080p live view where the camera has it and tells the screens which one they get. */
    public void setHdLiveView(boolean enabled) {
        BaseProduct product = getProduct();
        if (product == null) {
            return;
        }
        Camera camera = product.getCamera();
        // enabled is applied only where HD is supported; the supported or not-supported message is
        // posted either way when an event bus exists, even when enabled is false.
        boolean supported = camera.isHDLiveViewSupported();
        if (supported) {
            camera.setHDLiveViewEnabled(enabled);
        }
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(supported
                    ? OsmoMessageType.OSMO_MESSAGE_SUPPORT_1080P_STREAM
                    : OsmoMessageType.OSMO_MESSAGE_NOT_SUPPORT_1080P_STREAM);
        }
    }

    public void focusCameraAt(PointF point) {
        BaseProduct product = getProduct();
        if (product != null) {
            product.getCamera().setFocusTarget(point);
        }
    }

    public void rotateGimbal(int tiltSpeed, int panSpeed) {
        BaseProduct product = getProduct();
        if (product != null) {
            // Tilt speed drives pitch and pan speed drives yaw; with no product the call is
            // dropped.
            product.getGimbal().rotate(new Rotation.Builder().pitch(tiltSpeed).yaw(panSpeed).build());
        }
    }
}
