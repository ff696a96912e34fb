/*
 * Runs the first step of sign-up: it collects an email and password, checks them locally and
 * registers the account through the native engine on a background thread. Text watchers copy each
 * field into the email and password fields as the user types, and RegisterTask reads those fields,
 * hashing the password before the native call. On a "Success" reply it opens the activation screen
 * with the email, the typed password and a message resource id, then finishes. A receiver
 * registered in onCreate and removed in onDestroy also finishes this screen when the activation
 * screen broadcasts its close action.
 */
package com.gardario.android.foxshow.chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

/**
 * The register user account class.
 */
public class UserRegisterActivity extends AppCompatActivity {

    private static final String TAG = "TVUChatUserRegister";

    private DialogHelper dialogHelper;

    /**
     * Handle to the latest registration task, kept so that onDestroy or cancelling the progress
     * dialog can stop it.
     */
    private RegisterTask registerTask;

    private EditText emailInput;

    private EditText passwordInput;

    private Button submitButton;

    private TextView linkText;

    /**
     * Updated on every edit by the text watcher, so it holds the current field text. It stays null
     * until the first edit, which the blank check treats as empty.
     */
    private String email;

    private String password;

    /**
     * Finishes this screen when the sign-up close action arrives. The isDestroyed check skips
     * finish() for a screen that is already gone.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SIGNUP.CLOSE".equals(intent.getAction())) {
                if (!isDestroyed()) {
                    finish();
                }
                Logger.debug(TAG, "receive broadcast to finish signup activity!");
            }
        }
    };

    /**
     * Cancels only a task in RUNNING state; cancel(true) may interrupt the worker thread, whose
     * isCancelled check then returns null.
     */
    private void cancelRegisterTask() {
        if (registerTask != null
                && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
            registerTask.cancel(true);
            registerTask = null;
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        TextView tv = (TextView) toolbar
                .findViewById(R.id.activity_toolbar_title);
        tv.setText(R.string.sign_up);
        tv.setVisibility(View.VISIBLE);

        if (actionBar != null) {
            actionBar.setElevation(0.4f);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Starts the activation screen through an action limited to this package. The extras match
     * what RegisterSucceed reads in onCreate, and info is a string resource id that
     * RegisterSucceed formats with the email.
     */
    private void openSucceedActivity(String email, String password, int info) {
        Intent intent = new Intent("android.intent.action.FOX_SUCCEED");
        intent.setPackage(getPackageName());
        intent.putExtra("USERNAME", email);
        intent.putExtra("PASSWORD", password);
        intent.putExtra("SUCCESS_INFO", info);
        startActivity(intent);
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Back and the toolbar home button both close the screen through finishActivity.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvu_anywhere_register);
        getIntent();

        dialogHelper = new DialogHelper(this);
        Logger.debug(TAG, "onCreate");

        emailInput = (EditText) findViewById(R.id.register_email);
        emailInput.getBackground().setColorFilter(
                getResources().getColor(R.color.default_bg_color),
                PorterDuff.Mode.SRC_IN);
        // Each change stores the full text and sets the colour back to black, undoing the red set
        // by a failed check.
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                email = s.toString();
                emailInput.setTextColor(getResources().getColor(
                        dji.ux.R.color.black));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordInput = (EditText) findViewById(R.id.register_password);
        passwordInput.getBackground().setColorFilter(
                getResources().getColor(R.color.default_bg_color),
                PorterDuff.Mode.SRC_IN);
        // Works like the email watcher: it keeps password current and clears the red error colour.
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                password = s.toString();
                passwordInput.setTextColor(getResources().getColor(
                        dji.ux.R.color.black));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        submitButton = (Button) findViewById(R.id.submit_sign_up);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().logClick(Integer.valueOf(R.id.submit_sign_up));

                Logger.debug(TAG, "email: " + email);
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    dialogHelper.createAlertDialog(R.string.title_register_error,
                            R.string.msg_field_blank).show();
                } else if (email.length() < 6 || email.length() > 32) {
                    emailInput.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(UserRegisterActivity.this, getString(R.string.str_valid_email), Toast.LENGTH_LONG).show();
                } else if (!TvuUtils.isValidEmail(email)) {
                    emailInput.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(UserRegisterActivity.this, getString(R.string.str_valid_email), Toast.LENGTH_LONG).show();
                } else if (password.length() < 6) {
                    passwordInput.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(UserRegisterActivity.this, getString(R.string.str_password_short), Toast.LENGTH_SHORT).show();
                }  else if (password.length() > 32) {
                    passwordInput.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(UserRegisterActivity.this, getString(R.string.str_password_long), Toast.LENGTH_SHORT).show();
                } else {
                    // Each valid press creates a new task and replaces the previous handle.
                    registerTask = new RegisterTask();
                    registerTask.execute();
                }
            }
        });

        linkText = (TextView) findViewById(R.id.register_linkable_text);
        // LinkMovementMethod makes the links in the HTML-rendered text respond to taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());

        linkText.setText(Html.fromHtml(getResources().getString(R.string.notification_sign_up)));

        setupToolbar((Toolbar) findViewById(R.id.register_toolbar));
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this screen.
        IntentFilter closeFilter = new IntentFilter(
                "android.intent.action.SIGNUP.CLOSE");
        registerReceiver(closeReceiver, closeFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "call onDestroy()");
        // The receiver is removed before the task is cancelled, so no close broadcast reaches a
        // destroyed screen.
        unregisterReceiver(closeReceiver);
        cancelRegisterTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Registers email and password with the engine off the UI thread, then routes the reply on the
     * UI thread.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {

        private String errorInfo = null;
        /**
         * Each task builds its own dialog, and onPreExecute attaches the cancel listener to it.
         */
        private ProgressDialog progressDialog = dialogHelper.createProgressDialog();


        @Override
        protected String doInBackground(Void... args) {
            byte[] error_info = new byte[64];
            // Only this SHA-512 hex digest is sent to the engine, while openSucceedActivity later
            // receives the typed text.
            String pwd = TvuUtils.sha512Hex(password);

            TVUEngine.getInstance().native_chat_register(email, pwd, error_info);
            // Trimming strips the zero bytes the engine leaves after its reply in the 64-byte
            // buffer, and an untouched buffer becomes an empty string.
            errorInfo = new String(error_info).trim();
            Logger.debug(TAG, "error_info :" + errorInfo);
            if (isCancelled()) {
                Logger.debug(TAG, "had cancelled task!");
                return null;
            }
            return errorInfo;
        }

        @Override
        protected void onPostExecute(String result) {
            dialogHelper.dismissProgressDialog();
            // A null result from a cancelled run, or an empty reply, only dismisses the progress
            // dialog.
            if (isCancelled() || TextUtils.isEmpty(result)) {
                Logger.debug(TAG, "had cancelled or string is null!");
                return;
            }
            // Success opens the activation screen and finishes this one. Any other reply clears
            // the password field and shows a fixed failure alert rather than the engine's text.
            if (result.equalsIgnoreCase("Success")) {
                Logger.debug(TAG, "user register success!");
                openSucceedActivity(email, password,
                        R.string.msg_register_inactive);
                finish();

            } else {
                Logger.debug(TAG, "user register failed!");
                passwordInput.setText(null);
                dialogHelper.createAlertDialog(R.string.title_register_error,
                        R.string.msg_register_failed).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.debug(TAG, "call onCancelled()");
        }

        @Override
        protected void onPreExecute() {
            // The listener is set before the dialog is shown, so cancelling the dialog stops this
            // registration.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelRegisterTask();
                }
            });

            dialogHelper.showProgressDialog();
        }
    }
}
