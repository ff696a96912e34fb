/*
 * Shows a web page inside a swipe-to-refresh layout. The page is a pack configuration page when
 * the launching intent selects wifi config mode, or otherwise an alert page with the session id
 * appended. On resume the WebView is obtained once and pointed at about:blank. When that blank
 * load finishes, the client works out the target URL, sets an SID cookie on the host's last two
 * labels, loads the target, attaches the WebView to the refresh layout and enables
 * pull-to-refresh. On destroy the WebView is detached and the field cleared, so the next resume
 * sets it up again.
 */
package com.gardario.android.foxshow.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import me.jessyan.autosize.internal.CancelAdapt;

public class AlertInfoActivity extends AppCompatActivity implements CancelAdapt {

    private static final String TAG = AlertInfoActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private TextView tipView;

    private String getDomainFromUrl(String url) {
        if (url == null) {
            Logger.debug(TAG, "getDomainFromUrl: url is null, login first");
            return null;
        }

        String domain = Uri.parse(url).getHost();
        String[] temps = domain.split("\\.");
        int len = temps.length;
        String digit = domain.replace(".", "");
        if (TextUtils.isDigitsOnly(digit)) {
            //the domain is a ip address
            Logger.debug(TAG, "getDomainFromUrl: this is ip address, do nothing " + digit);
            return null;
        }

        return "." + temps[len - 2] + "." + temps[len - 1];
    }

