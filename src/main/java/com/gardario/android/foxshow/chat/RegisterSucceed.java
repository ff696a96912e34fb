/*
 * Runs the second step of sign-up: it shows a confirmation text built from the intent extras and
 * lets the user submit the activation code sent by email or ask for the code again. Each action
 * starts an AsyncTask that calls the native engine on a background thread with the email (and
 * code) and reads back a status string, which is handled on the UI thread. An activation reply of
 * "Success" saves the credentials, broadcasts a close signal to the sign-up screen and finishes.
 * The email, code and password fields are shared between the UI thread and those tasks, and
 * onDestroy cancels any task still running.
 */
package com.gardario.android.foxshow.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

/**
 * Anywhere user account active class.
 */
public class RegisterSucceed extends AppCompatActivity {

    private static final String TAG = "TVUChatRegisterSucceed";

    /**
     * Handle to the latest activation task, kept so that onDestroy or cancelling the progress
     * dialog can stop it; every valid button press replaces it.
     */
    private EnterCodeTask enterCodeTask;

    /**
     * Handle to the latest resend task; every release on the resend text that has an email
     * replaces it.
     */
    private ResendCodeTask resendCodeTask;

    private TextView successText;

    private TextView resendText;

    private EditText codeInput;

    private Button emailInput;

    /**
     * Set only from the USERNAME extra in onCreate and read by both background tasks.
     */
    private String email;

    /**
     * Read from codeInput on each button press just before EnterCodeTask starts, so the task sees
     * that press's value.
     */
    private String activeCode;

    /**
     * Taken from the PASSWORD extra and used here only when saving credentials after a successful
     * activation.
     */
    private String password;

    private DialogHelper dialogHelper;

    private ProgressDialog progressDialog;

    private SharedPreferences prefs;

    private Intent intent;

