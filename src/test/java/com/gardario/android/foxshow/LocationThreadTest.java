/*
 * Starts a LocationThread against Robolectric's location manager and checks the fixes it copies
 * into the static TvuUtils latitude and longitude. The first fix is expected once the thread has
 * registered, a later one through its listener, and none after stopThread. stopThread must also
 * return promptly when called right after start.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With location permission the GPS thread follows the network provider's fixes until stopped. */
@RunWith(RobolectricTestRunner.class)
public class LocationThreadTest {

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12f);
        return location;
    }

    @Test
    public void fixesReachTheAppUntilStopped() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This fix is simulated before start, so it is already known to the provider when the
        // thread asks.
        shadowOf(locations).simulateLocation(fix(48.1, 11.5));

        LocationThread gps = new LocationThread(app);
        gps.start();
        // Registration happens on the thread, so the test waits up to 5 s for a listener to
        // appear.
        for (int i = 0; i < 100 && shadowOf(locations).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(48.1, TvuUtils.latitude, 0);
        assertEquals(5000, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

        shadowOf(locations).simulateLocation(fix(52.5, 13.4));
        for (int i = 0; i < 100 && TvuUtils.latitude != 52.5; i++) {
            Thread.sleep(50);
        }
        assertEquals(13.4, TvuUtils.longitude, 0);

        gps.stopThread();
        // This is checked straight after stopThread, so stopThread must not return before the
        // thread has ended.
        assertFalse(gps.isAlive());
        shadowOf(locations).simulateLocation(fix(40.4, -3.7));
        // The last fix from before the stop stays, since no listener is left to take this one.
        assertEquals(52.5, TvuUtils.latitude, 0);
    }

    @Test
    public void stopRightAfterStartEndsTheThread() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationThread gps = new LocationThread(app);
        gps.start();
        // stopThread runs on another thread so that, if it blocked, join's 3 s timeout would end
        // the wait and the assertion below would fail instead of the test hanging.
        Thread stopper = new Thread(gps::stopThread);
        stopper.start();
        stopper.join(3000);
        assertFalse("stopThread still waits", stopper.isAlive());
    }
}
