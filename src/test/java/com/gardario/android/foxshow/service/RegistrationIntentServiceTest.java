/*
 * Runs RegistrationIntentService's work directly with no Firebase project set up and reads the
 * outcome from its "gcm_registration" preferences.
 */
package com.gardario.android.foxshow.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push registration fails without a Firebase project: the token is not stored and is marked as not sent. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {
    @Test
    public void withoutFirebaseTheTokenIsMarkedNotSent() {
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class).create().get();

        // Called on the test thread, so the preferences are written by the time it returns.
        service.onHandleIntent(new Intent(service, RegistrationIntentService.class));

        SharedPreferences prefs = service.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
        assertTrue(prefs.contains("sentTokenToServer"));
        // The default is true and the contains check comes first, so only a stored false passes.
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
        assertNull(prefs.getString("gcm_registration_token", null));
    }
}