    /**
     * Cancels only a task in RUNNING state and leaves a PENDING or FINISHED task as it is.
     * cancel(true) may interrupt the worker thread, and doInBackground then returns null through
     * its isCancelled check.
     */
    private void cancelEnterCodeTask() {
        if (enterCodeTask != null
                && enterCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            enterCodeTask.cancel(true);
            enterCodeTask = null;
            Logger.debug(TAG, "call cancellEnterCodeTask()");
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        TextView tv = (TextView) toolbar
                .findViewById(R.id.activity_toolbar_title);
        tv.setText(R.string.active_user);
        tv.setVisibility(View.VISIBLE);

        if (actionBar != null) {
            actionBar.setElevation(0.4f);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Writes the account into the personal_data preferences with ONLINE false and ISACTIVE true.
     * commit() writes synchronously on the calling thread, which is the UI thread when called from
     * onPostExecute, and its boolean result is ignored.
     */
    private void saveCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USERNAME", email);
        editor.putString("PASSWORD", password);
        editor.putBoolean("ONLINE", false);
        editor.putBoolean("ISACTIVE", true);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvu_anywhere_register_success);

        prefs = getSharedPreferences("personal_data", Context.MODE_PRIVATE);
        dialogHelper = new DialogHelper(this);
        progressDialog = dialogHelper.createProgressDialog();

        intent = getIntent();
        email = intent.getStringExtra("USERNAME");
        // SUCCESS_INFO is a string resource id chosen by the caller, and getString(0) throws
        // Resources.NotFoundException, so the extra must be present. The resource is used as a
        // format string whose specifier receives the email; for example, a text containing %s gets
        // the address in its place.
        int successInfo = intent.getIntExtra("SUCCESS_INFO", 0);
        String text = getResources().getString(successInfo);
        text = String.format(text, email);
        password = intent.getStringExtra("PASSWORD");

        codeInput = (EditText) findViewById(R.id.input_return_code);
        // SRC_IN keeps the shape of the input's background drawable but paints its pixels in the
        // default background colour.
        codeInput.getBackground().setColorFilter(
                getResources().getColor(R.color.default_bg_color),
                PorterDuff.Mode.SRC_IN);

        successText = (TextView) findViewById(R.id.text_success);
        successText.setText(text);

        resendText = (TextView) findViewById(R.id.text_resend_code);
        // Resend listens to raw touches rather than clicks so the text colour can change while it
        // is pressed. Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
        // listener.
        resendText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resendText
                                .setTextColor(getResources().getColor(R.color.default_bg_color));
                        break;
                    case MotionEvent.ACTION_UP:

                        Logger.debug(TAG, "active_email:" + email);

                        // With no email, no task starts, a toast is shown and false is returned.
                        // The text keeps its pressed colour because the reset below is skipped.
                        if (TextUtils.isEmpty(email)) {
                            Toast.makeText(RegisterSucceed.this,
                                    getString(R.string.str_email_empty), Toast.LENGTH_SHORT)
                                    .show();

                            return false;
                        }
                        // Restores the colour from the pressed tint, then starts a fresh
                        // ResendCodeTask on this release.
                        resendText.setTextColor(getResources().getColor(
                                dji.ux.R.color.black));
                        resendCodeTask = new ResendCodeTask();
                        resendCodeTask.execute();
                        break;
                }
                return true;
            }
        });

        emailInput = (Button) findViewById(R.id.button_enter_code);
        emailInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The code is read at press time and checked together with the email. If either is
                // empty, an alert is shown instead of starting the task.
                activeCode = codeInput.getText().toString();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(activeCode)) {
                    dialogHelper.createAlertDialog(R.string.title_active_error,
                            R.string.msg_enter_valide_code).show();
                } else {
                    Logger.debug(TAG, "active_email:" + email
                            + " ,active_code:" + activeCode);
                    enterCodeTask = new EnterCodeTask();
                    enterCodeTask.execute();
                }
            }
        });

        setupToolbar((Toolbar) findViewById(R.id.activation_toolbar));
    }

    /**
     * Cancels both tasks so their threads see isCancelled and return null. AsyncTask then runs
     * onCancelled instead of onPostExecute, so no result is applied to the closed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "call onDestroy()");
        cancelResendCodeTask();
        cancelEnterCodeTask();
    }

    /**
     * The toolbar's home button closes this screen, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends email and activeCode to the engine, turns the engine's byte-buffer reply into a status
     * string and acts on it on the UI thread.
     */
    private class EnterCodeTask extends AsyncTask<Void, Void, String> {

        private String errorInfo = null;

        @Override
        protected String doInBackground(Void... params) {
            // The engine writes its status text into this 64-byte buffer, and any unused bytes
            // stay zero. trim() removes every char up to the space character, including those
            // zeros, so "Success" followed by 57 zero bytes becomes exactly "Success". A buffer
            // left untouched becomes an empty string.
            byte[] error_info = new byte[64];
            TVUEngine.getInstance().native_chat_active_by_email(email,
                    activeCode, error_info);
            errorInfo = new String(error_info).trim();
            Logger.debug(TAG, "EnterCodeTask error_info :" + errorInfo);
            // The cancel check runs only after the native call returns, and a cancelled run yields
            // null.
            if (isCancelled()) {
                Logger.debug(TAG, "had cancelled task!");
                return null;
            }
            return errorInfo;
        }

        @Override
        protected void onPostExecute(String result) {
            dialogHelper.dismissProgressDialog();
            // A null or empty reply is dropped with only the progress dialog dismissed.
            if (isCancelled() || TextUtils.isEmpty(result)) {
                Logger.debug(TAG, "had cancelled task or string is null!");
                return;
            }
            // The comparison ignores case, so "SUCCESS" also counts as success. Any other reply is
            // shown to the user as it is.
            if (result.equalsIgnoreCase("Success")) {
                saveCredentials();
                // The broadcast is limited to this app's package and matches the filter
                // UserRegisterActivity registers, so that screen finishes too.
                Intent closeIntent = new Intent("android.intent.action.SIGNUP.CLOSE");
                closeIntent.setPackage(getPackageName());
                sendBroadcast(closeIntent);
                finish();
            } else {
                showError(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.debug(TAG, "call onCancelled()");
        }

        @Override
        protected void onPreExecute() {
            // The listener is set before the dialog is shown, so cancelling the dialog, for
            // example with back, cancels this task.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelEnterCodeTask();
                }
            });

            dialogHelper.showProgressDialog();
        }
    }

    /**
     * Clears the code field so that a rejected code must be typed again, then shows the engine's
     * reply text.
     */
    private void showError(String message) {
        codeInput.setText(null);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Follows the same flow as EnterCodeTask but sends only the email. On success it shows an
     * alert and keeps the screen open for code entry.
     */
    private class ResendCodeTask extends AsyncTask<Void, Void, String> {

        private String errorInfo = null;

        @Override
        protected String doInBackground(Void... params) {
            byte[] error_info = new byte[64];
            TVUEngine.getInstance().native_chat_resend_active_email(email, error_info);
            errorInfo = new String(error_info).trim();
            Logger.debug(TAG, "ResendCodeTask error_info :" + errorInfo);
            if (isCancelled()) {
                Logger.debug(TAG, "had cancelled task!");
                return null;
            }
            return errorInfo;
        }

        @Override
        protected void onPostExecute(String result) {
            dialogHelper.dismissProgressDialog();
            if (isCancelled() || TextUtils.isEmpty(result)) {
                Logger.debug(TAG, "had cancelld or string is null!");
                return;
            }
            // On success the screen stays open for the new code, while a failure clears the code
            // field through showError.
            if (result.equalsIgnoreCase("Success")) {
                dialogHelper.createAlertDialog(R.string.title_resend_success,
                        R.string.msg_resend_code).show();
            } else {
                showError(result);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.debug(TAG, "call onCancelled()");
        }

        @Override
        protected void onPreExecute() {
            // This replaces any listener EnterCodeTask set on the same progressDialog field, so
            // cancelling the dialog now stops the resend task instead.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelResendCodeTask();
                }
            });
            dialogHelper.showProgressDialog();
        }
    }

    /**
     * Like cancelEnterCodeTask, this only cancels a task in RUNNING state and then drops the
     * handle.
     */
    private void cancelResendCodeTask() {
        if (resendCodeTask != null
                && resendCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            resendCodeTask.cancel(true);
            resendCodeTask = null;
            Logger.debug(TAG, "call cancelResendCodeTask()");
        }
    }
}
