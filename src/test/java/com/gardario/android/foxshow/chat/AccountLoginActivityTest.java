/*
 * Drives AccountLoginActivity through its form fields and checks what a sign-in leaves behind: the
 * SessionManager state, the personal_data preferences, the success broadcast and a finishing
 * screen. It also covers a wrong password after registering through UserRegisterActivity, filling
 * the form from a saved login, the blank-field, e-mail and length checks, and the links to the
 * sign-up and forgot-password screens. @Before makes AsyncTask work run inline and clears the
 * static session, so each test starts signed out and every request has finished once the main
 * looper is idled.
 */
package com.gardario.android.foxshow.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Signing in through the engine's account service leaves the session set; the form refuses what it can't send. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AccountLoginActivity screen;

    @Before
    public void open() {
        // Runnable::run runs the background work on the calling thread, so only the posted result
        // is left for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SessionManager.clearSession();
        screen = Robolectric.buildActivity(AccountLoginActivity.class, new Intent("android.intent.action.FOX_SIGNIN"))
                .setup().get();
    }

    private void signIn(String email, String password) {
        ((EditText) screen.findViewById(R.id.input_email)).setText(email);
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        screen.findViewById(R.id.buttonSignIn).performClick();
        // Idling delivers the posted results, such as the toast, the dialog or finish(), before
        // the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInStoresSessionAndAnnouncesIt() {
        signIn("anna@mail.example", "secret12");

        assertTrue(SessionManager.isLoggedIn());
        SharedPreferences personal = app.getSharedPreferences("personal_data", Context.MODE_PRIVATE);
        assertEquals("anna@mail.example", personal.getString("USERNAME", null));
        // The stored session and user id must match what SessionManager holds in memory.
        assertEquals(SessionManager.getSession(), personal.getString("SESSION", null));
        assertEquals(SessionManager.getUserId(), personal.getString("USERID", null));
        assertTrue(personal.getBoolean("ONLINE", false));
        // The first broadcast sent is the login success action.
        assertEquals("android.intent.action.LOGIN.SUCCEED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordOfRegisteredAccountIsShownAndCleared() {
        // The account is registered first, so the later sign-in fails on the password and not on
        // an unknown address.
        UserRegisterActivity signUp = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.register_email)).setText("carl@mail.example");
        ((EditText) signUp.findViewById(R.id.register_password)).setText("secret12");
        signUp.findViewById(R.id.submit_sign_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        signIn("carl@mail.example", "secret99");

        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password is cleared from the field so it can be typed again.
        assertEquals("", ((EditText) screen.findViewById(R.id.input_password)).getText().toString());
        assertFalse(SessionManager.isLoggedIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void savedLoginIsShownAndAnotherEmailClearsThePassword() {
        signIn("anna@mail.example", "secret12");
        // Opened without the sign-in action, the screen is expected to fill both fields from the
        // login saved above.
        screen = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        EditText email = screen.findViewById(R.id.input_email);
        EditText password = screen.findViewById(R.id.input_password);
        assertEquals("anna@mail.example", email.getText().toString());
        assertEquals("secret12", password.getText().toString());

        // Setting the same address keeps the password, and only a different address clears it.
        email.setText("anna@mail.example");
        assertEquals("secret12", password.getText().toString());
        email.setText("ann@mail.example");
        assertEquals("", password.getText().toString());
    }

    @Test
    public void emptyFieldShowsBlankFieldAlert() {
        signIn("anna@mail.example", "");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.msg_field_blank),
                ((TextView) dialog.findViewById(R.id.text_alert_message)).getText().toString());
        assertFalse(SessionManager.isLoggedIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void badEmailOrPasswordLengthIsRefusedBeforeSending() {
        signIn("anna.mail.example", "secret12");
        assertEquals(screen.getString(R.string.str_valid_email), ShadowToast.getTextOfLatestToast());

        // Five characters is too short and 34 is too long, while the eight of "secret12" passes in
        // the other tests.
        signIn("anna@mail.example", "short");
        assertEquals(screen.getString(R.string.str_password_short), ShadowToast.getTextOfLatestToast());

        signIn("anna@mail.example", "p123456789012345678901234567890123");
        assertEquals(screen.getString(R.string.str_password_long), ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isLoggedIn());
    }

    @Test
    public void signUpAndForgotPasswordOpenTheirScreens() {
        Intent signUp = click(R.id.text_sign_up);
        Intent find = click(R.id.text_forget_password);

        assertEquals(UserRegisterActivity.class.getName(), resolve(signUp));
        assertEquals(FindAccountActivity.class.getName(), resolve(find));
        // Exactly two screens were started, one for each tap.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private Intent click(int id) {
        // The tap is sent as touch down and up events, so the view gets a real touch gesture
        // instead of a direct performClick call.
        android.view.View view = screen.findViewById(id);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        return shadowOf(screen).getNextStartedActivity();
    }

    private String resolve(Intent intent) {
        // The started intents are resolved through the package manager to find the activity that
        // would handle each one.
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }
}
