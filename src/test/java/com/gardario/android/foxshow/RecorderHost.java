package com.gardario.android.foxshow;

import android.app.Activity;

import com.gardario.android.foxshow.webrtc.VoiceCallManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The recorder screen as host of the screens it lends its web view, engine and menus to. */
public final class RecorderHost {

    /** Creates the new recorder screen with its voice server pointed at a closed local port. */
    public static RecorderActivity create() {
        TVUApplication.getPrefs().edit().putString("VOIP_URL", "http://127.0.0.1:9/").commit();
        TvuUtils.useNewRecorder = true;
        return Robolectric.buildActivity(RecorderActivity.class).create().get();
    }

    /**
     * Stops the status timer and lets the voice calls go as a recorder screen's onDestroy does (which then ends the
     * process): a screen left ticking would handle storage changes of later tests.
     */
    public static void release(Activity recorder) {
        ReflectionHelpers.callInstanceMethod(recorder, "cancelCheckRListTimer");
        VoiceCallManager voice = ReflectionHelpers.getField(recorder, "voiceCallManager");
        if (voice == null) {
            return;
        }
        voice.hangUpAll();
        voice.registerLogin();
        voice.unregisterLogin();
        voice.releaseDialing();
    }
}
