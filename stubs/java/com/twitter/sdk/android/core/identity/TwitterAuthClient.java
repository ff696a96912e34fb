// Stands in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (a sign-in service, not served)
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

/** No Twitter sign-in here: no authorization is ever pending, so results are not this client's. */
public class TwitterAuthClient {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
