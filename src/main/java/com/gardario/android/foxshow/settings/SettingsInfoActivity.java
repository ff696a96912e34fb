/*
 * Shows the preference hierarchy from the preferences_settings XML; PreferenceActivity persists
 * each change itself, so no saving code is needed here.
 */
package com.gardario.android.foxshow.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.gardario.android.tvutalkshow.R;

/**
 * The settings screen ("android.intent.action.FOX_TVU_SETTINGS"): the app's preferences, saved as they are changed.
 */
public class SettingsInfoActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_settings);
    }
}
