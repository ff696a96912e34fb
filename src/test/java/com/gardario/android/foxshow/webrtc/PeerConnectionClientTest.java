/*
 * Runs two PeerConnectionClient instances in one process, each reporting to a Side that records
 * what it would send to the signalling, in order. The test then acts as the signalling itself. It
 * takes the caller's offer to the callee, which sets it and creates an answer, brings the answer
 * back, and passes one candidate each way. Finally it waits for both sides to reach ICE connected.
 * The second test shows that creating an answer with no remote offer reports an error and sends
 * nothing. The static close runs after every test.
 */
package com.gardario.android.foxshow.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/** Two peers reach a call by exchanging offer, answer and ICE candidates as the signalling carries them. */
public class PeerConnectionClientTest {

    /** What one side hands to the signalling: descriptions and candidates, in order. */
    private static class Side implements PeerConnectionClient.PeerConnectionEvents {
        /**
         * Descriptions and candidates share one queue, which keeps their relative order and is why
         * it holds Object.
         */
        final BlockingQueue<Object> sent = new LinkedBlockingQueue<>();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        /**
         * The first onIceConnected releases the wait; any later calls have no effect.
         */
        final CountDownLatch connected = new CountDownLatch(1);

        @Override public void onIceCandidate(IceCandidate candidate, PeerConnection connection) { sent.add(candidate); }
        @Override public void onLocalDescription(SessionDescription sdp, PeerConnection connection) { sent.add(sdp); }
        @Override public void onIceConnected() { connected.countDown(); }
        @Override public void onIceDisconnected() { }
        @Override public void onPeerConnectionClosed() { }
        @Override public void onPeerConnectionError(String description) { errors.add(description); }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
    }

    @After
    public void tearDown() {
        PeerConnectionClient.close();
    }

    private static void deliver(Object message, PeerConnectionClient to) {
        if (message instanceof SessionDescription) {
            to.setRemoteDescription((SessionDescription) message);
            // Only an offer needs a reply; an answer is set and nothing more.
            if (((SessionDescription) message).type == SessionDescription.Type.OFFER) {
                to.createAnswer();
            }
        } else {
            to.addRemoteIceCandidate((IceCandidate) message);
        }
    }

    @Test
    public void offerAnswerAndCandidatesConnectBothSides() throws Exception {
        Side callerSide = new Side();
        Side calleeSide = new Side();
        PeerConnectionClient caller = new PeerConnectionClient(callerSide);
        PeerConnectionClient callee = new PeerConnectionClient(calleeSide);
        caller.createPeerConnection();
        callee.createPeerConnection();
        assertEquals("IceConnectionState:NEW", caller.getIceConnectionState());

        caller.createOffer();
        // The cast relies on the local description being queued before any candidate.
        SessionDescription offer = (SessionDescription) callerSide.sent.poll(5, TimeUnit.SECONDS);
        assertEquals(SessionDescription.Type.OFFER, offer.type);
        deliver(offer, callee);
        SessionDescription answer = (SessionDescription) calleeSide.sent.poll(5, TimeUnit.SECONDS);
        assertEquals(SessionDescription.Type.ANSWER, answer.type);
        deliver(answer, caller);
        // Only the next queued candidate from each side is delivered, and the connected waits
        // below show that this is enough here.
        deliver(callerSide.sent.poll(5, TimeUnit.SECONDS), callee);
        deliver(calleeSide.sent.poll(5, TimeUnit.SECONDS), caller);

        assertTrue(callerSide.connected.await(5, TimeUnit.SECONDS));
        assertTrue(calleeSide.connected.await(5, TimeUnit.SECONDS));
        assertEquals("IceConnectionState:CONNECTED", caller.getIceConnectionState());
        assertEquals("IceConnectionState:CONNECTED", callee.getIceConnectionState());
    }

    @Test
    public void answerWithoutOfferIsReportedAsError() throws Exception {
        Side side = new Side();
        PeerConnectionClient client = new PeerConnectionClient(side);
        // The state is null until createPeerConnection runs.
        assertNull(client.getIceConnectionState());
        client.createPeerConnection();

        client.createAnswer();

        // The failure arrives through onPeerConnectionError, with a "createSDP error" prefix.
        assertTrue(side.errors.poll(5, TimeUnit.SECONDS).startsWith("createSDP error"));
        assertTrue(side.sent.isEmpty());
    }
}
