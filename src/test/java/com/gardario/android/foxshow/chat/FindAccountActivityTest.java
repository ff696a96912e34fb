/*
 * Opens FindAccountActivity with its forgot-password action, types an address, presses search and
 * reads the message dialog that follows. AsyncTask work runs inline and the main looper is idled,
 * so the request and its result dialog are done before search returns. A found account is
 * confirmed with the positive button, which is expected to finish the screen. Empty and malformed
 * addresses each get their own message and are not sent.
 */
package com.gardario.android.foxshow.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Forgot password: the account service is asked by e-mail; a found account ends the screen's task. */
@RunWith(RobolectricTestRunner.class)
public class FindAccountActivityTest {

    private FindAccountActivity search(String email) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FindAccountActivity screen = Robolectric.buildActivity(FindAccountActivity.class,
                new Intent("android.intent.action.FOX_FINDPASSWORD")).setup().get();
        ((EditText) screen.findViewById(R.id.search_email)).setText(email);
        screen.findViewById(R.id.button_search_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String message() {
        // Reads the text_alert_message view of the latest dialog, which both the found message and
        // the error messages use.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_alert_message)).getText().toString();
    }

    @Test
    public void foundAccountDialogFinishesTheTask() {
        FindAccountActivity screen = search("anna@mail.example");

        assertEquals(screen.getString(R.string.msg_account_found), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect is posted, so the looper runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyOrInvalidEmailIsNotSent() {
        FindAccountActivity screen = search("");
        // An empty address and one without "@" get different messages.
        assertEquals(screen.getString(R.string.msg_enter_valide_email), message());

        screen = search("anna.mail.example");
        assertEquals(screen.getString(R.string.str_valid_email), message());
        assertFalse(screen.isFinishing());
    }
}
