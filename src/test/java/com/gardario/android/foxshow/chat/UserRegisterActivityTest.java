/*
 * Drives sign-up and activation under Robolectric. submit builds a fresh sign-up screen, fills the
 * email and password, clicks submit and drains the main looper. The tests then check four things:
 * the intent that was started, the account stored in the personal_data preferences, the close
 * broadcast, and the validation toasts or dialogs. Background AsyncTask work runs inline, so one
 * looper idle after a click shows its whole outcome.
 */
package com.gardario.android.foxshow.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Sign-up opens the activation screen; the code sent there activates the account and closes sign-up. */
@RunWith(RobolectricTestRunner.class)
public class UserRegisterActivityTest {

    /**
     * The application is shared by every step, so its preferences and its list of sent broadcasts
     * are what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksAtOnce() {
        // Running each AsyncTask body on the calling thread lets its work finish inside
        // performClick. Without this, the background part would still be pending when the
        // assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A new screen is built on every call, so text or dialogs from an earlier submit never leak
     * into the next one.
     */
    private UserRegisterActivity submit(String email, String password) {
        UserRegisterActivity screen = Robolectric.buildActivity(UserRegisterActivity.class,
                new Intent("android.intent.action.FOX_SIGNUP")).setup().get();
        ((EditText) screen.findViewById(R.id.register_email)).setText(email);
        ((EditText) screen.findViewById(R.id.register_password)).setText(password);
        screen.findViewById(R.id.submit_sign_up).performClick();
        // Runs the main-thread work the click queued, such as toasts, dialogs, startActivity and
        // finish, before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void registerThenActivateSavesTheAccount() {
        UserRegisterActivity signUp = submit("bob@mail.example", "secret12");
        // Returns null when nothing was started, which is how the validation test detects a
        // refusal.
        Intent next = shadowOf(signUp).getNextStartedActivity();
        // Resolving through the package manager checks that the implicit action in the intent maps
        // to RegisterSucceed in the manifest, not just that some intent was sent.
        assertEquals(RegisterSucceed.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(signUp.isFinishing());

        // The activation screen is built from the exact intent sign-up sent, so its extras decide
        // both the message text and the account that gets saved.
        RegisterSucceed activation = Robolectric.buildActivity(RegisterSucceed.class, next).setup().get();
        assertEquals(String.format(activation.getString(R.string.msg_register_inactive), "bob@mail.example"),
                ((TextView) activation.findViewById(R.id.text_success)).getText().toString());
        ((EditText) activation.findViewById(R.id.input_return_code)).setText("4711");
        // A non-empty code is entered first; the other activation test shows that an empty code is
        // refused.
        activation.findViewById(R.id.button_enter_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The account must appear in personal_data with the email and password that were typed
        // into sign-up.
        SharedPreferences personal = app.getSharedPreferences("personal_data", Context.MODE_PRIVATE);
        assertEquals("bob@mail.example", personal.getString("USERNAME", null));
        assertEquals("secret12", personal.getString("PASSWORD", null));
        // Defaults are chosen against the expectation: false here and true for ONLINE. Each
        // assertion therefore fails if its key was never written.
        assertTrue(personal.getBoolean("ISACTIVE", false));
        assertFalse(personal.getBoolean("ONLINE", true));
        // get(0) requires the close broadcast to be the first broadcast the application sent in
        // this test.
        assertEquals("android.intent.action.SIGNUP.CLOSE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activation.isFinishing());
    }

    @Test
    public void signUpCloseBroadcastFinishesOpenSignUp() {
        // Empty fields make sign-up show a dialog and stay open, so only the broadcast below can
        // finish it.
        UserRegisterActivity signUp = submit("", "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Sent from the application and delivered when the looper idles, to the receiver the open
        // sign-up screen listens with.
        app.sendBroadcast(new Intent("android.intent.action.SIGNUP.CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(signUp.isFinishing());
    }

    @Test
    public void formRulesRefuseBadEmailAndPassword() {
        // An address of this shape is refused as an email, so nothing starts and the
        // str_valid_email toast appears.
        assertNull(shadowOf(submit("a@b.c", "secret12")).getNextStartedActivity());
        assertEquals(app.getString(R.string.str_valid_email), ShadowToast.getTextOfLatestToast());
        // A five-character password is refused with str_password_short, while the eight characters
        // used above pass.
        assertNull(shadowOf(submit("bob@mail.example", "12345")).getNextStartedActivity());
        assertEquals(app.getString(R.string.str_password_short), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activationWithoutCodeAsksForIt() {
        // The intent is built by hand with the USERNAME, PASSWORD and SUCCESS_INFO extras, so
        // activation can be tested without going through sign-up.
        Intent intent = new Intent("android.intent.action.FOX_SUCCEED").putExtra("USERNAME", "bob@mail.example")
                .putExtra("PASSWORD", "secret12").putExtra("SUCCESS_INFO", R.string.msg_register_inactive);
        RegisterSucceed activation = Robolectric.buildActivity(RegisterSucceed.class, intent).setup().get();

        // No code is typed. The alert is read straight after the click, so it is shown during the
        // click itself.
        activation.findViewById(R.id.button_enter_code).performClick();

        assertEquals(app.getString(R.string.msg_enter_valide_code),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_alert_message)).getText().toString());
        // A refused code leaves the activation screen open.
        assertFalse(activation.isFinishing());
    }
}
