/*
 * Drives the recorder screen's handling of scanned control-centre codes against a local HTTP
 * server started for each test. A config request with a code and host:port rewrites the stored
 * server settings and shows a restart dialog. Four hashes followed by a code post a pairing that
 * carries this device's peer id. A three-part text split by "###" is shown for confirmation and,
 * once accepted, sets the camera id. Background work is awaited by polling while the main looper
 * is drained.
 */
package com.gardario.android.foxshow.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** J18: scanned control-centre codes: a server request stores the centre's addresses, a pair code pairs, a token is accepted. */
@RunWith(RobolectricTestRunner.class)
public class TVUCCTokenInfoTest {
    /**
     * Started on port 0, so the system picks a free port; tests read it back with port().
     */
    private StandInServer centre;
    private RecorderActivity host;

    @Before
    public void setUp() throws Exception {
        centre = new StandInServer(0);
        centre.start();
    }

    @After
    public void tearDown() {
        centre.stop();
        // The flag is static, so without this reset it would carry into later tests in the same
        // JVM.
        TvuUtils.useNewRecorder = false;
        // Only the tests that create a host set this field; the config test builds its own
        // activity and leaves it null.
        if (host != null) {
            RecorderHost.release(host);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, about 5 s in all. Each pass idles the main looper,
        // so callbacks posted by background tasks run before the condition is checked again.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The recorder screen gets the scanner's text back. */
    private void scanned(String text) {
        // Calls the protected callback by reflection with request code 291, RESULT_OK and the text
        // under the SCAN_RESULT extra, the same route a returning scanner takes.
        ReflectionHelpers.callInstanceMethod(host, "onActivityResult", ClassParameter.from(int.class, 291),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra("SCAN_RESULT", text)));
    }

    @Test
    public void changedServerAddressesAreStoredAndARestartOffered() throws Exception {
        // Must be set before the activity is built; tearDown puts it back.
        TvuUtils.useNewRecorder = true;
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).get();
        SharedPreferences config = recorder.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);

        TVUCCTokenInfo.doRequestConfigInfoTask(recorder, config, "123456", "127.0.0.1:" + centre.port());
        // The request completes off the main thread. PEER_SERVICE_IP is the key awaited, and the
        // other keys are asserted once it appears.
        waitFor(() -> config.contains("PEER_SERVICE_IP"));

        String root = "http://127.0.0.1:" + centre.port();
        assertEquals("Custom", config.getString("MODE", null));
        assertEquals(centre.port(), config.getInt("PEER_SERVICE_PORT", 0));
        assertEquals(root + "/me", config.getString("TVUME_URL", null));
        assertEquals(root + "/tvucc/newAlertPage.jsp", config.getString("ALERT_URL", null));
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals(recorder.getString(R.string.str_restart), shadowOf(restart).getMessage().toString());
    }

    @Test
    public void scannedPairCodeIsPostedToTheCentre() throws Exception {
        host = RecorderHost.create();
        host.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("ALERT_URL", "http://127.0.0.1:" + centre.port() + "/tvucc/newAlertPage.jsp").commit();
        TVUEngine.getInstance().SetMsgPipeUrl("127.0.0.1", centre.port()); // as AppStart does

        scanned("####123456");
        waitFor(() -> centre.pairs.containsKey("123456"));
        // The server keeps the posted fields by code; the peerId it got is the engine's native id
        // without its first two characters.
        assertEquals(TVUEngine.getInstance().native_get_peerID().substring(2), centre.pairs.get("123456").get("device.peerId"));
        TextView message = ReflectionHelpers.getField(host.getMessageView(), "messageView");
               // The result message is set only after the server replies, so it is awaited too.
               waitFor(() -> message.getText().toString().startsWith("Paired "));
    }

    @Test
    public void scannedTokenIsAccepted() {
        host = RecorderHost.create();
        scanned("news###cam7###desk");
        AlertDialog token = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("news (cam7, desk)", shadowOf(token).getMessage().toString());
        // The positive button's handler is posted; idling the looper lets it store cameraId2
        // before the check.
        token.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cam7", ReflectionHelpers.getField(host, "cameraId2"));
    }
}
