/*
 * Drives the MediaMindController singleton against a StandInServer. setUp points MEDIAMIND_URL,
 * METADATA_URL and MSG_METADATA_PORT in the CONFIGURATION preferences at that server. It also
 * registers Screen on the event bus, attaches it to the controller and sets the static appKey and
 * appSignature that requests carry. Screen queues story lists, event messages and bare message
 * types in arrival order, and next() takes them with a 10 s limit. The server's maps (stories,
 * storyPairs, liveStories, locations, voiceNotes) are seeded by the tests and inspected
 * afterwards. tearDown clears the static fields tests change, since they persist across tests.
 */
package com.gardario.android.foxshow.mediaMind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Stories (J7) through MediaMindController against the stand-in: list, binding, location beacon, live start. */
@RunWith(RobolectricTestRunner.class)
public class MediaMindControllerTest {
    /** The recorder screen's part: it requests I-frames and receives the bus messages. */
    public static class Screen extends Activity implements RequestIFrameCallback {
        /**
         * Holds objects of mixed types; each test casts according to the order it expects answers
         * in.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        @Override public void requestIFrame() { }
        @Subscribe public void onList(MediaMindStoryListBean bean) { got.add(bean); }
        @Subscribe public void onMsg(MediaMindEventMsg msg) {
            // Debug-info messages are dropped so they never come between the answers the tests
            // wait for.
            if (msg.getType() != MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO) got.add(msg);
        }
        @Subscribe public void onType(MediaMindEventBusMsgType type) { got.add(type); }
    }

    private StandInServer server;
    private Screen screen;
    private final MediaMindController controller = MediaMindController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        // commit writes synchronously, so the controller sees the server's address on its first
        // request.
        screen.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("MEDIAMIND_URL", "http://127.0.0.1:" + server.port())
                .putString("METADATA_URL", "http://127.0.0.1").putInt("MSG_METADATA_PORT", server.port()).commit();
        EventBusHolder.getInstance().registerEventBus(screen);
        controller.attachActivity(screen);
        // Requests are signed with these; unsignedRequestIsAnsweredWithTheServerError blanks
        // appKey to see the refusal.
        TvuUtils.appKey = "key";
        TvuUtils.appSignature = "sig";
    }

    @After
    public void tearDown() {
        EventBusHolder.getInstance().unregisterEventBus(screen);
        TvuUtils.appKey = "";
        TvuUtils.latitude = 0;
        server.stop();
    }

    private Object next() throws InterruptedException {
        Object o = screen.got.poll(10, TimeUnit.SECONDS);
        if (o == null) throw new AssertionError("no answer");
        return o;
    }

    /** A story of this device on the story service. */
    private Map<String, Object> story(String id, String title) {
        Map<String, Object> story = new LinkedHashMap<>();
        // The tid is the engine's peer id through normalizeHex, which marks the story as this
        // device's.
        story.put("tid", TvuUtils.normalizeHex(TVUEngine.getInstance().native_get_peerID()));
        story.put("id", id);
        story.put("title", title);
        server.stories.put(id, story);
        return story;
    }

    @Test
    public void scannedTagShowsTheStoryListAndBindsTheStory() throws Exception {
        String tid = TvuUtils.normalizeHex(com.gardario.android.engine.TVUEngine.getInstance().native_get_peerID());
        story("s7", "Bridge").put("receivers", "r1");

        // The text after "STORY-" up to the space, s7, matches the seeded story.
        controller.onStoryTagScanned("STORY-s7 Bridge");
        MediaMindStoryListBean list = (MediaMindStoryListBean) next();
        controller.showStoryList(list);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        controller.saveStoryPair();
        assertEquals(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_SUCCESS, next());
        String uid = server.storyPairs.keySet().iterator().next();
        assertEquals("s7", server.storyPairs.get(uid));
        // saveStoryPair stores a binding keyed by a uid that starts with "01-" and this device's
        // tid, mapped to story s7.
        assertTrue(uid.startsWith("01-" + tid));
    }

