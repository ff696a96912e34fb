/*
 * Tries to keep a cellular link in use alongside Wi-Fi by binding the process default network,
 * when the MULTI_LINK preference allows it (default true). startMultiLink() starts a worker that
 * polls the connection state every second. On a change, scheduleCheck() posts
 * tryForceMobileConnection() to the main looper one second later. That method either requests a
 * cellular network, whose callback binds the process to it, or drops the binding when mobile is
 * already the active link. stopMultiLink() ends the worker and can also clear the binding and
 * unregister the callback.
 */
package com.gardario.android.foxshow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.gardario.android.foxshow.util.Logger;

import java.lang.reflect.Method;

public class NetworkLinkManager {

    private static final String TAG = "TVUConnManager";

    private ConnectivityManager connectivityManager = null;
    private NetworkRequest.Builder requestBuilder;
    private NetworkRequest cellularRequest;

    private Handler handler;
    private Runnable checkRunnable;
    /**
     * Zero means no cellular request is in force. It becomes 1 when requestNetwork is issued,
     * later checks only add to it, and unbindNetwork() sets it back to 0.
     */
    private int requestCount = 0;
    private int releaseCount = 0;

    private Thread workerThread = null;
    private boolean running = false;
    /**
     * Set once a cellular request is issued or a cellular bind succeeds.
     * tryForceMobileConnection() reads it to decide whether a binding exists to drop.
     */
    private boolean cellularBound = false;
    private boolean mobileConnected = false;
    private boolean wifiConnected = false;
    private boolean statusChanged = false;
    /**
     * Static, read from preferences in the constructor. startMultiLink(), stopMultiLink() and
     * unbindNetwork() return early while it is false.
     */
    public static boolean multiLinkEnabled;

    /**
     * Registered through requestNetwork in tryForceMobileConnection() and unregistered in
     * unbindNetwork().
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            // setProcessDefaultNetwork and getNetworkCapabilities exist only from API 21, the same
            // floor the rest of this class checks for.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.
                    getNetworkCapabilities(network);
            Logger.debug(TAG, "onAvailable:" + networkCapabilities);

            if (null == networkCapabilities) {
                return;
            }

            // A cellular network binds the process and records whether that worked in
            // cellularBound. Wi-Fi also binds but leaves cellularBound as it was.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                boolean res = ConnectivityManager.setProcessDefaultNetwork(network);
                Logger.debug(TAG, "setProcessDefaultNetwork to cellular, RESULT: " + res);
                if (res) {
                    cellularBound = true;
                } else {
                    cellularBound = false;
                }
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                boolean res = ConnectivityManager.setProcessDefaultNetwork(network);
                Logger.debug(TAG, "setProcessDefaultNetwork to wifi, RESULT: " + res);
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.debug(TAG, "onLost: " + network.toString());

            if (0 == releaseCount) {
                Logger.info(TAG, "onLost: remove CELLUAR network binding");
                // Passing null clears the process binding, so traffic follows the system default
                // network again.
                ConnectivityManager.setProcessDefaultNetwork(null);
                releaseCount = 0;
            } else {
                releaseCount++;
            }
        }
    };

    public NetworkLinkManager(Context context, Activity activity) {

        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        SharedPreferences prefs = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        multiLinkEnabled = prefs.getBoolean("MULTI_LINK", true);

        // The request asks for a cellular network with internet capability. It is built only on
        // API 21 and above, where the request path can run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestBuilder = new NetworkRequest.Builder();
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            cellularRequest = requestBuilder.build();
        }
    }

    /**
     * Mobile status comes from the mobile-data setting, not from the active network type. For
     * example, with Wi-Fi active and mobile data on, both flags become true. With no connection,
     * both become false. statusChanged is only set here; the worker clears it after scheduling a
     * check.
     */
    private void updateNetworkState() {
        boolean mobileStatus = false, wifiStatus = false;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        boolean connected = info != null && info.isConnected();
        if (connected) {
            mobileStatus = isMobileDataEnabled();
            wifiStatus = info.getType() == ConnectivityManager.TYPE_WIFI;
        }

        if ((mobileConnected != mobileStatus) || (wifiConnected != wifiStatus)) {
            statusChanged = true;

            mobileConnected = mobileStatus;
            wifiConnected = wifiStatus;
        }
        Logger.debug(TAG, "mobile connected?" + mobileConnected + ", wifi connected?"
                + wifiConnected + ", status changed?" + statusChanged);
    }

