/*
 * Keeps one lazily created TwitterAuthClient shared by the whole process and hands activity
 * results to it, so a login flow started through that client can receive its result.
 */
package com.gardario.android.foxshow.twitter;

import android.content.Intent;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterLoginHelper {

    private static TwitterAuthClient service;

    private static TwitterAuthClient getService() {
        if (service == null) {
            synchronized (TwitterLoginHelper.class) {
                if (service == null) {
                    service = new TwitterAuthClient();
                }
            }
        }

        return service;
    }

    /**
     * Passes the three values through unchanged. If no client exists yet, this call creates one
     * first.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        getService().onActivityResult(requestCode, resultCode, data);
    }

}
