/*
 * Reacts to a Firebase instance-ID token refresh by starting RegistrationIntentService, which
 * fetches and stores the new token and subscribes to topics again.
 */
package com.gardario.android.foxshow.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    public MyInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
