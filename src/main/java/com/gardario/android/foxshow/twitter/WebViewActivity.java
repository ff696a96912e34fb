/*
 * Shows a Twitter login page inside a WebView that it borrows from a recorder activity, and
 * returns the OAuth verifier to its caller. onCreate reads the target URL, builds the toolbar and
 * overlays a horizontal progress bar on the window. Each onResume fetches the WebView and loads
 * about:blank. When that blank page finishes, the client loads the real URL and attaches the
 * WebView to the layout. When navigation reaches the callback URL, the verifier query parameter is
 * set as the result and the activity finishes. onPause clears history, detaches the WebView and
 * drops the reference.
 */
package com.gardario.android.foxshow.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Intent extra key under which callers pass the page URL.
     */
    public static String extraUrl = "extra_url";
    private String url;
    private LinearLayout webViewLayout;
    private ProgressBar progressBar;

    private void loadWebView() {
        // TvuUtils.useNewRecorder decides which recorder activity supplies the WebView instance.
        if (TvuUtils.useNewRecorder)
            webView = RecorderActivity.getWebView();
        else
            webView = OldRecorderActivity.getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is made visible on every progress callback. It is hidden again only when
                // the page reports 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress * 100);
                Logger.debug("Twitter", "Current Progress: " + newProgress);

                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        webView.setWebViewClient(new OAuthWebViewClient());
        // The target URL is not loaded here. Loading starts from OAuthWebViewClient.onPageFinished
        // once this blank page is done.
        webView.loadUrl("about:blank");
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_activity_webview);

        // ProgressBar indicating progress of WebView.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar spans the full width and is 25 px tall.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 25));
        progressBar.setIndeterminate(true);

        FrameLayout decorView = (FrameLayout) this.getWindow().getDecorView();
        // The bar is added to the decor view, not the content layout, so it sits over the window
        // content.
        decorView.addView(progressBar);

        // Making the progressBar at the top of WebView.
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View contentView = decorView.findViewById(android.R.id.content);
                // Runs on every global layout pass and keeps the bar 20 px above the top of the
                // content view.
                progressBar.setY(contentView.getY() - 20);
            }
        });

        url = getIntent().getStringExtra(extraUrl);
        if (url == null) {
            Logger.error("Twitter", "URL cannot be null");
            finish();
        }

        webViewLayout = (LinearLayout) findViewById(R.id.webview_layout);
        // onCreate must finish setting webViewLayout and url before onResume runs loadWebView,
        // which relies on both.
        setupToolbar((Toolbar) findViewById(R.id.twitter_login_toolbar));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The toolbar's own TextView shows the title, and the action bar's built-in title is
        // turned off below.
        TextView title = (TextView) toolbar.findViewById(R.id.activity_toolbar_title);
        title.setText(R.string.login_twitter);
        title.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.setElevation(0.4f);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.clearHistory();
            // Detaching here and setting webView to null makes the next onResume fetch and attach
            // the WebView again. It also makes late page callbacks skip the load step.
            webViewLayout.removeView(webView);
            webView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        loadWebView();
    }

    /**
     * Loads the target URL after the blank page and catches the OAuth callback.
     */
    class OAuthWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the blank page triggers the real load. When the target URL itself finishes,
            // this check fails, so the load is not repeated.
            if (url.startsWith("about:blank") && webView != null) {
                webView.loadUrl(WebViewActivity.this.url);
                // Prevents the shared WebView from being added to the layout a second time across
                // resumes.
                View foundWebView = TvuUtils.findWebView(webViewLayout);
                if (foundWebView == null)
                    webViewLayout.addView(webView);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug("Twitter", "onReceivedError: errorCode=" + errorCode + ",description=" + description);
        }

        // Listen to the callback once user entered the authorization.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing the callback string ends the flow. The verifier is null if that
            // query parameter is absent, and null is then returned in the extra.
            if (url.contains(getResources().getString(R.string.twitter_callback))) {
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter(WebViewActivity.this.getString(R.string.twitter_oauth_verifier));

                Intent intent = new Intent();
                // The result extra uses the same resource string as its key that was used to read
                // the query parameter.
                intent.putExtra(getString(R.string.twitter_oauth_verifier), verifier);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
            // Returning false lets the WebView load every other URL itself.
            return false;
        }
    }
}
