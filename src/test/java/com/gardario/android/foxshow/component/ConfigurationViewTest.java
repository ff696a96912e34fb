/*
 * Exercises ConfigurationView, the server-address form, in two ways. The first test seeds the
 * CONFIGURATION preferences and reads the fields back through getTextById. The second opens the
 * form from a live recorder by tapping the blank button ten times, turns on the debug switch,
 * applies, and checks that the recorder shows its debug panel once resumed. RecorderHost builds
 * and releases the recorder, and the static debugMode flag is reset in finally.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J2: the server-configuration form shows the saved addresses, the engine defaults otherwise, and the debug switch. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationViewTest {
    @Test
    public void formShowsSavedAddressesAndReadsEdits() {
        Context context = RuntimeEnvironment.getApplication();
        // Only MODE and the peer-service address and port are seeded, so every other field has to
        // fall back to its default.
        context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("MODE", "Custom").putString("PEER_SERVICE_IP", "127.0.0.1")
                .putInt("PEER_SERVICE_PORT", 4000).commit();

        ConfigurationView form = new ConfigurationView(context, null);
        assertEquals("Custom", form.getSelect_mode());
        assertEquals("127.0.0.1", form.getTextById(R.id.text_peerservice_ip));
        // The port is stored as an int and shown as text.
        assertEquals("4000", form.getTextById(R.id.text_peerservice_port));
        // Nothing was stored for this field, so its default of 80 shows.
        assertEquals("80", form.getTextById(R.id.text_msgpipe_port));

        ((EditText) form.findViewById(R.id.text_tvume)).setText(" http://127.0.0.1:8080/me ");
        // getTextById trims the surrounding spaces from what was typed.
        assertEquals("http://127.0.0.1:8080/me", form.getTextById(R.id.text_tvume));
    }

    @Test
    public void debugSwitchTurnedOnInTheFormShowsTheRecordersDebugPanel() throws Exception {
        RecorderActivity recorder = RecorderHost.create();
        try {
            // beautyPopup is a private field, read by reflection; its content view holds the blank
            // button.
            View panel = ((PopupWindow) ReflectionHelpers.getField(recorder, "beautyPopup")).getContentView();
            // Ten clicks in a row on the blank button are what opens the form.
            for (int i = 0; i < 10; i++) {
                panel.findViewById(R.id.button_blank).performClick();
            }
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            form.findViewById(R.id.switch_catch_debug).performClick();
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the work that applying the form posted run before the recorder is resumed.
            ShadowLooper.idleMainLooper();

            // The debug panel's visibility is checked only after resume, where the recorder
            // applies the flag.
            RecorderHost.resume(recorder);
            assertEquals(View.VISIBLE, recorder.findViewById(R.id.tv_show_debug_right).getVisibility());
        } finally {
            // debugMode is static; resetting it keeps later tests from starting in debug mode.
            TvuUtils.debugMode = false;
            RecorderHost.release(recorder);
        }
    }
}
