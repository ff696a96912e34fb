/*
 * Attaches a BottomSettingPanel to the settings menu of a recorder screen built by RecorderHost
 * and clicks its sign-in entry in both session states. Signed out, the click starts
 * AccountLoginActivity. Signed in, it asks for confirmation, and the positive button logs out.
 * @Before clears the static session before the recorder is built, so each test starts signed out,
 * and @After releases the recorder created there.
 */
package com.gardario.android.foxshow.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.bottomPanel.BottomSettingPanel;
import com.gardario.android.tvutalkshow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.widget.EditText;

/** From the recorder's settings menu: signed out, "sign in" opens the sign-in screen; signed in, it logs out. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private RecorderActivity recorder;
    private View menu;

    @Before
    public void openRecorderMenu() {
        SessionManager.clearSession();
        recorder = RecorderHost.create();
        menu = LayoutInflater.from(recorder).inflate(R.layout.main_bottom_setting_menu, null);
        // Only the click handling the panel wires to the menu views is needed, so the panel itself
        // is not stored.
        new BottomSettingPanel(recorder, menu);
    }

    @After
    public void releaseRecorder() {
        RecorderHost.release(recorder);
    }

    @Test
    public void signedOutMenuOpensSignIn() {
        menu.findViewById(R.id.text_signin).performClick();

        Intent started = shadowOf(recorder).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheSessionAndStoredLogin() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Signing in through the real login screen fills in the session and the stored login that
        // logout must clear.
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText("anna@mail.example");
        ((EditText) login.findViewById(R.id.input_password)).setText("secret12");
        login.findViewById(R.id.buttonSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionManager.isLoggedIn());

        menu.findViewById(R.id.text_signin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SessionManager.isLoggedIn());
        SharedPreferences personal = recorder.getSharedPreferences("personal_data", Context.MODE_PRIVATE);
        assertFalse(personal.getBoolean("ONLINE", true));
        assertNull(personal.getString("SESSION", null));
        // The username stays stored while the session and the online flag are removed.
        assertEquals("anna@mail.example", personal.getString("USERNAME", null));
        // The menu label goes back to the sign-in text.
        assertEquals(recorder.getString(R.string.sign_in),
                ((TextView) menu.findViewById(R.id.text_signin)).getText().toString());
    }
}
