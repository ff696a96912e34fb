/*
 * Asks the native engine to start password recovery for an email address. The search button checks
 * that the email is non-empty and well formed, then runs FindPasswordTask, which calls
 * native_chat_forget_password on a worker thread and passes the response code to onPostExecute.
 * There a code of 0 shows the found dialog and any other code shows the not-found dialog. The
 * progress dialog's cancel listener and onDestroy both go through cancelFindAccountTask, which
 * only cancels a running task.
 */
package com.gardario.android.foxshow.chat;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

/**
 * 查找帐号界面
 */
public class FindAccountActivity extends AppCompatActivity {

    private Button searchButton;
    private EditText emailInput;
    private DialogHelper dialogHelper;
    private FindPasswordTask findPasswordTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvu_anywhere_find_account);
        dialogHelper = new DialogHelper(this);
        emailInput = (EditText) findViewById(R.id.search_email);// 获取邮箱输入框
        emailInput.getBackground().setColorFilter(
                getResources().getColor(R.color.default_bg_color),
                PorterDuff.Mode.SRC_IN);
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit resets the text to black after a failed check turned it red.
                emailInput.setTextColor(getResources().getColor(dji.ux.R.color.black));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        searchButton = (Button) findViewById(R.id.button_search_email);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().logClick(Integer.valueOf(R.id.button_search_email));
                String email = emailInput.getText().toString();
                // Empty input and an invalid format get separate alerts, and neither starts a
                // task.
                if (TextUtils.isEmpty(email)) {
                    dialogHelper.createAlertDialog(R.string.msg_find_account, R.string.msg_enter_valide_email).show();
                    return;
                } else if (TvuUtils.isValidEmail(email) == false) {
                    emailInput.setTextColor(getResources().getColor(R.color.red));
                    dialogHelper.createAlertDialog(R.string.msg_find_account, R.string.str_valid_email).show();
                    return;
                }
                // 尝试查找密码
                findPasswordTask = new FindPasswordTask(email);
                // Each valid click starts a new task; the field keeps only the latest for
                // cancellation.
                findPasswordTask.execute();
            }
        });
        // 设置标题
        // Setting the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.find_account_toolbar);
        setupToolbar(toolbar);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.debug("FindAccountActivity", "call onDestroy()");

        cancelFindAccountTask();
    }


    /**
     * 取消查找账户异步任务
     */
    private void cancelFindAccountTask() {
        // Only a RUNNING task is cancelled and dropped; a pending or finished one is left in
        // place.
        if (findPasswordTask != null
                && findPasswordTask.getStatus() == AsyncTask.Status.RUNNING) {
            findPasswordTask.cancel(true);
            findPasswordTask = null;
            Logger.debug("FindAccountActivity", "call cancelFindAccountTask()");
        }
    }

    /**
     * Setting the toolbar for getting the action bar for sub activity
     *
     * @param toolbar the toolbar instance
     */
    private void setupToolbar(Toolbar toolbar) {
        // Setup toolbar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.activity_toolbar_title);
        titleTextView.setText(R.string.find_password);
        titleTextView.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.setElevation(0.4f);
            // Remove the default title for Home
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * 查找密码异步任务
     */
    private class FindPasswordTask extends AsyncTask<Void, Void, Long> {
        /**
         * Created with the task on the UI thread; onPreExecute adds the cancel listener that
         * routes to cancelFindAccountTask.
         */
        private ProgressDialog progressDialog = dialogHelper.createProgressDialog();
        private String email;

        public FindPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected Long doInBackground(Void... params) {
            // The native call fills error_infoBuf, whose trimmed text is only logged; the task
            // result is the raw response code.
            byte[] error_infoBuf = new byte[64];
            long responseCode = TVUEngine.getInstance().native_chat_forget_password(email, error_infoBuf);
            String errorInfo = new String(error_infoBuf).trim();
            Logger.debug("FindAccountActivity", "responseCode :" +
                    responseCode + ", error_info :" + errorInfo);
            // Null is returned only when cancelled, so the isCancelled check in onPostExecute runs
            // before the Long is unboxed for the comparison with 0.
            if (isCancelled()) {
                Logger.debug("FindAccountActivity", "had cancelled task before task done!");
                return null;
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Long responseCode) {
            dialogHelper.dismissProgressDialog();
            if (isCancelled()) {
                Logger.debug("FindAccountActivity", "had cancelled task!");
                return;
            }
            // Zero means the account was found; every other code, including error codes, shows the
            // not-found dialog.
            if (responseCode == 0L) {
                dialogHelper.createFinishingAlertDialog(R.string.msg_find_account, R.string.msg_account_found,
                        FindAccountActivity.this).show();
            } else {
                dialogHelper.createAlertDialog(R.string.msg_find_account, R.string.msg_account_not_found).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.debug("FindAccountActivity", "call onCancelled()");
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelFindAccountTask();
                }
            });

            dialogHelper.showProgressDialog();
        }
    }
}
