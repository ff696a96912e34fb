/*
 * Wraps one WebRTC PeerConnection that negotiates audio only and forwards what it learns to a
 * PeerConnectionEvents. createPeerConnection must run before createOffer, createAnswer,
 * setRemoteDescription or addRemoteIceCandidate, which all use the connection it stores. A created
 * description comes back through SDPObserver, is applied as the local description and is then
 * handed to the events together with the connection, so the receiver can tell which peer it
 * belongs to. The factory is static and created lazily under the class lock, and every client
 * shares it until close() disposes it.
 */
package com.gardario.android.foxshow.webrtc;

import com.gardario.android.foxshow.util.Logger;

import java.util.ArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * One audio-only peer connection to a named peer. Its offers, answers and ICE candidates go to the
 * PeerConnectionEvents given to it; all connections share one factory until close().
 */
public class PeerConnectionClient {

	private static final String TAG = "TVUWebRtcPeerClient";

	private static PeerConnectionFactory factory;

	private final PeerConnectionEvents events;
	private final SdpObserver sdpObserver = new SDPObserver();
	private final MediaConstraints sdpConstraints = new MediaConstraints();
	private PeerConnection peerConnection;

	public PeerConnectionClient(PeerConnectionEvents events) {
		this.events = events;
		// Both entries are mandatory for every offer and answer this client creates: receive
		// audio, receive no video.
		sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
	}

	/** Makes the connection, with no ICE servers: none is configured. */
	PeerConnection createPeerConnection() {
		// This is the class lock, the same one the static synchronized close() takes, so the
		// factory cannot be disposed while a connection is being made from it.
		synchronized (PeerConnectionClient.class) {
			if (factory == null) {
				factory = new PeerConnectionFactory();
			}
			peerConnection = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(),
					new MediaConstraints(), new PCObserver());
		}
		return peerConnection;
	}

	/** Releases the shared factory; connections made later get a new one. */
	public static synchronized void close() {
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
	}

	public PeerConnection getPeerConnection() {
		return peerConnection;
	}

	/** "IceConnectionState:" and the state's name, null before the connection exists. */
	public String getIceConnectionState() {
		// E.g. "IceConnectionState:CONNECTED": the enum name appended to the prefix.
		return peerConnection == null ? null : "IceConnectionState:" + peerConnection.iceConnectionState();
	}

	public void createOffer() {
		Logger.debug(TAG, "createOffer");
		peerConnection.createOffer(sdpObserver, sdpConstraints);
	}

	public void createAnswer() {
		Logger.debug(TAG, "createAnswer");
		peerConnection.createAnswer(sdpObserver, sdpConstraints);
	}

	public void setRemoteDescription(SessionDescription sdp) {
		peerConnection.setRemoteDescription(sdpObserver, sdp);
	}

	public void addRemoteIceCandidate(IceCandidate candidate) {
		peerConnection.addIceCandidate(candidate);
	}

	private class PCObserver implements PeerConnection.Observer {
		@Override
		public void onIceCandidate(IceCandidate candidate) {
			// Passes the stored connection so the receiver can map it back to this client.
			events.onIceCandidate(candidate, peerConnection);
		}

		@Override
		public void onIceCandidatesRemoved(IceCandidate[] candidates) {
			events.onIceCandidatesRemoved(candidates);
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
			Logger.debug(TAG, "IceConnectionState: " + newState);
			// Only these four states reach the events; any other state is only logged.
			if (newState == PeerConnection.IceConnectionState.CONNECTED) {
				events.onIceConnected();
			} else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
				events.onIceDisconnected();
			} else if (newState == PeerConnection.IceConnectionState.FAILED) {
				events.onPeerConnectionError("ICE connection failed.");
			} else if (newState == PeerConnection.IceConnectionState.CLOSED) {
				events.onPeerConnectionClosed();
			}
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
			Logger.debug(TAG, "IceGatheringState: " + newState);
		}
	}

	/** A created description is set as local and handed on for sending. */
	private class SDPObserver implements SdpObserver {
		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			// The same observer receives the result of setting it: onSetSuccess ignores success,
			// and a failure goes to onPeerConnectionError.
			peerConnection.setLocalDescription(sdpObserver, sdp);
			events.onLocalDescription(sdp, peerConnection);
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onCreateFailure(String error) {
			events.onPeerConnectionError("createSDP error: " + error);
		}

		@Override
		public void onSetFailure(String error) {
			events.onPeerConnectionError("setSDP error: " + error);
		}
	}

	public interface PeerConnectionEvents {
		void onIceCandidate(IceCandidate candidate, PeerConnection connection);

		void onLocalDescription(SessionDescription sdp, PeerConnection connection);

		void onIceConnected();

		void onIceDisconnected();

		void onPeerConnectionClosed();

		void onPeerConnectionError(String description);

		void onIceCandidatesRemoved(IceCandidate[] candidates);
	}
}