    @Test
    public void tagOfAStoryNoLongerListedStillShowsTheList() throws Exception {
        story("s7", "Bridge");

        // s8 is not on the server, yet a list still arrives and its dialog is shown.
        controller.onStoryTagScanned("STORY-s8 Gone");
        controller.showStoryList((MediaMindStoryListBean) next());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tagWithoutAStoryIdRequestsNothing() throws Exception {
        controller.onStoryTagScanned("STORY");
        // A tag with no id must produce no bus message within 1 s.
        assertNull(screen.got.poll(1, TimeUnit.SECONDS));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A story whose receiver is the account's TVUME: its live start goes there and it is bound once the screen is live. */
    @Test
    public void storyIsBoundOnceLive() throws Exception {
        TVUEngine engine = TVUEngine.getInstance();
        engine.initialize(screen.getApplicationContext()); // as AppStart does
        TVUApplication.getPrefs().edit().putString("TVUME_URL", "http://127.0.0.1:" + server.port() + "/me")
                .putString("APP_KEY", "key").putString("APP_SIGNATURE", "sig").commit(); // read by the screen
        RecorderActivity host = RecorderHost.create();
        EventBusHolder.getInstance().unregisterEventBus(screen); // the bus serves one screen
        EventBusHolder.getInstance().registerEventBus(host); // as its onStart does
        SessionManager.setSession("5e55"); // signed in, as the login does
        SessionManager.setUserId("4242");
        ChatEngine.setTVUMeInfo("5e55");
        try {
            // The story's receiver is the engine's peer id for the TVUME receiver, so its live
            // start goes to the account's TVUME.
            story("s10", "Harbour").put("receivers", engine.native_get_R_peerID("TVUME"));

            controller.onStoryTagScanned("STORY-s10 Harbour");
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MediaMindDialog);
            ShadowDialog.getLatestDialog().findViewById(com.gardario.android.tvutalkshow.R.id.story_go).performClick();
            waitFor(() -> server.liveStories.containsKey("s10"));
            // Going live on the story records it on the server, but no binding exists yet.
            assertTrue(server.storyPairs.isEmpty());

            SelectRView.setCurrentR("TVUME");
            host.findViewById(com.gardario.android.tvutalkshow.R.id.buttonStartR).performClick();
            // Starting on TVUME is what creates the binding; the second click stops, bringing
            // liveState back to 0.
            waitFor(() -> server.storyPairs.containsValue("s10"));
            host.findViewById(com.gardario.android.tvutalkshow.R.id.buttonStartR).performClick();
            waitFor(() -> TvuUtils.liveState == 0);
        } finally {
            // Session, TVUME info and host are static or shared, so they are cleared even when a
            // wait fails.
            SessionManager.clearSession();
            ChatEngine.setTVUMeInfo("");
            RecorderHost.release(host);
        }
    }

    @Test
    public void unsignedRequestIsAnsweredWithTheServerError() throws Exception {
        TvuUtils.appKey = "";
        controller.requestStoryList();
        MediaMindEventMsg msg = (MediaMindEventMsg) next();
        assertEquals(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_GET_STORY_LIST_SERVER_ERROR, msg.getType());
        // With a blank key the server refuses, and its error code text is passed on unchanged in
        // the message.
        assertEquals("0x80000001", msg.getText());
    }

    @Test
    public void locationBeaconPostsAtOnce() throws Exception {
        // The beacon reads the static latitude, so it is set before posting starts; tearDown
        // resets it to 0.
        TvuUtils.latitude = 48.5;
        controller.startPostLocation();
        // Waits up to about 10 s for the first post, which shows posting begins at once rather
        // than after a delay.
        for (int i = 0; i < 500 && server.locations.isEmpty(); i++) Thread.sleep(20);
        controller.onRecordingLevel(0);
        Map<String, Object> beacon = server.locations.get(0);
        assertEquals(48.5, (Double) ((Map<?, ?>) beacon.get("gps_info")).get("lat"), 0);
        // The beacon's uid starts with "01-", then its own peer_id, then a dash.
        assertTrue(String.valueOf(beacon.get("uid")).startsWith("01-" + beacon.get("peer_id") + "-"));
    }

    @Test
    public void liveStartOnTheReceiverAndItsRefusalShown() throws Exception {
        server.stories.put("s8", new LinkedHashMap<>());
        MediaMindStoryListBean.ContentBean story = new MediaMindStoryListBean.ContentBean();
        story.setId("s8");
        // An empty receivers field is answered with NOT_USEFUL_RECEIVER.
        story.setReceivers("");
        controller.startReceiverCheck(story);
        assertEquals(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_NOT_USEFUL_RECEIVER, next());

        String url = "http://127.0.0.1:" + server.port() + "/V3/CoreOperation.ashx";
        controller.startLive(url);
        for (int i = 0; i < 500 && server.liveStories.isEmpty(); i++) Thread.sleep(20);
        // The server records the live story as owned by the engine's peer id without its first two
        // characters.
        assertEquals(com.gardario.android.engine.TVUEngine.getInstance().native_get_peerID().substring(2),
                server.liveStories.get("s8"));

        // With s8 already live for another owner, a second start is refused with the
        // live_with_other text.
        server.liveStories.put("s8", "other");
        controller.startLive(url);
        MediaMindEventMsg msg = (MediaMindEventMsg) next();
        assertEquals(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_LIVE_ERROR, msg.getType());
        assertEquals(screen.getString(com.gardario.android.tvutalkshow.R.string.tvu_mm_live_error_live_with_other), msg.getText());
    }

    /** Held a second on the story screen, the voice button records the microphone (FLAC) and posts it with its story. */
    @Test
    public void voiceNoteFromTheStoryScreenReachesTheStoryService() throws Exception {
        TVUApplication.getPrefs().edit().putString("APP_KEY", "key").putString("APP_SIGNATURE", "sig").commit(); // read by the screen
        EventBusHolder.getInstance().unregisterEventBus(screen); // the recorder screen takes the bus
        // RecorderHost.open leaves the screen capturing, so its microphone feeds the voice
        // recording.
        RecorderActivity host = RecorderHost.open(); // capturing: its microphone runs
        try {
            story("s9", "Quay");
            controller.onStoryTagScanned("STORY-s9 Quay");
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MediaMindDialog);
            View voice = ShadowDialog.getLatestDialog().findViewById(com.gardario.android.tvutalkshow.R.id.story_voice);
            long t = SystemClock.uptimeMillis();
            voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            Thread.sleep(1000);
            // A MOVE one second after DOWN keeps the press going past the hold threshold.
            voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 1, 1, 0));
            File flac = new File(host.getCacheDir(), "mediaMindAudio.flac"); // external storage is not mounted here
            // The FLAC file in the cache directory must hold data before the release, which shows
            // recording started.
            waitFor(() -> flac.length() > 0);
            // Releasing ends the recording and posts it together with its story.
            voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 1, 1, 0));

            waitFor(() -> !server.voiceNotes.isEmpty());
            assertEquals("s9", server.voiceNotes.get(0).get("story_id"));
            // The posted note names story s9 and carries a non-empty audio body.
            assertTrue(((byte[]) server.voiceNotes.get(0).get("audio")).length > 0);
        } finally {
            RecorderHost.release(host);
        }
    }
}
