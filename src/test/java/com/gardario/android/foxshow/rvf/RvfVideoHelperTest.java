/*
 * Runs RvfVideoHelper's return feed against a StandInServer acting as the receiver. setUp makes
 * the server reachable through the HTTP proxy properties and a stored TVUME_URL, marks the account
 * as signed in, and registers a Screen activity on the event bus. Screen turns each feed bus
 * message into a queue entry, which tests read in order with next(). settle() waits for HTTP
 * callbacks to finish so that nothing runs into the next test. tearDown unregisters the screen
 * before stopping the server.
 */
package com.gardario.android.foxshow.rvf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import app.chat.engine.ChatEngine;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.util.HttpUtil;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The return feed (J13) from the signed-in account's TVUME receiver; port 5003 is reached through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class RvfVideoHelperTest {
    /** The recorder screen's part: it receives the feed's bus messages. */
    public static class Screen extends Activity {
        /**
         * Filled on whichever thread the bus delivers on and drained by the test thread, so it is
         * a blocking, thread-safe queue.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        @Subscribe public void onType(RvfMessageType type) { got.add(type); }
        @Subscribe public void onMsg(RvfMessage msg) {
            // Debug-info messages are dropped so they cannot come between the expected entries.
            // Other entries are stored as type and text, for example "RVF_MSG_START_FAIL
            // 0x80000002".
            if (msg.getType() != RvfMessageType.RVF_MSG_HTTP_REQUEST_DEBUG_INFO) got.add(msg.getType() + " " + msg.getMessage());
        }
    }

    private StandInServer server;
    private Screen screen;
    private final TVUEngine engine = TVUEngine.getInstance();
    private final RvfVideoHelper feed = new RvfVideoHelper();

    /** The stand-in as the signed-in account's TVUME receiver, its port 5003 reached through the HTTP proxy setting. */
    public static StandInServer startReceiver() throws Exception {
        // Port 0 lets the server pick a free port, which port() then reports for the proxy setting
        // and the URL.
        StandInServer server = new StandInServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // An empty list means requests to local addresses also go through the proxy, and so reach
        // the server.
        System.setProperty("http.nonProxyHosts", "");
        // commit() writes synchronously, so the URL is stored before any request reads it.
        TVUApplication.getPrefs().edit().putString("TVUME_URL", "http://127.0.0.1:" + server.port() + "/me").commit();
        ChatEngine.setTVUMeInfo("5e55"); // signed in, as the login does
        return server;
    }

    public static void stopReceiver(StandInServer server) {
        ChatEngine.setTVUMeInfo(""); // signed out, as the logout does
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        server = startReceiver();
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        EventBusHolder.getInstance().registerEventBus(screen);
    }

    @After
    public void tearDown() {
        EventBusHolder.getInstance().unregisterEventBus(screen);
        stopReceiver(server);
    }

    private Object next() throws InterruptedException {
        // Waits up to 10 s; a missing message fails here instead of being compared as null.
        Object o = screen.got.poll(10, TimeUnit.SECONDS);
        if (o == null) throw new AssertionError("no answer");
        return o;
    }

    /** Waits until the answers' callbacks have run to their end. */
    private static void settle() throws InterruptedException {
        // Polls every 20 ms for at most 250 rounds, so a stuck call delays teardown by 5 s at
        // most.
        for (int i = 0; i < 250 && HttpUtil.getHttpClient().dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
    }

    @Test
    public void feedStartsAndStopsOnTheReceiver() throws Exception {
        feed.startReceiver("receiver", "TVUME");
        assertEquals(RvfMessageType.RVF_MSG_START_SUCCESS, next());
        settle();
        assertTrue(TvuUtils.rvfStarted);
        // Both peer IDs drop their first two characters. The server's feedbacks map, keyed by the
        // receiver's ID, must now hold this device's ID.
        String receiver = engine.native_get_R_peerID("TVUME").substring(2);
        assertEquals(engine.native_get_peerID().substring(2), server.feedbacks.get(receiver));

        feed.stopReceiver("receiver", "TVUME");
        assertEquals(RvfMessageType.RVF_MSG_STOP_ACTION, next());
        assertFalse(TvuUtils.rvfStarted);
        // The stop reaches the server asynchronously, so this waits up to 5 s for its entry to go.
        // After that no further bus message may have arrived.
        for (int i = 0; i < 250 && !server.feedbacks.isEmpty(); i++) Thread.sleep(20);
        settle();
        assertTrue(server.feedbacks.isEmpty());
        assertTrue(screen.got.isEmpty());
    }

    /** The receiver's feed (the stand-in's: what the capturing screen sends) is decoded and still runs past the 5 s check. */
    @Test
    public void feedShowsPicturesPastFiveSeconds() throws Exception {
        // Starts a capturing recorder screen, which is the source of the frames the receiver sends
        // back.
        RecorderActivity host = RecorderHost.create();
        RecorderHost.resume(host); // capturing
        try {
            VideoDecoderView view = new VideoDecoderView(screen);
            feed.setRenderer(view);
            screen.addContentView(view, new ViewGroup.LayoutParams(320, 180)); // shown: its window gives it a surface
            engine.setNativeRVFReceiveListener(feed); // as the screen does for its own feed
            Camera camera = null;
            // Re-reads the controller's camera every 20 ms, for up to 5 s, until the shadow
            // reports that the preview is running.
            for (int i = 0; i < 250 && (camera == null || !shadowOf(camera).isPreviewing()); i++) {
                Thread.sleep(20); // the preview starts on the GL thread
                camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
            }
            // A preview frame at 12 bits per pixel: width*height*3/2 bytes, left zero-filled.
            byte[] frame = new byte[CameraController.getInstance().getPreviewSize().getWidth()
                    * CameraController.getInstance().getPreviewSize().getHeight() * 3 / 2];
            feed.startReceiver("receiver", "TVUME");
            assertEquals(RvfMessageType.RVF_MSG_START_SUCCESS, next());
            // Runs for 6 s of wall time. Each round delivers one preview frame, advances the main
            // looper by 33 ms and sleeps 20 ms so the decoding threads can run.
            for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
                shadowOf(camera).invokePreviewCallback(frame); // the camera's pictures, 30 a second
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
                Thread.sleep(20);
            }
            assertTrue(TvuUtils.rvfStarted);
            // Exactly one first-frame message and nothing else, so no failure or stop was posted
            // during the 6 s.
            assertEquals(RvfMessageType.RVF_MSG_DECODE_FIRST_FRAME, next());
            assertTrue(screen.got.isEmpty());
            feed.stopReceiver("receiver", "TVUME");
            assertEquals(RvfMessageType.RVF_MSG_STOP_ACTION, next());
            for (int i = 0; i < 250 && !server.feedbacks.isEmpty(); i++) Thread.sleep(20); // its stop reaches the receiver
            settle();
        } finally {
            // Runs even when an assertion fails, so the engine keeps no listener and the recorder
            // is released for later tests.
            engine.setNativeRVFReceiveListener(null);
            RecorderHost.release(host);
        }
    }

    @Test
    public void receiverWhoseFeedGoesElsewhereRefuses() throws Exception {
        // Pre-seeds the receiver as already feeding another peer, which makes the start below fail
        // and leaves rvfStarted false.
        server.feedbacks.put(engine.native_get_R_peerID("TVUME").substring(2), "other");
        feed.startReceiver("receiver", "TVUME");
        assertEquals("RVF_MSG_START_FAIL 0x80000002", next());
        assertFalse(TvuUtils.rvfStarted);
    }
}
