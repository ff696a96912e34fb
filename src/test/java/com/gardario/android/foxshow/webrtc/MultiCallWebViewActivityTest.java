/*
 * Drives the group-call activity against a local VoiceServer, with VoiceStudio clients taking the
 * remote side. setUp starts the server and sets the new-recorder flag. It puts a fresh WebView
 * into RecorderActivity's private static field, which the activity reaches through
 * RecorderActivity.getWebView. It then logs a VoiceCallManager in on a separate activity and only
 * after that connects the studio. tearDown undoes all of this in reverse and clears the static
 * session, so every test starts signed out. The tests cover the page URL chosen by sign-in state,
 * the audio mode on leaving, and a full dial, accept and hang-up through the UI.
 */
package com.gardario.android.foxshow.webrtc;

import static com.gardario.android.foxshow.webrtc.VoiceStudio.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.tvutalkshow.R;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.VoiceServer;

/** The group call page: the page's peer list opens the chooser, the call button dials, the list shows the call. */
@RunWith(RobolectricTestRunner.class)
public class MultiCallWebViewActivityTest {
    private VoiceServer server;
    private VoiceCallManager recorderCalls;
    private VoiceStudio studio;
    private boolean useNewRecorder;
    private MultiCallWebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any manager or studio connects to it.
        server = VoiceStudio.startServer();
        // The recorder made the shared web view and the voice manager whose listeners take the signalling.
        useNewRecorder = TvuUtils.useNewRecorder;
        TvuUtils.useNewRecorder = true;
        // The field is static, so the instance argument is null.
        webViewField().set(null, new WebView(RuntimeEnvironment.getApplication()));
        recorderCalls = new VoiceCallManager(Robolectric.buildActivity(Activity.class).setup().get());
        recorderCalls.registerLogin();
        // await polls until the static login flag is true; the studio is created only afterwards.
        await(() -> VoiceCallManager.phoneLogin);
        studio = new VoiceStudio(server, "studio");
    }

    @After
    public void tearDown() throws Exception {
        // The page's own manager keeps its dial thread after the page: stop it, as no later test may share the queue with it.
        Field pageCalls = MultiCallWebViewActivity.class.getDeclaredField("voiceCallManager");
        pageCalls.setAccessible(true);
        ((VoiceCallManager) pageCalls.get(activity)).releaseDialing();
        VoiceStudio.release(server, studio, recorderCalls);
        // Clears the static field so the next test cannot reach this WebView.
        webViewField().set(null, null);
        TvuUtils.useNewRecorder = useNewRecorder;
        // The first test sets the session and user id, and both are static.
        SessionManager.setSession(null);
        SessionManager.setUserId(null);
    }

    private static Field webViewField() throws Exception {
        Field webView = RecorderActivity.class.getDeclaredField("webView");
        webView.setAccessible(true);
        return webView;
    }

    @Test
    public void pageOfTheSignedInUserFollowsTheBlankPageAndSignedOutShowsTheTip() throws Exception {
        // commit writes synchronously, so ALERT_URL is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION", 0).edit()
                .putString("ALERT_URL", "http://127.0.0.1:1/tvucc/newAlertPage.jsp").commit();
        activity = Robolectric.buildActivity(MultiCallWebViewActivity.class).setup().get();
        WebView page = RecorderActivity.getWebView();
        // The activity first loads about:blank.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // The test calls onPageFinished itself; without a session this shows the tip view.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_content_tip).getVisibility());

        SessionManager.setSession("token-1");
        SessionManager.setUserId("user-7");
        // The same callback with a session loads the index page. Its URL keeps the scheme, host,
        // port and /tvucc/ of ALERT_URL and carries the user id, not the token, as session.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals("http://127.0.0.1:1/tvucc/mobile/index.action?pn=mb&session=user-7",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void leavingThePageWithoutACallGivesTheAudioBack() throws Exception {
        // The controller is kept so the lifecycle can be driven to destroy later.
        ActivityController<MultiCallWebViewActivity> page = Robolectric.buildActivity(MultiCallWebViewActivity.class).setup();
        activity = page.get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // setup alone puts the audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Normal mode comes back after destroy even though no call was made.
        page.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /**
     * Finds a group by its name, so the test does not depend on group order; returns -1 when no
     * group has that name.
     */
    private static int groupIndex(ExpandableListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void chosenDeviceIsCalledShownCallingAndTheCallEnds() throws Exception {
        activity = Robolectric.buildActivity(MultiCallWebViewActivity.class).setup().get();
        WebView page = RecorderActivity.getWebView();
        // livePeerId matches the studio client's id, and bookmarkName is the name the call list
        // shows.
        String peers = "[{\"livePeerId\":\"studio\",\"bookmarkName\":\"Studio A\",\"tName\":\"TVU_R1\"}]";

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "peerlist://" + URLEncoder.encode(peers, "UTF-8")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.embed_call_view).getVisibility());
        ListView devices = activity.findViewById(R.id.choose_devices_list_view);
        // Clicking row 0 selects the single device, and the button label counts the selection.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        Button call = activity.findViewById(R.id.btn);
        assertEquals("Call 1 devices", call.getText().toString());

        call.performClick();
        assertEquals("End call", call.getText().toString());
        // The request reaches the studio with from set to phone-1, the id the recorder's manager
        // logged in with.
        assertEquals("phone-1", studio.received("call_request").getString("from"));
        studio.acceptCall("phone-1");

        ExpandableListAdapter calls = ((android.widget.ExpandableListView) activity.findViewById(R.id.call_list_view))
                .getExpandableListAdapter();
        int ongoing = groupIndex(calls, "Ongoing calls");
        // List updates are posted to the main looper, so each poll idles it before checking for
        // one ongoing child in state 1.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return calls.getChildrenCount(ongoing) == 1 && ((CallPeer) calls.getChild(ongoing, 0)).getState() == 1;
        });
        assertEquals("Studio A", ((CallPeer) calls.getChild(ongoing, 0)).getName());

        // With a call up, the button asks for confirmation before hanging up.
        call.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("End all calls?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the UI updates posted by the positive button before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call", call.getText().toString());
        // Once the call ends, no client is kept for the studio.
        assertEquals(null, PeerConnectionManager.findClient("studio"));
    }
}
