/*
 * Relays WebRTC signaling from peer connections to the remote side over the socket returned by
 * VoiceCallManager.getSocket(). When a connection produces a local session description,
 * onLocalDescription stores it in the shared localDescription field and emits it as an "offer" or
 * "answer" event. Each gathered ICE candidate is emitted as an "ice" event. In each case the
 * target peer name is found by mapping the connection to its client, and the client to a name,
 * through PeerConnectionManager's maps; the remaining callbacks only log.
 */
package com.gardario.android.foxshow.webrtc;

import com.gardario.android.foxshow.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class CallInterface implements PeerConnectionClient.PeerConnectionEvents {
    
	/**
	 * The single shared instance is created in the static initializer, and the constructor is
	 * private, so getInstance is the only way to reach it.
	 */
	private static final CallInterface instance;
	
	/**
	 * Holds the most recent local description from any connection. sendOffer and sendAnswer read
	 * it, so they send whatever onLocalDescription stored last.
	 */
	private SessionDescription localDescription;

	private long timestamp = 0;
	static{
		String[] permissions = {"android.permission.MODIFY_AUDIO_SETTINGS","android.permission.RECORD_AUDIO","android.permission.INTERNET"};
		instance = new CallInterface();
	}
	
	private CallInterface(){
	}
	
	public static CallInterface getInstance(){
		return instance;
	}
	
	@Override
	public void onIceDisconnected() {
		Logger.debug("TVUWebRtcCallInterface", "onIceDisconnected");
	}

	@Override
	public void onPeerConnectionError(String s) {
		Logger.debug("TVUWebRtcCallInterface", "onPeerConnectionError");
		
	}

	@Override
	public void onIceCandidate(IceCandidate iceCandidate,PeerConnection connection) {
		Logger.debug("TVUWebRtcCallInterface", "onIceCandidate");
		PeerConnectionClient client = PeerConnectionManager.connectionToClient.get(connection);
		String peerName = PeerConnectionManager.clientToName.get(client);
		Logger.debug("TVUWebRtcCallInterface", "onIceCandidate: "+peerName);
		sendIce(peerName, iceCandidate.sdp,iceCandidate.sdpMid,iceCandidate.sdpMLineIndex);
	}

	/**
	 * Builds {to, type:"answer", sdp} from the stored description and emits it. It depends on
	 * localDescription being set first, which onLocalDescription does just before calling it.
	 */
	public void sendAnswer(PeerConnection connection) {
		JSONObject json = new JSONObject();
		PeerConnectionClient client = PeerConnectionManager.connectionToClient.get(connection);
		String peerName = PeerConnectionManager.clientToName.get(client);
		Logger.debug("TVUWebRtcCallInterface", "answerSdpToPeer: "+peerName);
		putJson(json, "to", peerName);
		putJson(json, "type", "answer");
		putJson(json, "sdp", localDescription.description);

		Logger.debug("TVUWebRtcCallInterface", "answerSdpToPeer, prepare json ="+json.toString());
		VoiceCallManager.getSocket().emit("answer", json.toString());
	}

	/**
	 * Turns the checked JSONException from JSONObject.put into an unchecked RuntimeException, so
	 * callers can build messages without try blocks.
	 */
	private static void putJson(JSONObject jsonObject,String key,Object value){
		 try {
			 jsonObject.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public void onLocalDescription(SessionDescription sessionDescription
			,PeerConnection connection) {
		System.currentTimeMillis();
		Logger.debug("TVUWebRtcCallInterface", "onLocalDescription, sdp.type:"+sessionDescription.type +"  sdp: "+sessionDescription.description);
			this.localDescription = sessionDescription;
			// Only the OFFER and ANSWER types are sent; any other type is stored but not emitted.
			if(sessionDescription.type==SessionDescription.Type.OFFER){
				sendOffer(connection);
			}
			else if(sessionDescription.type==SessionDescription.Type.ANSWER){
				sendAnswer(connection);
			}
	}



	@Override
	public void onPeerConnectionClosed() {
		Logger.debug("TVUWebRtcCallInterface", "onPeerConnectionClosed");
	}


	public void sendOffer(PeerConnection connection) {

		JSONObject json = new JSONObject();
		PeerConnectionClient client = PeerConnectionManager.connectionToClient.get(connection);
		Logger.debug("TVUWebRtcCallInterface", "mClient = "+client);
		String peerName = PeerConnectionManager.clientToName.get(client);
		Logger.debug("TVUWebRtcCallInterface", "offerSdpToPeer, peerName = "+peerName);
		putJson(json, "to", peerName);
		putJson(json, "type", "offer");
		putJson(json, "sdp", localDescription.description);

		Logger.debug("TVUWebRtcCallInterface", "offerSdpToPeer, json = "+json.toString());
		VoiceCallManager.getSocket().emit("offer", json.toString());

	}


	/**
	 * The label is the m-line index and is put into the JSON as a number, not a string.
	 */
	private void sendIce(String peer, String sdp,String id,int label) {

		JSONObject json = new JSONObject();
		putJson(json, "to", peer);
		putJson(json, "candidate", sdp);
		putJson(json, "sdpMid", id);
		putJson(json, "sdpMLineIndex", label);

		Logger.debug("TVUWebRtcCallInterface", "sendIce, json = "+json.toString());
		VoiceCallManager.getSocket().emit("ice", json.toString());

	}


	@Override
	public void onIceConnected() {
		Logger.debug("TVUWebRtcCallInterface", "onIceConnected");
	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] candidates) {
		Logger.debug("TVUWebRtcCallInterface", "onIceCandidatesRemoved");
	}

}