    /**
     * Resetting requestCount lets the next check issue a new cellular request. Unregistering
     * throws when the callback was never registered, and the catch absorbs that.
     */
    private void unbindNetwork() {
        if (!multiLinkEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestCount = 0;
        }
    }

    /**
     * Returns false below API 21, without a manager, with no connected or connecting network, or
     * on mobile with no binding; otherwise returns true.
     */
    private boolean tryForceMobileConnection() {

        // on a cellular connection the cellular binding is dropped, otherwise a cellular network is requested

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        } else if (null == connectivityManager) {
            Logger.error(TAG,
                    "ConnectivityManager is null, can not try to force a mobile connection");
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (!(info != null && info.isConnectedOrConnecting())) {
            Logger.error(TAG, "no network connect to internet");
            return false;
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            Logger.debug(TAG, "Connection:type is TYPE_MOBILE");

            if (!cellularBound) {
                Logger.debug(TAG, "do not bind to CELLULAR, no need to remove the binding");
                return false;
            }

            if (0 == releaseCount) {
                Logger.info(TAG, "remove CELLUAR network binding");
                ConnectivityManager.setProcessDefaultNetwork(null);
                releaseCount = 0;
            } else {
                releaseCount++;
            }
        } else {
            // Example: on Wi-Fi, the first check requests cellular and sets requestCount to 1.
            // Later checks only raise it to 2, 3 and so on, so requestNetwork is not repeated
            // until unbindNetwork() resets it.
            if (0 == requestCount) {
                connectivityManager.requestNetwork(cellularRequest, networkCallback);
                cellularBound = true;
                requestCount = 1;
                Logger.info(TAG, "requestNetwork CELLULAR");
            } else {
                requestCount++;
            }
        }

        return true;
    }


    /**
     * Any failure to find, open or call the method is logged and reported as false.
     * getDeclaredMethod searches only the runtime class's own declarations.
     */
    private boolean isMobileDataEnabled() {

        boolean enabled = false;
        try {
            // hidden ConnectivityManager method, read by reflection
            Class<?> cmClass = Class.forName(connectivityManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            enabled = (Boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            Logger.error(TAG, "getMobileDataEnabled: " + e.getMessage());
        }

        return enabled;
    }

    /**
     * Removing the pending runnable first leaves at most one check queued. Changes less than one
     * second apart keep pushing that single check back.
     */
    public void scheduleCheck() {
        Handler checkHandler;
        Runnable runnable;
        checkHandler = getHandler();
        runnable = getCheckRunnable();

        checkHandler.removeCallbacks(runnable);
        checkHandler.postDelayed(runnable, 1000);
    }

    /**
     * Clearing running lets the worker leave its loop after the current sleep: up to 1 s, or 5 s
     * after an error. join() waits for that. An interrupt restores the thread's interrupt flag.
     * With needUnbind false, the binding and callback stay in place.
     */
    public void stopMultiLink(boolean needUnbind) {
        if (!multiLinkEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.error(TAG, "OS version < 21, disable multiple link feature");
            return;
        }

        running = false;

        try {
            if (null != workerThread) {
                workerThread.join();
                Logger.debug(TAG, "wait TVU conn manager exit successfully");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        if (needUnbind) {
            unbindNetwork();
        }

        workerThread = null;
    }

    /**
     * One shared instance, so removeCallbacks in scheduleCheck() matches the runnable posted
     * earlier.
     */
    public Runnable getCheckRunnable() {
        if (null == checkRunnable) {
            checkRunnable = new Runnable() {
                @Override
                public void run() {
                    tryForceMobileConnection();
                }
            };
        }

        return checkRunnable;
    }

    /**
     * The Handler binds to the main looper, and the check runnable runs on the main thread.
     */
    public Handler getHandler() {
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    /**
     * A new worker starts only when none is alive. Otherwise only running is set, and the existing
     * worker keeps polling.
     */
    public void startMultiLink() {
        if (!multiLinkEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.error(TAG, "OS version < 21, disable multiple link feature");
            return;
        }

        running = true;

        if (null == workerThread || !workerThread.isAlive()) {

            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    Thread.currentThread().setName("Thread-connManager");

                    while (running) {
                        try {
                            updateNetworkState();

                            if (statusChanged) {
                                scheduleCheck();
                                statusChanged = false;
                            }

                            // The worker polls once a second, and after any exception it waits 5 s
                            // before polling again.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            Logger.error(TAG, "startMobileConnection: " + e.getMessage());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            });
            workerThread.start();
        }
    }
}
