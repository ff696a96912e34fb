/*
 * Drives a bottom settings panel of six actions, and each action can be reached from an icon view
 * and a matching text view. The constructor binds all twelve views and registers the panel as
 * their single click listener. onClick logs the clicked view id, then by that id starts an
 * activity, opens a dialog or calls a shared manager, and finally closes the hosting popup window.
 * The popup is supplied separately through setPopupWindow. Code outside the panel switches the
 * sign-in label and icon through the two state methods.
 */
package com.gardario.android.foxshow.bottomPanel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.gardario.android.foxshow.chat.AccountLoginActivity;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.AboutView;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.settings.AlertInfoActivity;
import com.gardario.android.foxshow.settings.SettingsInfoActivity;
import com.gardario.android.foxshow.stream.StreamDialog;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.tvutalkshow.R;

public class BottomSettingPanel implements View.OnClickListener {

    private AppCompatImageView settingsIcon;
    private TextView settingsText;
    private AppCompatImageView alertIcon;
    private TextView alertText;
    private AppCompatImageView streamIcon;
    private TextView streamText;
    private TextView mmaIcon;
    private TextView mmaText;
    private AppCompatImageView aboutIcon;
    private TextView aboutText;
    private AppCompatImageView signInIcon;
    private TextView signInText;

    /**
     * Built on the first About click and reused after that, so the about view is created only once
     * per panel.
     */
    private Dialog aboutDialog;

    Context context;
    /**
     * Stays null until setPopupWindow is called, and while it is null dismissPopup returns without
     * doing anything.
     */
    private PopupWindow popupWindow;

    public BottomSettingPanel(Context context, View view) {
        this.context = context;
        bindViews(view);
    }

    /**
     * Only the positive button resets the label to the sign-in text and ends the session. The
     * negative button just closes the dialog.
     */
    private void showLogoutConfirm(String account) {
        new AlertDialog.Builder(context).setTitle(R.string.title_logout_info).setMessage("Account: " + account)
                .setPositiveButton(R.string.alert_yes, (dialog, which) -> {
                    signInText.setText(R.string.sign_in);
                    SessionManager.logout();
                }).setNegativeButton(R.string.alert_no, null).show();
    }

    private void dismissPopup() {
        if (popupWindow == null) {
            return;
        }
        // The popup is dismissed only when this runs on the main thread, so a call from any other
        // thread leaves it showing.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            popupWindow.dismiss();
        }
    }

    private void showAboutDialog() {
        if (aboutDialog == null) {
            aboutDialog = new AlertDialog.Builder(context).setView(new AboutView(context, null).getAboutView())
                    .setTitle(context.getString(R.string.menu_about)).create();
        }
        aboutDialog.show();
    }

    /**
     * Sets the label to the sign_out string and the icon to the sign-out drawable, while
     * showSignedInState sets the opposite pair.
     */
    public void showSignedOutState() {
        signInText.setText(R.string.sign_out);
        signInIcon.setImageDrawable(context.getDrawable(R.drawable.ic_bottom_setting_sign_out));
    }

    /**
     * Each action's icon and text share this listener, so either view triggers the same case in
     * onClick. Every id must exist in the given layout, because findViewById returns null for a
     * missing one and the setOnClickListener call that follows then throws.
     */
    public void bindViews(View view) {
        settingsIcon = view.findViewById(R.id.bottom_setting_settings);
        settingsIcon.setOnClickListener(this);
        settingsText = view.findViewById(R.id.text_settings);
        settingsText.setOnClickListener(this);
        alertIcon = view.findViewById(R.id.bottom_setting_alert);
        alertIcon.setOnClickListener(this);
        alertText = view.findViewById(R.id.text_alert);
        alertText.setOnClickListener(this);
        streamIcon = view.findViewById(R.id.bottom_setting_stream);
        streamIcon.setOnClickListener(this);
        streamText = view.findViewById(R.id.text_stream);
        streamText.setOnClickListener(this);
        mmaIcon = view.findViewById(R.id.bottom_setting_mma);
        mmaIcon.setOnClickListener(this);
        mmaText = view.findViewById(R.id.text_mma);
        mmaText.setOnClickListener(this);
        aboutIcon = view.findViewById(R.id.bottom_setting_about);
        aboutIcon.setOnClickListener(this);
        aboutText = view.findViewById(R.id.text_about);
        aboutText.setOnClickListener(this);
        signInIcon = view.findViewById(R.id.bottom_setting_signin);
        signInIcon.setOnClickListener(this);
        signInText = view.findViewById(R.id.text_signin);
        signInText.setOnClickListener(this);
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public void showSignedInState() {
        signInText.setText(R.string.sign_in);
        signInIcon.setImageDrawable(context.getDrawable(R.drawable.ic_bottom_setting_sign_in));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every click is logged, including clicks whose id matches no case below.
        AnalyticsTracker.getInstance().logClick(id);
        switch (id) {
            case R.id.bottom_setting_settings:
            case R.id.text_settings:
                context.startActivity(new Intent(context, SettingsInfoActivity.class));
                break;
            case R.id.bottom_setting_alert:
            case R.id.text_alert:
                context.startActivity(new Intent(context, AlertInfoActivity.class));
                break;
            case R.id.bottom_setting_stream:
            case R.id.text_stream:
                // Streaming requires a signed-in account; keep the popup open otherwise
                if (!SessionManager.isLoggedIn()) {
                    StreamManager.getInstance().showError(context.getString(R.string.stream_login_alert));
                    return;
                }
                StreamManager.getInstance().fetchDestinationList();
                new StreamDialog(context).show();
                break;
            case R.id.bottom_setting_mma:
            case R.id.text_mma:
                MediaMindController.getInstance().requestStoryList();
                break;
            case R.id.bottom_setting_about:
            case R.id.text_about:
                showAboutDialog();
                break;
            case R.id.bottom_setting_signin:
            case R.id.text_signin:
                if (SessionManager.isLoggedIn()) {
                    // The stored username defaults to an empty string when it is absent, which
                    // gives the message "Account: ".
                    showLogoutConfirm(context.getSharedPreferences("personal_data", Context.MODE_PRIVATE).getString("USERNAME", ""));
                } else {
                    context.startActivity(new Intent(context, AccountLoginActivity.class));
                }
                break;
        }
        // Reached by every branch except the stream case that returns early, and also by ids that
        // no case matches.
        dismissPopup();
    }
}
