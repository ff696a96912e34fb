/*
 * Signs a user in with an email and password through the native TVUEngine chat login, and also
 * wires a Google account picker, a sign-up link, a password-reset link and a Play Store link. A
 * sign-in click validates the fields and starts ChatLoginTask, which runs the native calls on a
 * worker thread and hands an error string to onPostExecute. A result equal to "Success" stores the
 * session in SessionManager, StreamManager and the personal_data preferences, broadcasts a login
 * event and closes the screen. onResume refills the fields from those same preferences. A receiver
 * registered in onCreate and unregistered in onDestroy lets other screens close this one, and
 * onDestroy also cancels running tasks.
 */
package com.gardario.android.foxshow.chat;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chat.engine.ChatEngine;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.twitter.TwitterLoginHelper;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.Arrays;

/**
 * 账户登陆界面
 */

public class AccountLoginActivity extends AppCompatActivity {
    private static final String TAG = "TVUChatAccountLogin";

    private EditText emailInput;
    private EditText passwordInput;
    private Button signInButton;
    private TextView signUpView;
    private TextView forgetPasswordView;
    private ImageView downloadAppImage;
    private DialogHelper dialogHelper; // 显示提示对话框
    private SharedPreferences userPrefs; // 偏好设置文件
    /**
     * Credentials read from personal_data in onResume; the email watcher compares typed text
     * against savedUsername to decide whether to clear the password.
     */
    private String savedUsername;
    private String savedPassword;

    /**
     * Set only on a sign-in click; cancelChatLoginTask nulls it once a running task is cancelled.
     */
    private ChatLoginTask chatLoginTask;

    private TwitterLoginTask twitterLoginTask;
    /**
     * Built in the constructor so it already exists when onCreate registers it; onDestroy
     * unregisters it.
     */
    private BroadcastReceiver closeReceiver;
    /**
     * Google account credential.
     */
    private GoogleAccountCredential accountCredential;
    /**
     * Constant representing a request code to identify the
     * activity for selecting an account.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 2;

    /**
     * Constant representing a request code to identify the
     * activity for permission.
     */
    private static final int REQUEST_AUTHORIZATION = 3;

    /**
     * Selected Google account name: taken from the saved-instance bundle on recreation, otherwise
     * from default shared preferences, and written back by saveGoogleAccount after a pick.
     */
    private String accountName;

