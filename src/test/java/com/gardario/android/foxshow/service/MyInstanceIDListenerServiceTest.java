/*
 * Starts MyInstanceIDListenerService with the instance-ID event action and checks that it starts
 * RegistrationIntentService in turn.
 */
package com.gardario.android.foxshow.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A refreshed push token starts the registration service, which fetches and stores it. */
@RunWith(RobolectricTestRunner.class)
public class MyInstanceIDListenerServiceTest {
    @Test
    public void tokenRefreshStartsRegistration() {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        MyInstanceIDListenerService service =
                Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1).get();

        Intent started = shadowOf(service).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }
}
