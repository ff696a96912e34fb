/*
 * Checks WaitingDialog. showWithMessage shows the prompt, and a second call while it is showing
 * keeps the first text. dismissIfShowing hides the dialog and is harmless when called again on a
 * hidden one. A show after dismissal takes the new text.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15: the waiting dialog shows its prompt while a request runs and keeps the first prompt. */
@RunWith(RobolectricTestRunner.class)
public class WaitingDialogTest {
    @Test
    public void showsPromptUntilDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaitingDialog dialog = new WaitingDialog(activity);

        dialog.showWithMessage("Pairing in progress");
        assertTrue(dialog.isShowing());
        dialog.showWithMessage("Second");
        assertEquals("Pairing in progress", dialog.getPromptText());

        dialog.dismissIfShowing();
        assertFalse(dialog.isShowing());
        // A second dismiss on a hidden dialog must not throw or change anything, and the next show
        // must still work.
        dialog.dismissIfShowing();
        dialog.showWithMessage("Again");
        assertEquals("Again", dialog.getPromptText());
    }
}
