/*
 * Runs on an IntentService worker thread to fetch the current FCM token, store it in the private
 * "gcm_registration" preferences and subscribe to every topic in topics. It records in
 * "sentTokenToServer" whether all of those steps finished. Any exception along the way stores
 * false instead.
 */
package com.gardario.android.foxshow.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gardario.android.foxshow.util.Logger;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private SharedPreferences prefs = null;

    /**
     * Topic names that every registration subscribes to.
     */
    private static final String[] topics = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Stores the FCM registration token in the local preferences.
     *
     * @param token The new token.
     */
    private void saveToken(String token) {
        prefs.edit().putString("gcm_registration_token", token).apply();
    }

    /**
     * Subscribes to the FCM topics listed in {@code topics}.
     *
     * @param token FCM token
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Opened before the try block because both the success path and the catch block write to
        // prefs.
        prefs = getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);

        try {
            // Locks on the TAG string constant so that the fetch, save and subscribe steps of two
            // runs in this class cannot interleave.
            synchronized (TAG) {
                String token = FirebaseInstanceId.getInstance().getToken();
                Logger.info(TAG, "FCM Registration Token received");

                saveToken(token);

                subscribeTopics(token);


                prefs.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to complete token refresh", e);
            prefs.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    private static final String TAG = "RegIntentService";
}
