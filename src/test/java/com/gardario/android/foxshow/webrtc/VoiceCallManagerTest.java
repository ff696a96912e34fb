package com.gardario.android.foxshow.webrtc;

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

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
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
    private static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    private VoiceServer server;
    private VoiceCallManager manager;
    private Socket studio;
    /** What the studio received, as "event json". */
    private final BlockingQueue<String> studioGot = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = new VoiceServer(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION", 0).edit()
                .putString("VOIP_URL", "http://127.0.0.1:" + server.port() + "/")
                .putString("DEVICE_PEER_ID", "phone-1").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (manager != null) {
            manager.hangUpAll();
            manager.stopSendAudio();
            manager.unregisterLogin();
            manager.releaseDialing();
        }
        if (studio != null) {
            studio.close();
        }
        while (SignalMsgProcess.getInstance().pollMsg() != null) ;
        PeerConnectionClient.close();
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void loginApp() throws Exception {
        startApp();
        await(() -> VoiceCallManager.phoneLogin && server.peers.containsKey("phone-1"));
    }

    private void loginStudio(String name) throws Exception {
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        opts.transports = new String[]{"websocket"};
        studio = IO.socket("http://127.0.0.1:" + server.port() + "/", opts);
        for (String event : Arrays.asList("call_request", "call_response", "offer", "answer", "ice")) {
            studio.on(event, args -> studioGot.add(event + " " + args[0]));
        }
        studio.on(Socket.EVENT_CONNECT, args -> studio.emit("login", json("username", name, "passwd", name)));
        studio.connect();
        await(() -> server.peers.containsKey(name));
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next message the studio got, which must be this event. */
    private JSONObject studioReceived(String event) throws Exception {
        String message = studioGot.poll(10, TimeUnit.SECONDS);
        assertTrue(message, message != null && message.startsWith(event + " "));
        return new JSONObject(message.substring(event.length() + 1));
    }

    private String stateOf(String peer) {
        LinkedList<PeerComponent> states = new LinkedList<>();
        manager.collectPeerStates(new LinkedList<>(Arrays.asList(peer)), states);
        return states.get(0).getStatus();
    }

    @Test
    public void studioCallIsAnsweredConnectedAndEndsWhenTheStudioLeaves() throws Exception {
        loginApp();
        assertTrue(server.received.get(0).contains("\"passwd\":\"phone-1\""));
        loginStudio("studio");

        studio.emit("call_request", json("ids", new org.json.JSONArray().put("phone-1")));
        JSONObject response = studioReceived("call_response");
        assertEquals("phone-1", response.getString("from"));
        assertTrue(response.getBoolean("response"));
        assertTrue(manager.isSendingAudio());
        assertEquals("studio", manager.getIncomingCaller());

        studio.emit("offer", json("to", "phone-1", "type", "offer", "sdp", SDP));
        studio.emit("ice", json("to", "phone-1", "candidate", "candidate:1 1 udp 1 127.0.0.1 40000 typ host",
                "sdpMid", "0", "sdpMLineIndex", 0));
        JSONObject answer = studioReceived("answer");
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getString("sdp").contains("m=audio"));
        assertEquals(0, studioReceived("ice").getInt("sdpMLineIndex"));

        await(() -> "Calling".equals(stateOf("studio")));
        manager.refreshCallState();
        assertTrue(VoiceCallManager.peerCallActive);

        studio.close();
        await(() -> VoiceCallManager.getConnectedPeers().isEmpty());
        manager.refreshCallState();
        assertFalse(VoiceCallManager.peerCallActive);
        assertEquals("Disconnected", stateOf("studio"));
        assertFalse(manager.isSendingAudio());
    }

    @Test
    public void dialledStudioAcceptsThenOfferAndAnswerConnectAndHangUpEndsTheCall() throws Exception {
        loginApp();
        loginStudio("studio");

        manager.dialPeers(new LinkedList<>(Arrays.asList("studio")));
        assertEquals("phone-1", studioReceived("call_request").getString("from"));
        studio.emit("call_response", json("to", "phone-1", "response", true));
        JSONObject offer = studioReceived("offer");
        assertEquals("offer", offer.getString("type"));
        JSONObject ice = studioReceived("ice");

        studio.emit("answer", json("to", "phone-1", "type", "answer", "sdp", SDP));
        studio.emit("ice", json("to", "phone-1", "candidate", "candidate:1 1 udp 1 127.0.0.1 40001 typ host",
                "sdpMid", ice.getString("sdpMid"), "sdpMLineIndex", 0));
        await(() -> "Calling".equals(stateOf("studio")));

        manager.hangUpList(new LinkedList<>(Arrays.asList("studio")));
        assertEquals("Disconnected", stateOf("studio"));
    }

    @Test
    public void voiceServiceLogsInAndRingsWithoutAnswering() throws Exception {
        ServiceController<TVUVoiceListenerService> service = Robolectric.buildService(TVUVoiceListenerService.class).create();
        await(() -> VoiceCallManager.phoneLogin && server.peers.containsKey("phone-1"));
        loginStudio("studio");

        studio.emit("call_request", json("ids", new org.json.JSONArray().put("phone-1")));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(18) != null);
        assertEquals("Call with studio", shadowOf(shadowOf(notifications).getNotification(18)).getContentTitle());
        assertTrue(VoiceCallManager.getConnectedPeers().isEmpty());
        assertTrue(studioGot.isEmpty());

        service.destroy();
        await(() -> !server.peers.containsKey("phone-1"));
        assertFalse(VoiceCallManager.phoneLogin);
    }

    @Test
    public void unknownPeerAnswersFalseAndLeavesTheCallList() throws Exception {
        loginApp();

        manager.dialPeers(new LinkedList<>(Arrays.asList("nobody")));

        await(() -> server.received.stream().anyMatch(e -> e.startsWith("phone-1 call_request")));
        await(() -> VoiceCallManager.getConnectedPeers().isEmpty());
        manager.refreshCallState();
        assertFalse(VoiceCallManager.peerCallActive);
    }

    @Test
    public void callerWithoutIdIsDeclined() throws Exception {
        loginApp();
        loginStudio("");

        studio.emit("call_request", json("ids", new org.json.JSONArray().put("phone-1")));

        assertFalse(studioReceived("call_response").getBoolean("response"));
        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("decline_ifb")));
        Intent decline = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("decline_ifb")).findFirst().get();
        assertEquals("Caller ID is empty, decline the IFB", decline.getStringExtra("extra_decline_ifb"));
        assertTrue(VoiceCallManager.getConnectedPeers().isEmpty());
    }

    @Test
    public void unreachableServerIsAConnectError() throws Exception {
        server.stop();

        startApp();
        await(() -> "connect_error".equals(VoiceCallManager.connectionStatus));
        assertFalse(VoiceCallManager.phoneLogin);
    }

    private void startApp() {
        manager = new VoiceCallManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.registerLogin();
    }
}