    /**
     * Skips cookie setup whenever no domain can be derived, so only named hosts get the SID
     * cookie. The final log only reports whether any cookie is now readable for the full url.
     */
    private void setSidCookies(String url, String sid) {
        String domain = getDomainFromUrl(url);
        Logger.debug(TAG, "setSidCookies: domain=" + domain);
        if (domain == null) {
            Logger.debug(TAG, "set SID in cookies failed");
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(domain, "SID=" + sid);

        Logger.debug(TAG, "setSidCookies: cookie set=" + (cookieManager.getCookie(url) != null));
    }

    /**
     * Drives the two-step load; only onPageFinished does more than log.
     */
    private class AlertWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debug(TAG, "onPageStarted");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug(TAG, "onReceivedError: errorCode=" + errorCode + ",description=" + description);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A finished page other than about:blank is real content, so the progress bar is
            // hidden. The about:blank branch runs after initWebView's first load and performs the
            // actual navigation.
            if (!url.startsWith("about:blank")) {
                progressBar.setVisibility(View.GONE);
            } else {
                //Load about url first for setting cookies
                String urlString = getAlertUrl();
                //add SID in cookies for auto login
                setSidCookies(urlString, SessionManager.getUserId());
                if (webView != null) {
                    webView.loadUrl(urlString);
                    // The WebView is created in code or taken from a recorder activity rather than
                    // found in this layout, so it is attached here. The check keeps a repeated
                    // blank-page finish from adding it twice.
                    if (TvuUtils.findWebView(refreshLayout) == null) {
                        refreshLayout.addView(webView);
                    }
                }
                // Pull-to-refresh stays disabled from onCreate until this point, so a pull cannot
                // reload before the target page has been requested.
                refreshLayout.setEnabled(true);
            }

            // Runs on both branches, so a spinner started by a pull stops whenever any page
            // finishes.
            refreshLayout.setRefreshing(false);
            Logger.debug(TAG, "onPageFinished");
        }
    }

    /**
     * Any console message from the page also hides the progress bar and stops the spinner.
     * Returning true marks the message as handled.
     */
    private class AlertWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Logger.debug(TAG, "onConsoleMessage: " + cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // Only the spinner stops at 100; the bar itself is hidden in onPageFinished.
            if (newProgress == 100) {
                refreshLayout.setRefreshing(false);
            }

            Logger.debug(TAG, "current progress is :" + newProgress);
        }
    }

    /**
     * In wifi config mode, returns the stored pack config URL or its default and ignores login.
     * Otherwise it reads the stored alert URL and, if logged in, appends "?session=" plus the user
     * id, e.g. stored url U and id 42 give "U?session=42". When not logged in, it hides the
     * progress bar, shows the tip and returns null, which makes setSidCookies skip the cookie.
     */
    private String getAlertUrl() {
        SharedPreferences sharedPreferences = TVUApplication.getPrefs();
        if (isWifiConfigMode()) {
            // The pack's own page; the setting lets it be pointed elsewhere.
            return sharedPreferences.getString("PACK_CONFIG_URL", "http://192.168.3.1/index.html");
        }

        String url = sharedPreferences.getString("ALERT_URL", "https://alerts.example/alertcenter/newAlertPage.jsp");

        //get sid
        if (SessionManager.isLoggedIn()) {
            String sid = SessionManager.getUserId();
            Logger.debug(TAG, "alert url:" + url);

            //append sid to http get request
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(url).append("?session=").append(sid);

            //return the url with sid for linking complete
            return stringBuilder.toString();
        }

        progressBar.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);

        return null;
    }

    /**
     * The null check makes setup run only while the field is empty; onDestroy clears it. Config
     * mode gets a fresh WebView owned by this activity. Otherwise the WebView from
     * RecorderActivity or OldRecorderActivity is reused, chosen by TvuUtils.useNewRecorder, and
     * its clients are replaced with this activity's.
     */
    private void initWebView() {
        if (webView != null) {
            return;
        }

        webView = isWifiConfigMode() ? new WebView(this) :
                TvuUtils.useNewRecorder ? RecorderActivity.getWebView() : OldRecorderActivity.getWebView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new AlertWebChromeClient());
        webView.setWebViewClient(new AlertWebViewClient());
        //load a blank page first; the alert url is loaded once it has finished
        webView.loadUrl("about:blank");
    }

    /**
     * True only when the intent extra PACK_WIFI_KIND equals "10"; a missing extra gives false. The
     * intent is read again on every call.
     */
    private boolean isWifiConfigMode() {
        String packWifiMode = getIntent().getStringExtra("PACK_WIFI_KIND");
        return ((packWifiMode != null) && (packWifiMode.equals("10")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_layout);

        Toolbar toolbar = findViewById(R.id.webview_toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.activity_toolbar_title);
        toolbarTitle.setText(isWifiConfigMode() ? com.google.zxing.client.android.R.string.str_ConfigT : R.string.title_activity_alert);
        toolbarTitle.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.4f);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        progressBar = (ProgressBar) findViewById(R.id.load_webview_progress);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Kept disabled until the first real page load is requested in onPageFinished.
        refreshLayout.setEnabled(false);

        tipView = (TextView) findViewById(R.id.tv_content_tip);
        tipView.setVisibility(View.GONE);
        // Cookies are cleared on each creation, before onPageFinished sets the SID cookie.
        TvuUtils.clearWebCookies((Context) this);
        TvuUtils.enableWebViewDebugging(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The work runs one second later on a Handler for the current thread. Logged-in
                // users and config mode reload the current page. Otherwise the tip is shown, and
                // the spinner is stopped by hand because no page load will stop it.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "onRefresh");
                        int tipVisibility = View.GONE;
                        if (SessionManager.isLoggedIn()) {
                            if (webView != null) {
                                webView.reload();
                            }
                        } else {
                            if (isWifiConfigMode()) {
                                if (webView != null) {
                                    webView.reload();
                                }
                            } else {
                                tipVisibility = View.VISIBLE;
                                refreshLayout.setRefreshing(false);
                            }
                        }
                        tipView.setVisibility(tipVisibility);
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the WebView so a shared instance is not left inside this layout. Nulling the
        // field lets the next onResume run initWebView again.
        refreshLayout.removeView(webView);
        webView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Back history is cleared each time the activity leaves the foreground.
        if (webView != null) {
            webView.clearHistory();
            Logger.debug(TAG, "onPause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup happens here rather than in onCreate, after the views are found; on later resumes
        // it does nothing while the WebView is still set.
        initWebView();
        Logger.debug(TAG, "onResume: init webview");
    }

}
