/*
 * These tests open AlertInfoActivity through its intent action, with ALERT_URL and PACK_CONFIG_URL
 * pointing at local pages and the session cleared first. The open() helper checks that the action
 * resolves to this activity and that the first load is about:blank. It then fires onPageFinished
 * by hand, and the tests see the real page load only after that. For the alert page, the URL is
 * loaded into RecorderActivity's static WebView, so those tests create the recorder screen first.
 * The hotspot case needs no recorder and loads into the screen's own web view.
 */
package com.gardario.android.foxshow.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.tvutalkshow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The alert centre loads ALERT_URL with the signed-in session; a hotspot code's page comes from PACK_CONFIG_URL. */
@RunWith(RobolectricTestRunner.class)
public class AlertInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that need the recorder's WebView, and released after each of them.
     */
    private RecorderActivity host;

    @After
    public void releaseRecorder() {
        if (host != null) {
            RecorderHost.release(host);
        }
    }

    @Before
    public void pointAtLocalPages() {
        // commit() writes synchronously, so the activity reads these URLs when it is created.
        TVUApplication.getPrefs().edit().putString("ALERT_URL", "http://127.0.0.1:8080/alertcenter/newAlertPage.jsp")
                .putString("PACK_CONFIG_URL", "http://127.0.0.1:8080/index.html").commit();
        // Every test starts signed out; the tip test relies on this.
        SessionManager.clearSession();
    }

    /** Opens the screen from its action and lets the blank page it loads first finish. */
    private AlertInfoActivity open(Intent intent) {
        // Checks that the manifest maps the action to this class, so the screen is reached the
        // same way the rest of the app reaches it.
        assertEquals(AlertInfoActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AlertInfoActivity screen = Robolectric.buildActivity(AlertInfoActivity.class, intent).setup().get();
        WebView web = ReflectionHelpers.getField(screen, "webView");
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the finish of the blank page is signalled by
        // hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        return screen;
    }

    @Test
    public void signedInAlertPageCarriesTheSession() {
        // The recorder is created before the screen because the screen shows the recorder's static
        // WebView.
        host = RecorderHost.create();
        WebView web = RecorderActivity.getWebView();
        SessionManager.setSession("5e55");
        SessionManager.setUserId("4242");

        AlertInfoActivity screen = open(new Intent("android.intent.action.FOX_TVU_ALERT"));

        // The session parameter carries the value given to setUserId (4242), not the one given to
        // setSession.
        assertEquals("http://127.0.0.1:8080/alertcenter/newAlertPage.jsp?session=4242", shadowOf(web).getLastLoadedUrl());
        // The screen's refresh layout holds the recorder's WebView itself.
        assertEquals(web, TvuUtils.findWebView(screen.findViewById(R.id.refresh_layout)));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_content_tip).getVisibility());
    }

    @Test
    public void defaultAlertPageIsLoadedOverTls() {
        host = RecorderHost.create();
        WebView web = RecorderActivity.getWebView();
        // With ALERT_URL removed, the activity falls back to its built-in default, which is
        // expected to start with https.
        TVUApplication.getPrefs().edit().remove("ALERT_URL").commit();
        SessionManager.setSession("5e55");
        SessionManager.setUserId("4242");

        open(new Intent("android.intent.action.FOX_TVU_ALERT"));

        assertEquals("https://alerts.example/alertcenter/newAlertPage.jsp?session=4242", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void signedOutAlertPageShowsTheTip() {
        host = RecorderHost.create();

        // No session is set, so the content tip is shown instead.
        AlertInfoActivity screen = open(new Intent("android.intent.action.FOX_TVU_ALERT"));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_content_tip).getVisibility());
    }

    @Test
    public void hotspotKindOpensThePackConfigPage() {
        // With PACK_WIFI_KIND set to "10", the screen loads PACK_CONFIG_URL with no session added.
        Intent intent = new Intent("android.intent.action.FOX_TVU_ALERT").putExtra("PACK_WIFI_KIND", "10");
        AlertInfoActivity screen = open(intent);

        WebView web = TvuUtils.findWebView(screen.findViewById(R.id.refresh_layout));
        assertEquals("http://127.0.0.1:8080/index.html", shadowOf(web).getLastLoadedUrl());
        TextView title = screen.findViewById(R.id.webview_toolbar).findViewById(R.id.activity_toolbar_title);
        // The title text comes from the zxing library's resources, not the app's.
        assertEquals(screen.getString(com.google.zxing.client.android.R.string.str_ConfigT), title.getText().toString());
    }
}
