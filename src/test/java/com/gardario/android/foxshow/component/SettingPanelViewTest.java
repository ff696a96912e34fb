/*
 * These tests build the settings panel inside a bare activity and drive it the way a user would. A
 * touch-up on a row opens an AlertDialog of options, and a click on an option writes a value into
 * the "av_config_pre" preferences. A newly built panel then shows that value, so the stored
 * preference, not the old view, is what carries the choice. The resolution list is rebuilt from a
 * camera mask before each resolution test. Ten clicks on the blank button open a hidden server
 * form, whose positive button saves to the "CONFIGURATION" preferences only when no field is
 * blank.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J1/J2: the settings panel stores the chosen values and the hidden form saves the server addresses. */
@RunWith(RobolectricTestRunner.class)
public class SettingPanelViewTest {
    private Activity activity;
    private SettingPanelView panel;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the panel is attached to
        // a resumed window; the activity is passed both as the context and as the third
        // constructor argument.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new SettingPanelView(activity, null, activity);
        activity.setContentView(panel);
    }

    /**
     * Sends a lone ACTION_UP at (1, 1) with no DOWN before it; the tests below show that this
     * alone opens a row's option dialog.
     */
    private static void tapUp(View row) {
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Ten quick taps on the blank button open the server form. */
    private AlertDialog openForm() {
        // The ten clicks run back to back without idling the looper, and the form is then taken as
        // the latest AlertDialog shown.
        View blank = panel.findViewById(R.id.button_blank);
        for (int i = 0; i < 10; i++) {
            blank.performClick();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void chosenFramerateIsStoredAndShownByTheNextPanel() {
        tapUp(panel.findViewById(R.id.framerate_LinearLayout));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Options are found by ids 0, 1 and so on: findViewById(0) returns the first option, here
        // the 15p one.
        TextView option15 = (TextView) dialog.findViewById(0);
        assertEquals(activity.getString(R.string.framerate_values_15p), option15.getText().toString());
        option15.performClick();

        assertFalse(dialog.isShowing());
        SharedPreferences av = activity.getSharedPreferences("av_config_pre", 0);
        // The 15p option is first in the list and is stored as 0; the default of -1 makes the
        // check fail if nothing was written.
        assertEquals(0, av.getInt("framerate", -1));
        // A second panel is built here, so its value text can only have come from the stored
        // preference.
        String shown = ((TextView) new SettingPanelView(activity, null, activity)
                .findViewById(R.id.framerate_value)).getText().toString();
        assertEquals(activity.getString(R.string.framerate_values_15p), shown);
    }

    @Test
    public void resolutionOptionsFollowTheCameraMaskAndTheChoiceIsStoredByName() {
        // With mask 0x0C the list holds 1080P and then 720P, and 720P starts checked; 1080P is
        // first yet is stored as 3, so the stored value is not the list position.
        SettingPanelView.buildResolutionList(activity, 0x0C);
        tapUp(panel.findViewById(R.id.resolution_LinearLayout));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioButton first = (RadioButton) dialog.findViewById(0);
        RadioButton second = (RadioButton) dialog.findViewById(1);
        assertEquals("1080P", first.getText().toString());
        assertEquals("720P", second.getText().toString());
        assertTrue(second.isChecked());

        first.performClick();
        assertEquals(3, activity.getSharedPreferences("av_config_pre", 0).getInt("resolution", -1));
        // The existing panel's value text changes as soon as the option is clicked, with no
        // rebuild.
        assertEquals("1080P", ((TextView) panel.findViewById(R.id.resolution_value)).getText().toString());
    }

    @Test
    public void the4kChoiceIsStoredAndShownByTheNextPanel() {
        // With mask 0x104 the first option is 4K, stored as 5, which again differs from its
        // position 0.
        SettingPanelView.buildResolutionList(activity, 0x104);
        tapUp(panel.findViewById(R.id.resolution_LinearLayout));
        RadioButton fourK = (RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(0);
        assertEquals("4K", fourK.getText().toString());

        fourK.performClick();
        assertEquals(5, activity.getSharedPreferences("av_config_pre", 0).getInt("resolution", -1));
        assertEquals("4K", ((TextView) new SettingPanelView(activity, null, activity)
                .findViewById(R.id.resolution_value)).getText().toString());
    }

    @Test
    public void tenQuickTapsOpenTheFormWhoseApplySavesTheAddresses() {
        AlertDialog form = openForm();
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.text_peerservice_ip)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.text_peerservice_port)).setText("4100");
        ((EditText) form.findViewById(R.id.text_tvume)).setText("http://127.0.0.1:4101/me");
        // After the positive click the main looper is idled, so posted work such as the dismiss
        // and the follow-up dialog runs before the checks.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences config = activity.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", config.getString("PEER_SERVICE_IP", null));
        // The port text "4100" is stored as an int, not as a string.
        assertEquals(4100, config.getInt("PEER_SERVICE_PORT", 0));
        assertEquals("http://127.0.0.1:4101/me", config.getString("TVUME_URL", null));
        assertFalse(form.isShowing());
        // The restart message is compared only when more than one dialog has been shown; otherwise
        // null is compared with the expected string and the test fails.
        assertEquals(activity.getString(R.string.str_restart),
                ShadowAlertDialog.getShownDialogs().size() > 1
                        ? shadowMessage(ShadowAlertDialog.getLatestAlertDialog()) : null);
    }

    @Test
    public void formWithABlankFieldSavesNothing() {
        AlertDialog form = openForm();
        ((EditText) form.findViewById(R.id.text_peerservice_ip)).setText("10.1.1.1");
        ((EditText) form.findViewById(R.id.text_tpc)).setText("  ");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Please fill in the blank item", ShadowToast.getTextOfLatestToast());
        SharedPreferences config = activity.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        // Not even the filled IP field is saved, so the form checks every field before it writes
        // anything.
        assertFalse(config.contains("PEER_SERVICE_IP"));
    }

    /**
     * The message is read through the Robolectric shadow because AlertDialog has no public getter
     * for it.
     */
    private static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
