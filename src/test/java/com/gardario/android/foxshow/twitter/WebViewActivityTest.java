/*
 * Covers WebViewActivity's use of the recorder's shared web view. The recorder is created first
 * because RecorderActivity.getWebView() returns the view it holds. The screen places that view in
 * its layout and loads the URL from the extraUrl extra, and the web view client decides which URLs
 * end the page. A callback URL carrying oauth_verifier finishes the screen with RESULT_OK and the
 * verifier in the result intent.
 */
package com.gardario.android.foxshow.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Twitter sign-in page opens in the recorder's web view; its callback URL returns the verifier. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void signInPageReturnsTheVerifierFromTheCallback() {
        RecorderActivity recorder = RecorderHost.create();
        WebView web = RecorderActivity.getWebView();
        Intent intent = new Intent().putExtra(WebViewActivity.extraUrl, "http://127.0.0.1:8080/oauth/authorize?oauth_token=t1");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is driven by hand: once the blank page finishes, the sign-in URL from the
        // extra is the last one loaded.
        client.onPageFinished(web, "about:blank");
        assertEquals("http://127.0.0.1:8080/oauth/authorize?oauth_token=t1", shadowOf(web).getLastLoadedUrl());
        // findWebView finds the same shared view inside the screen's webview_layout, so the screen
        // uses the recorder's view and makes no new one.
        assertEquals(web, TvuUtils.findWebView(screen.findViewById(R.id.webview_layout)));

        // An ordinary page on the sign-in host stays in the web view and does not end the screen.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/oauth/login"));
        assertFalse(screen.isFinishing());
        // Only the callback URL is taken over; its oauth_verifier query value, v42, becomes the
        // result extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "foxshow://twitter?oauth_token=t1&oauth_verifier=v42"));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("v42", shadowOf(screen).getResultIntent().getStringExtra("oauth_verifier"));
        assertTrue(screen.isFinishing());
        RecorderHost.release(recorder);
    }

    @Test
    public void withoutUrlTheScreenCloses() {
        // With no URL extra, create alone is enough to finish the screen.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, new Intent()).create().get().isFinishing());
    }
}
