/*
 * Two-field holder: getPeerId returns the name given to setPeerName and getStatus the text given
 * to setIceStage.
 */
package com.gardario.android.foxshow.webrtc;

/**
 * A dialled peer and the call state text collectPeerStates gives it.
 */
public class PeerComponent {
	private String peerName;
	private String iceStage;

	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public void setIceStage(String iceStage) {
		this.iceStage = iceStage;
	}

	public String getPeerId() {
		return peerName;
	}

	public String getStatus() {
		return iceStage;
	}
}
