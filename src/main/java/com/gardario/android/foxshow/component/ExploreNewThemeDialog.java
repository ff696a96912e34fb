package com.gardario.android.foxshow.component;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.tvutalkshow.R;

/**
 * Shows a fixed-size, non-cancelable prompt inviting the user to try a new theme. Views are wired
 * in onCreateView, while the default SharedPreferences and the window size are set in onResume, so
 * preferences is only non-null once the fragment has resumed. The close button dismisses the
 * fragment, and the explore button opens a second confirmation dialog whose apply button stores
 * the theme flags and then asks the app to restart. The opt-out checkbox writes its inverse
 * straight into the app preferences on every change.
 */
public class ExploreNewThemeDialog extends DialogFragment implements View.OnClickListener {

    private CheckBox ignoreCheckBox;
    private TextView ignoreHint;

    private SharedPreferences preferences;

    /**
     * Use this factory rather than the constructor so the no-title style is applied before the
     * dialog is created; theme 0 lets the style pick its default theme.
     */
    public static ExploreNewThemeDialog newInstance() {

        ExploreNewThemeDialog dialog = new ExploreNewThemeDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    /**
     * Posts a notification with id 16 telling the user the app will restart, then sends the
     * DELAY_RESTART_APP broadcast; the restart itself happens in whichever receiver handles that
     * action.
     */
    private void restartApp() {
        TvuUtils.sendNotification(getActivity(), 16, R.drawable.ic_launcher, getActivity().getString(R.string.str_title_restart_app), getActivity().getString(R.string.str_message_restart_app));
        getActivity().sendBroadcast(new Intent("DELAY_RESTART_APP"));
    }

    private AlertDialog buildConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.str_prompt)
                .setMessage(R.string.str_enable_new_theme)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_apply, (dialog, which) -> {
                    // Both flags are written before restartApp so they are already stored when the
                    // app comes back up; preferences was loaded in onResume.
                    preferences.edit().putBoolean(getString(R.string.str_key_new_theme), true).apply();
                    TVUApplication.getPrefs().edit().putBoolean("SHOW_GUIDE_IN_NEW_THEME", true).apply();
                    restartApp();
                });

        AlertDialog alertDialog = builder.create();
        // The confirmation can only be left through its two buttons.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onClick(View v) {

        AnalyticsTracker.getInstance().logClick(v.getId());

        switch (v.getId()) {

            case R.id.iv_cancel_explore:
                dismiss();
                break;
            case R.id.btn_explore_now:
                AlertDialog alertDialog = buildConfirmDialog();
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.explore_new_theme, container, false);
        view.findViewById(R.id.iv_cancel_explore).setOnClickListener(this);
        view.findViewById(R.id.btn_explore_now).setOnClickListener(this);

        ignoreCheckBox = view.findViewById(R.id.cb_ignore_explore);
        ignoreHint = view.findViewById(R.id.tv_ignore_hint);
        ignoreCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsTracker.getInstance().logClick(R.id.cb_ignore_explore);
            ignoreHint.setTextColor(getResources().getColor(isChecked ? R.color.bottom_control_green : R.color.light_grey));
            // Checked means the user opted out, so the stored value is the inverse: checking
            // writes false and unchecking writes true.
            TVUApplication.getPrefs().edit().putBoolean("SHOW_EXPLORE_THEME_DIALOG", !isChecked).apply();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int dialogWidth = DensityUtil.dpToPx(getActivity(), 270.0F);
        int dialogHeight = DensityUtil.dpToPx(getActivity(), 240.0F);
        // Back presses and outside taps are ignored, so the close button is the only way out short
        // of confirming.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // The size is applied here because the dialog window exists by the time the fragment
        // resumes; 270 by 240 dp is converted to pixels for the current screen density.
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
}