    public AccountLoginActivity() {
        AndroidHttp.newCompatibleTransport();
        new GsonFactory();
        // Finishes the screen when the close action arrives; the isDestroyed check skips finish on
        // an activity that is already destroyed.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.intent.action.SIGNIN.CLOSE".equals(action)) {
                    if (!isDestroyed()) {
                        finish();
                    }
                    Logger.debug(TAG, "receive broadcast to finish signin activity!");
                }
            }
        };

    }

    /**
     * Every result goes to TwitterLoginHelper first, then the request codes are handled here. A
     * picked account (RESULT_OK with a non-null name) becomes the credential's selected account
     * and is persisted; a cancelled or empty pick changes nothing. A non-OK REQUEST_AUTHORIZATION
     * result reopens the account picker, so the user is asked again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwitterLoginHelper.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null
                        && data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(
                                    AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null) {
                        this.accountName = accountName;
                        accountCredential.setSelectedAccountName(accountName);
                        saveGoogleAccount();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode != RESULT_OK) {
                    startGoogleAccountPicker();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back closes the screen through finishAccountLogin, the same path as the toolbar Up button.
     */
    @Override
    public void onBackPressed() {
        finishAccountLogin();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvu_anywhere_login);
        Logger.debug(TAG, "onCreate");
        getIntent();
        // The credential requests the profile and YouTube scopes and waits with exponential
        // back-off between retries.
        accountCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(new String[]{"profile", "https://www.googleapis.com/auth/youtube"}));
        accountCredential.setBackOff(new ExponentialBackOff());

        if (savedInstanceState != null) {
            accountName = savedInstanceState.getString("accountName");
        } else {
            loadGoogleAccount();
        }
        accountCredential.setSelectedAccountName(accountName);

        dialogHelper = new DialogHelper(this);
        // 取得偏好设置文件SharedPreferences
        userPrefs = getSharedPreferences("personal_data",
                Context.MODE_PRIVATE);

        emailInput = (EditText) findViewById(R.id.input_email);//获取帐号输入框
        emailInput.getBackground().setColorFilter(
                getResources().getColor(R.color.default_bg_color),
                PorterDuff.Mode.SRC_IN);
        // 输入框文字改变事件
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit resets the color to black, undoing the red set by a failed validation.
                emailInput.setTextColor(getResources().getColor(dji.ux.R.color.black));
                // 用户如果修改了帐号，密码自动清空
                if (!s.toString().equals(savedUsername)) {
                    // Typing back exactly the saved username keeps the password; any other text
                    // empties it, which also fires the password watcher.
                    passwordInput.setText("");
                }
            }
        });

        passwordInput = (EditText) findViewById(R.id.input_password);// 获取密码输入框
        passwordInput.getBackground().setColorFilter(
                getResources().getColor(R.color.default_bg_color),
                PorterDuff.Mode.SRC_IN);
        // 输入框文字改变事件
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                passwordInput.setTextColor(getResources().getColor(dji.ux.R.color.black));
            }
        });

        signInButton = (Button) findViewById(R.id.buttonSignIn);// 获取登录按钮
        //登录按钮点击事件
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().logClick(Integer.valueOf(R.id.buttonSignIn));
                hideKeyboard();//收起键盘
                String email = emailInput.getText().toString();//登录邮箱
                String password = passwordInput.getText().toString();//登录密码
                Logger.debug(TAG, "email:" + email);
                // Both fields must be non-empty, otherwise the blank-field alert shows and no task
                // starts. Email format is checked first, then password length, and each failure
                // returns after marking its field red.
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    if (TvuUtils.isValidEmail(email) == false) {
                        emailInput.setTextColor(getResources().getColor(R.color.red));
                        Toast.makeText(AccountLoginActivity.this, getString(R.string.str_valid_email), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Accepted lengths are 6 to 32 characters inclusive: a 5-character password
                    // gets the short message, a 33-character one the long message, while 6 or 32
                    // pass.
                    if (password.length() < 6) {
                        passwordInput.setTextColor(getResources().getColor(R.color.red));
                        Toast.makeText(AccountLoginActivity.this, getString(R.string.str_password_short), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (password.length() > 32) {
                        passwordInput.setTextColor(getResources().getColor(R.color.red));
                        Toast.makeText(AccountLoginActivity.this, getString(R.string.str_password_long), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A new task is created per click; the field keeps only the latest, so
                    // cancelChatLoginTask reaches only that one.
                    chatLoginTask = new ChatLoginTask(email, password, AccountLoginActivity.this);
                    chatLoginTask.execute();
                } else {
                    dialogHelper.createAlertDialog(
                            R.string.title_login_error, R.string.msg_field_blank).show();
                }
            }
        });

        // 注册按钮点击事件
        signUpView = (TextView) findViewById(R.id.text_sign_up);
        signUpView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AnalyticsTracker.getInstance().logClick(Integer.valueOf(R.id.text_sign_up));
                // Returning true for ACTION_DOWN consumes the gesture so ACTION_UP is delivered;
                // DOWN and UP swap the text color, and only UP opens sign-up. Any other action
                // returns false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        signUpView.setTextColor(getResources().getColor(R.color.default_bg_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        signUpView.setTextColor(getResources().getColor(R.color.press_bg_color));
                        Intent intent = new Intent("android.intent.action.FOX_SIGNUP");
                        // Tells the sign-up screen which activity started it, by simple class
                        // name.
                        intent.putExtra("start_activity_name_key", AccountLoginActivity.class.getSimpleName());
                        startActivity(intent);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        //忘记密码点击事件处理
        forgetPasswordView = (TextView) findViewById(R.id.text_forget_password);
        forgetPasswordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AnalyticsTracker.getInstance().logClick(Integer.valueOf(R.id.text_forget_password));
                // Same pattern as sign-up: UP opens the password-reset screen through an implicit
                // action.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        forgetPasswordView.setTextColor(getResources().getColor(R.color.default_bg_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        forgetPasswordView.setTextColor(getResources().getColor(R.color.press_bg_color));
                        Intent intent = new Intent("android.intent.action.FOX_FINDPASSWORD");
                        startActivity(intent);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        //下载APP点击事件处理
        downloadAppImage = (ImageView) findViewById(R.id.image_download_app);
        downloadAppImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().logClick(Integer.valueOf(R.id.image_download_app));
                openAppStore(AccountLoginActivity.this);
            }
        });

        // 设置标题
        Toolbar loginToolbar = (Toolbar) findViewById(R.id.login_toolbar);
        setupToolbar(loginToolbar);

        // 接收关闭登录界面的广播
        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.SIGNIN.CLOSE");
        // Registered last in onCreate; onDestroy unregisters it, so the pair spans the activity's
        // lifetime.
        registerReceiver(closeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "call onDestroy()");
        // The receiver is removed first, then tasks are cancelled; a task that is pending or
        // already finished is not touched.
        unregisterReceiver(closeReceiver);
        cancelChatLoginTask();
        cancelTwitterLoginTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finishAccountLogin();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // savedUsername is read before the email text is set, so the email watcher sees an equal
        // value and does not wipe the password set right after; both default to empty strings when
        // nothing was saved.
        savedUsername = userPrefs.getString("USERNAME", "");
        savedPassword = userPrefs.getString("PASSWORD", "");
        emailInput.setText(savedUsername);
        passwordInput.setText(savedPassword);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the chosen account across recreation; onCreate reads it back ahead of the
        // preference file.
        outState.putString("accountName", accountName);
    }

    /**
     * 取消账户登录异步任务
     */
    private void cancelChatLoginTask() {
        // Only a RUNNING task is cancelled and dropped; cancel(true) may interrupt doInBackground,
        // whose isCancelled checks then return null.
        if (chatLoginTask != null
                && chatLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            chatLoginTask.cancel(true);
            chatLoginTask = null;
            Logger.debug(TAG, "call cancelLoginAccountTask()");
        }
    }

    /**
     * 在GooglePlay中打开指定应用
     *
     * @param context
     */
    private void openAppStore(Context context) {
        String url = "https://play.google.com/store/apps/details?id=com.gardario.android.tvume";
        try {
            // Probing the Play Store package picks the URL: if it is installed the market scheme
            // opens the store app, and NameNotFoundException keeps the web URL.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            url = "market://details?id=com.gardario.android.tvume";
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(marketIntent);
    }

    /**
     * 显示Toolbar
     *
     * @param toolbar
     */
    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar's own title view shows the text and the action bar's default title is turned
        // off, so only one title appears.
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.activity_toolbar_title);
        titleTextView.setText(R.string.sign_in);
        titleTextView.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.setElevation(0.4f);
            // 隐藏标题
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }


    /**
     * 打开登录结果界面
     */
    private void sendSucceedBroadcast(String username, String password,
                                      int stringResId) {
        // Starts an activity rather than sending a broadcast: an implicit action limited to this
        // package, carrying the credentials and a string resource id as an int extra for the
        // result screen to display.
        Intent intent = new Intent("android.intent.action.FOX_SUCCEED");
        intent.setPackage(getPackageName());
        // 设定数据
        intent.putExtra("USERNAME", username);
        intent.putExtra("PASSWORD", password);
        intent.putExtra("SUCCESS_INFO", stringResId);
        startActivity(intent);
    }

    /**
     * Updates the in-memory SessionManager and StreamManager and persists the session in
     * personal_data, where onResume reads USERNAME and PASSWORD back; apply() writes to disk
     * asynchronously.
     */
    private void saveLoginInfo(String email, String password, String userId,
                               String session, String token) {
        Logger.debug(TAG, "Save OK! username:" + email);
        SessionManager.setEmail(email);
        SessionManager.setUserId(userId);
        SessionManager.setSession(session);
        StreamManager.getInstance().setSession(session);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("USERNAME", email);
        editor.putString("PASSWORD", password);
        editor.putString("USERID", userId);
        editor.putString("SESSION", session);
        editor.putString("rongcloud_token", token);
        editor.putBoolean("ONLINE", true);
        editor.putBoolean("ISACTIVE", true);
        editor.apply();
    }

    /**
     * Same rule as cancelChatLoginTask: only a running task is cancelled and dropped.
     */
    private void cancelTwitterLoginTask() {
        if (twitterLoginTask != null
                && twitterLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            twitterLoginTask.cancel(true);
            twitterLoginTask = null;
            Logger.debug(TAG, "call cancelLoginTwitterAccountTask()");
        }
    }

    private void startGoogleAccountPicker() {
        // The choice comes back through onActivityResult under REQUEST_ACCOUNT_PICKER.
        startActivityForResult(accountCredential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    private void finishAccountLogin() {
        Logger.debug(TAG, "call finishAccountLoginActivity()");
        finish();
    }

    /**
     * 隐藏输入法
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // When no view holds focus, a null window token is passed.
        if (manager.isActive()) {
            manager.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private void loadGoogleAccount() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        // When no account was saved, a fixed default address is used.
        accountName = sp.getString("accountName", "someone@mail.example");
        Logger.debug(TAG, "loadGoogleAccount:" + accountName);
    }

    private void saveGoogleAccount() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Written to default shared preferences, a file separate from the personal_data one used
        // for the email login.
        sp.edit().putString("accountName", accountName).apply();
    }

    public class TwitterLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            throw new AbstractMethodError();
        }
    }

    /**
     * 账户登录异步任务
     */
    private class ChatLoginTask extends AsyncTask<Void, Void, String> {
        /**
         * Created when the task is constructed on the UI thread during the click, so dialogHelper
         * must already exist; onPreExecute attaches the cancel listener.
         */
        private ProgressDialog progressDialog = dialogHelper
                .createProgressDialog();
        private String email;
        private String password;
        private String userId;
        private String sessionId;
        private String errorInfo;
        private String token;
        /**
         * The activity, used only for the failure toast.
         */
        private Context context;

        public ChatLoginTask(String email, String password, Context context) {
            this.email = email;
            this.password = password;
            this.context = context;
        }

        /**
         * Runs on a worker thread. The native calls fill fixed-size byte buffers, and String.trim
         * drops the trailing NUL padding. Returns the last error text, which onPostExecute
         * compares with "Success", or null when cancelled at any of the three checkpoints.
         */
        @Override
        protected String doInBackground(Void... params) {
            // 尝试登录
            byte[] sessionBuf = new byte[64];
            byte[] errorInfoBuf = new byte[64];
            byte[] userIdBuf = new byte[64];
            byte[] statusBuf = new byte[8];
            byte[] rongTokenBuf = new byte[256];
            // The password is sent as a SHA-512 hex digest, and the device is registered with
            // ChatEngine before the login call.
            String hashedPassword = TvuUtils.sha512Hex(password);
            ChatEngine.registerDevice(getApplicationContext());
            long responseCode = TVUEngine.getInstance().native_chat_login(
                    email, hashedPassword, sessionBuf, rongTokenBuf, errorInfoBuf);
            sessionId = new String(sessionBuf).trim();
            token = new String(rongTokenBuf).trim();
            errorInfo = new String(errorInfoBuf).trim();
            // The raw native code is reduced by parseHexSuffix before any comparison, so 0 means
            // the login succeeded.
            responseCode = TvuUtils.parseHexSuffix(responseCode);
            Logger.debug(TAG, "chat login reponseCode = " + responseCode + " |erro_info:" + errorInfo);
            //登录成功
            if (responseCode == 0L) {
                // Cancellation is checked before any session state is touched, so a cancelled
                // login binds nothing.
                if (isCancelled()) {
                    Logger.debug(TAG, "had cancelled task!");
                    return null;
                }
                // On success the session goes to ChatEngine, account info is fetched into
                // userIdBuf and statusBuf, and then the device is bound; errorInfo is overwritten
                // with the get_info text, which becomes the task result.
                ChatEngine.setTVUMeInfo(sessionId);
                TVUEngine.getInstance().native_chat_get_info(sessionId,
                        userIdBuf, statusBuf, errorInfoBuf);
                ChatEngine.bindDevice(sessionId);
                userId = new String(userIdBuf).trim();
                errorInfo = new String(errorInfoBuf).trim();
                String accountStatus = new String(statusBuf).trim();
                String msg = "chat login success user_id:" + userId
                        + ", status:" + accountStatus + " |erro_info:"
                        + errorInfo;
                Logger.debug(TAG, msg);
            } else {
                Logger.debug(TAG, "chat login failed!");
                //账号未激活
                if (80060018L == responseCode) {
                    // responseCode now holds the result of resending the activation email, not the
                    // login result.
                    responseCode = TVUEngine.getInstance().native_chat_resend_active_email(email,
                            errorInfoBuf);
                    Logger.debug(TAG, "resend email reponseCode:"
                            + responseCode + " |erro_info:"
                            + errorInfo);
                    // 激活邮件发送成功。
                    if (responseCode == 0L) {

                        if (isCancelled()) {
                            Logger.debug(TAG, "had cancelled task!!");
                            return null;
                        }
                        // A successful resend opens the result screen with the inactive message,
                        // straight from the worker thread.
                        sendSucceedBroadcast(email, password, R.string.msg_login_inactive);
                        Logger.debug(TAG, "resend email success!");
                    }
                }
            }

            if (isCancelled()) {
                Logger.debug(TAG, "had cancelled task!!!");
                return null;
            }
            // On failure errorInfo still holds the login error text, which onPostExecute shows in
            // a toast.
            return errorInfo;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.debug(TAG, "call onCancelled");
        }

        @Override
        protected void onPostExecute(String errorInfo) {
            // The dialog is dismissed first, so it also closes when the result is empty.
            dialogHelper.dismissProgressDialog();

            // A null result (cancelled) or an empty one ends without any message.
            if (isCancelled() || TextUtils.isEmpty(errorInfo)) {
                Logger.debug(TAG, "had cancelld or string is empty!");
                return;
            }
            // 登录成功，保存新的用户信息
            if (errorInfo.equalsIgnoreCase("Success")) {
                saveLoginInfo(email, password, userId, sessionId, token);
                sendBroadcast(new Intent(
                        "android.intent.action.LOGIN.SUCCEED"));
                finishAccountLogin();
            } else {
                Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                // Only the password is cleared, so the email stays for another try.
                passwordInput.setText(null);
            }
        }

        @Override
        protected void onPreExecute() {
            // Cancelling the progress dialog cancels the running task through cancelChatLoginTask.
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelChatLoginTask();
                        }
                    });
            dialogHelper.showProgressDialog();
        }
    }

}
