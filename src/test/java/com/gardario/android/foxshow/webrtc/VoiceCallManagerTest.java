/*
 * These tests run VoiceCallManager against a local VoiceServer started for each test, while a
 * VoiceStudio socket.io client plays the studio. A phone counts as logged in once the static
 * phoneLogin flag is true and the server lists "phone-1"; the two are awaited together because
 * each side updates on its own thread. A call runs call_request, then call_response, then offer
 * and ICE, then answer. Peer states are read through collectPeerStates, and peerCallActive is read
 * after refreshCallState. tearDown hands the server, studio and manager to one release call.
 */
package com.gardario.android.foxshow.webrtc;

import static com.gardario.android.foxshow.webrtc.VoiceStudio.await;
import static com.gardario.android.foxshow.webrtc.VoiceStudio.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gardario.android.foxshow.service.TVUVoiceListenerService;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.VoiceServer;

/** Voice calls with the studio through the voice server stand-in; the test's own socket.io client is the studio. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallManagerTest {
    private VoiceServer server;
    private VoiceCallManager manager;
    /**
     * Stays null in tests that never create a studio, and is passed to release as it is.
     */
    private VoiceStudio studio;

    @Before
    public void setUp() throws Exception {
        server = VoiceStudio.startServer();
    }

    @After
    public void tearDown() throws Exception {
        VoiceStudio.release(server, studio, manager);
    }

    /** The recorder's way: a manager on the activity, then its signalling listeners. */
    private void startApp() {
        // setup() gives a resumed activity; registerLogin then attaches the signalling listeners
        // that send the login.
        manager = new VoiceCallManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.registerLogin();
    }

    private void loginApp() throws Exception {
        startApp();
        await(() -> VoiceCallManager.phoneLogin && server.peers.containsKey("phone-1"));
    }

    private String stateOf(String peer) {
        LinkedList<PeerComponent> states = new LinkedList<>();
        // collectPeerStates fills the second list for the peers named in the first, so entry 0
        // gives this peer's status, such as "Calling" or "Disconnected".
        manager.collectPeerStates(new LinkedList<>(Arrays.asList(peer)), states);
        return states.get(0).getStatus();
    }

    @Test
    public void studioCallIsAnsweredConnectedAndEndsWhenTheStudioLeaves() throws Exception {
        loginApp();
        // The first message the server records is the login, whose passwd field is "phone-1".
        assertTrue(server.received.get(0).contains("\"passwd\":\"phone-1\""));
        studio = new VoiceStudio(server, "studio");

        studio.socket.emit("call_request", json("ids", new JSONArray().put("phone-1")));
        JSONObject response = studio.received("call_response");
        assertEquals("phone-1", response.getString("from"));
        assertTrue(response.getBoolean("response"));
        // Once the call is accepted, the manager is already sending audio before any offer has
        // arrived.
        assertTrue(manager.isSendingAudio());
        assertEquals("studio", manager.getIncomingCaller());

        // The offer is followed by a studio candidate; the answer must carry an audio m-line, and
        // the phone's own candidate has sdpMLineIndex 0.
        studio.socket.emit("offer", json("to", "phone-1", "type", "offer", "sdp", VoiceStudio.SDP));
        studio.sendCandidate("phone-1");
        JSONObject answer = studio.received("answer");
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getString("sdp").contains("m=audio"));
        assertEquals(0, studio.received("ice").getInt("sdpMLineIndex"));

        await(() -> "Calling".equals(stateOf("studio")));
        // peerCallActive is read right after refreshCallState, which sets it from the current peer
        // states.
        manager.refreshCallState();
        assertTrue(VoiceCallManager.peerCallActive);

        // Closing the studio's socket is the studio leaving; the manager must then drop it from
        // its connected peers.
        studio.socket.close();
        await(() -> VoiceCallManager.getConnectedPeers().isEmpty());
        manager.refreshCallState();
        assertFalse(VoiceCallManager.peerCallActive);
        assertEquals("Disconnected", stateOf("studio"));
        assertFalse(manager.isSendingAudio());
    }

    @Test
    public void dialledStudioAcceptsThenOfferAndAnswerConnectAndHangUpEndsTheCall() throws Exception {
        loginApp();
        studio = new VoiceStudio(server, "studio");

        // Dialling sends a call_request from "phone-1", and the studio's accept leads to the
        // "Calling" state.
        manager.dialPeers(new LinkedList<>(Arrays.asList("studio")));
        assertEquals("phone-1", studio.received("call_request").getString("from"));
        studio.acceptCall("phone-1");
        await(() -> "Calling".equals(stateOf("studio")));

        manager.hangUpList(new LinkedList<>(Arrays.asList("studio")));
        // The state is checked right after hangUpList with no await, so the hang-up updates it
        // before the call returns.
        assertEquals("Disconnected", stateOf("studio"));
    }

    @Test
    public void voiceServiceLogsInAndRingsWithoutAnswering() throws Exception {
        // Creating the service is enough for the phone to log in.
        ServiceController<TVUVoiceListenerService> service = Robolectric.buildService(TVUVoiceListenerService.class).create();
        await(() -> VoiceCallManager.phoneLogin && server.peers.containsKey("phone-1"));
        studio = new VoiceStudio(server, "studio");

        studio.socket.emit("call_request", json("ids", new JSONArray().put("phone-1")));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The incoming call only rings: a notification titled with the caller appears, no peer is
        // connected and the studio receives nothing.
        await(() -> shadowOf(notifications).getNotification(18) != null);
        assertEquals("Call with studio", shadowOf(shadowOf(notifications).getNotification(18)).getContentTitle());
        assertTrue(VoiceCallManager.getConnectedPeers().isEmpty());
        assertTrue(studio.got.isEmpty());

        service.destroy();
        // Destroying the service logs the phone out on both the server and the static flag.
        await(() -> !server.peers.containsKey("phone-1"));
        assertFalse(VoiceCallManager.phoneLogin);
    }

    @Test
    public void unknownPeerAnswersFalseAndLeavesTheCallList() throws Exception {
        loginApp();

        manager.dialPeers(new LinkedList<>(Arrays.asList("nobody")));

        // The request to an unknown peer reaches the server, and the peer is then removed from the
        // call list.
        await(() -> server.received.stream().anyMatch(e -> e.startsWith("phone-1 call_request")));
        await(() -> VoiceCallManager.getConnectedPeers().isEmpty());
        manager.refreshCallState();
        assertFalse(VoiceCallManager.peerCallActive);
    }

    @Test
    public void callerWithoutIdIsDeclined() throws Exception {
        loginApp();
        // An empty caller id is declined with response false, and a "decline_ifb" broadcast
        // carries the reason.
        studio = new VoiceStudio(server, "");

        studio.socket.emit("call_request", json("ids", new JSONArray().put("phone-1")));

        assertFalse(studio.received("call_response").getBoolean("response"));
        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("decline_ifb")));
        Intent decline = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("decline_ifb")).findFirst().get();
        assertEquals("Caller ID is empty, decline the IFB", decline.getStringExtra("extra_decline_ifb"));
        assertTrue(VoiceCallManager.getConnectedPeers().isEmpty());
    }

    @Test
    public void refusedLoginIsNotSentAgainAndAgain() throws Exception {
        // The server refuses this login; after 500 ms it has still received only one message, so
        // the refused login is not retried.
        server.refused.add("phone-1");

        startApp();

        await(() -> !server.received.isEmpty());
        Thread.sleep(500);
        assertEquals(1, server.received.size());
        assertFalse(VoiceCallManager.phoneLogin);
    }

    @Test
    public void defaultServerIsReachedOverTls() {
        // With an empty preferences file, getServerUrl falls back to its default, which must start
        // with https.
        assertTrue(VoiceCallManager.getServerUrl(RuntimeEnvironment.getApplication()
                .getSharedPreferences("none", 0)).startsWith("https://"));
    }

    @Test
    public void unreachableServerIsAConnectError() throws Exception {
        // The server is stopped before the app starts, so the connection status must become
        // "connect_error" and the phone must not be logged in.
        server.stop();

        startApp();

        await(() -> "connect_error".equals(VoiceCallManager.connectionStatus));
        assertFalse(VoiceCallManager.phoneLogin);
    }
}
