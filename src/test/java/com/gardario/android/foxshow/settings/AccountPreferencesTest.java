package com.gardario.android.foxshow.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings rows open the settings screen and the scanner by their actions; the settings screen saves its values. */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Clicks a row placed on the settings screen and returns the intent it starts. */
    private Intent click(String key) {
        SettingsInfoActivity screen = Robolectric.buildActivity(SettingsInfoActivity.class).setup().get();
        AccountPreferences row = new AccountPreferences(screen, Robolectric.buildAttributeSet().build());
        row.setKey(key);
        row.onPreferenceClick(row);
        return shadowOf(screen).getNextStartedActivity();
    }

    private String target(Intent intent) {
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void settingsRowOpensSettingsScreenWhichSavesWhatItShows() {
        Intent intent = click("pref_settings_key");
        assertEquals(SettingsInfoActivity.class.getName(), target(intent));

        SettingsInfoActivity screen = Robolectric.buildActivity(SettingsInfoActivity.class, intent).setup().get();
        String key = screen.getString(R.string.str_key_devicename_pref);
        EditTextPreference name = (EditTextPreference) screen.findPreference(key);
        name.setText("Studio cam");

        assertEquals("Studio cam", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
    }

    @Test
    public void tokenRowOpensScannerWithItsFrameSize() {
        Intent intent = click("pref_token_key");

        assertEquals("com.google.zxing.client.android.CaptureActivity", target(intent));
        assertEquals(800, intent.getIntExtra("SCAN_WIDTH", 0));
        assertEquals(800, intent.getIntExtra("SCAN_HEIGHT", 0));
    }

    @Test
    public void panModeDialogSavesTheCheckedMode() {
        SettingsInfoActivity screen = Robolectric.buildActivity(SettingsInfoActivity.class).setup().get();
        CustomDialogPreference panMode = new CustomDialogPreference(screen);
        panMode.setKey(screen.getString(R.string.str_key_pan_mode_pref));
        panMode.setDefaultValue(screen.getString(R.string.pan_mode_manual));
        screen.getPreferenceScreen().addPreference(panMode);
        shadowOf(Looper.getMainLooper()).idle();

        int row = screen.getPreferenceScreen().getPreferenceCount() - 1;
        screen.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = panMode.getDialog();
        ((RadioButton) dialog.findViewById(R.id.rb_auto)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Auto", panMode.getValue());
        assertEquals("Auto", PreferenceManager.getDefaultSharedPreferences(app).getString(panMode.getKey(), null));
    }
}
