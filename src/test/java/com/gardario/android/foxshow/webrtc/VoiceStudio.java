/*
 * Plays the far end of a voice call in tests: it logs in to a VoiceServer as a named peer and
 * queues each signalling event it gets, so a test checks the app's messages in order with
 * received(). startServer must come first, because it stores the server URL and the phone's peer
 * id that the app reads. release then ends the app's side, the studio and the server, in that
 * order.
 */
package com.gardario.android.foxshow.webrtc;

import static org.junit.Assert.assertTrue;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.VoiceServer;

/** The studio in the tests: a socket.io client of the voice server stand-in, keeping what it receives. */
public class VoiceStudio {
    static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    final Socket socket;
    /** What the studio received, as "event json". */
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    VoiceStudio(VoiceServer server, String name) throws Exception {
        IO.Options opts = new IO.Options();
        // forceNew stops socket.io from reusing a connection cached for this URL, so each studio
        // is a separate peer.
        opts.forceNew = true;
        opts.transports = new String[]{"websocket"};
        socket = IO.socket("http://127.0.0.1:" + server.port() + "/", opts);
        for (String event : Arrays.asList("call_request", "call_response", "offer", "answer", "ice")) {
            socket.on(event, args -> got.add(event + " " + args[0]));
        }
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("login", json("username", name, "passwd", name)));
        socket.connect();
        // Returns only once the server lists the name as a peer, meaning the login went through;
        // otherwise await fails the test after about 10 s.
        await(() -> server.peers.containsKey(name));
    }

    /** The next message the studio got, which must be this event. */
    JSONObject received(String event) throws Exception {
        // Messages are taken strictly in arrival order, so any other event arriving first fails
        // the test. A 10 s timeout gives null and fails it too.
        String message = got.poll(10, TimeUnit.SECONDS);
        assertTrue(message, message != null && message.startsWith(event + " "));
        return new JSONObject(message.substring(event.length() + 1));
    }

    /** Answers the phone's offer and gives a candidate, as a studio accepting a dialled call does. */
    void acceptCall(String phone) throws Exception {
        // The phone's offer and ice must be taken off the queue here, in this order, or the next
        // received() in a test would see them.
        socket.emit("call_response", json("to", phone, "response", true));
        received("offer");
        received("ice");
        socket.emit("answer", json("to", phone, "type", "answer", "sdp", SDP));
        sendCandidate(phone);
    }

    void sendCandidate(String phone) {
        socket.emit("ice", json("to", phone, "candidate", "candidate:1 1 udp 1 127.0.0.1 40000 typ host",
                "sdpMid", "0", "sdpMLineIndex", 0));
    }

    /** Starts the voice server stand-in and points VOIP_URL at it, with the app's peer id. */
    public static VoiceServer startServer() throws Exception {
        VoiceServer server = new VoiceServer(0);
        // commit() writes synchronously, so both values are stored before app code reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION", 0).edit()
                .putString("VOIP_URL", "http://127.0.0.1:" + server.port() + "/")
                .putString("DEVICE_PEER_ID", "phone-1").commit();
        return server;
    }

    /** Ends the app's calls and login, the studio and the server, so no later test shares the signalling with them. */
    static void release(VoiceServer server, VoiceStudio studio, VoiceCallManager manager) throws Exception {
        if (manager != null) {
            manager.hangUpAll();
            manager.stopSendAudio();
            manager.unregisterLogin();
            manager.releaseDialing();
        }
        if (studio != null) {
            studio.socket.close();
        }
        while (SignalMsgProcess.getInstance().pollMsg() != null) ;
        PeerConnectionClient.close();
        server.stop();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 20 ms apart, about 10 s in all; the assertion then checks once more.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            // Keys and values alternate: json("to", "phone-1", "response", true) gives
            // {"to":"phone-1","response":true}, and an odd count throws.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
