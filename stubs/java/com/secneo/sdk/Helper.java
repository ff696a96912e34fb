// Stands in for com.secneo.sdk.Helper of the DJI SDK (its install() unpacks the SDK's Android natives)
package com.secneo.sdk;

import android.app.Application;

public class Helper {
    /** The stand-in DJI SDK is plain Java: nothing to unpack. */
    public static void install(Application application) {
    }
}
