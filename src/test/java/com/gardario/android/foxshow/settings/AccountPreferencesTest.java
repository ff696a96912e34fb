/*
 * Drives SettingsInfoActivity through list-item clicks. For account rows it reads the activity
 * each click starts and resolves it against the manifest. For the pan mode row it checks a radio
 * button in the row's dialog and reads the stored value.
 */
package com.gardario.android.foxshow.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen's account rows open the settings screen and the scanner by their actions; its pan mode row saves the mode. */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps a row of the settings screen. */
    private static void tap(SettingsInfoActivity screen, Preference row) {
        // Uses the row's order as its list position, so this works only while the two match.
        // Idling the main looper runs whatever the click queued.
        screen.getListView().performItemClick(null, row.getOrder(), row.getOrder());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an account row of the settings screen and returns the intent it starts. */
    private Intent click(String key) {
        SettingsInfoActivity screen = Robolectric.buildActivity(SettingsInfoActivity.class).setup().get();
        tap(screen, screen.findPreference(key));
        // Takes the intent started by the click from the shadow; a fresh screen per call keeps the
        // two clicks apart.
        return shadowOf(screen).getNextStartedActivity();
    }

    private String target(Intent intent) {
        // Resolves through the package manager with flags 0, so the intent's action must be
        // declared in the manifest.
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void settingsRowOpensSettingsScreenTokenRowTheScannerWithItsFrameSize() {
        assertEquals(SettingsInfoActivity.class.getName(), target(click("pref_settings_key")));
        Intent intent = click("pref_token_key");

        assertEquals("com.google.zxing.client.android.CaptureActivity", target(intent));
        // The scanner is asked for an 800 by 800 frame.
        assertEquals(800, intent.getIntExtra("SCAN_WIDTH", 0));
        assertEquals(800, intent.getIntExtra("SCAN_HEIGHT", 0));
    }

    @Test
    public void panModeDialogSavesTheCheckedMode() {
        SettingsInfoActivity screen = Robolectric.buildActivity(SettingsInfoActivity.class).setup().get();
        CustomDialogPreference panMode = (CustomDialogPreference) screen.findPreference(screen.getString(R.string.str_key_pan_mode_pref));
        // With nothing stored yet, the row's summary shows the manual mode.
        assertEquals("Manual", panMode.getSummary());

        tap(screen, panMode);
        Dialog dialog = panMode.getDialog();
        ((RadioButton) dialog.findViewById(R.id.rb_auto)).setChecked(true);
        // Runs the work queued on the main looper by the check change before the value is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Auto", panMode.getValue());
        assertEquals("Auto", PreferenceManager.getDefaultSharedPreferences(app).getString(panMode.getKey(), null));
    }
}
