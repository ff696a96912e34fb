/*
 * A settings row with a custom layout that handles its own clicks. When its view is created it
 * shows a star icon for three known keys. A click starts an activity through an implicit intent
 * action chosen by the same keys: the settings key opens settings, the token key opens a scanner,
 * and the upload key opens upload.
 */
package com.gardario.android.foxshow.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardario.android.tvutalkshow.R;

public class AccountPreferences extends Preference implements Preference.OnPreferenceClickListener {

    /**
     * Kept so that onPreferenceClick can start activities from the preference's context.
     */
    private Context context;
    private ImageView iconView;
    private View view;

    public AccountPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setLayoutResource(R.layout.settings_pref_item);
        setOnPreferenceClickListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        view = super.onCreateView(parent);
        iconView = (ImageView) view.findViewById(android.R.id.icon);
        // All three keys currently get the same icon; rows with any other key keep the icon from
        // the layout.
        if ("pref_upload_key".equals(getKey())) {
            iconView.setImageResource(android.R.drawable.btn_star);
        } else if ("pref_token_key".equals(getKey())) {
            iconView.setImageResource(android.R.drawable.btn_star);
        } else if ("pref_settings_key".equals(getKey())) {
            iconView.setImageResource(android.R.drawable.btn_star);
        }
        return view;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        if ("pref_settings_key".equals(preference.getKey())) {
            intent.setAction("android.intent.action.FOX_TVU_SETTINGS");
        } else if ("pref_token_key".equals(preference.getKey())) {
            intent.setAction("com.android.TALK_SHOW_SCAN");
            // The scanner receives an 800 by 800 scan area through these extras.
            intent.putExtra("SCAN_WIDTH", 800);
            intent.putExtra("SCAN_HEIGHT", 800);
        } else if ("pref_upload_key".equals(preference.getKey())) {
            intent.setAction("android.intent.action.FOX_TVU_UPLOAD");
        }
        // For a key other than the three handled ones, the intent has no action.
        context.startActivity(intent);
        // Returning true marks the click as handled.
        return true;
    }
}
