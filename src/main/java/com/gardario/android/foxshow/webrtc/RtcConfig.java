/*
 * Holds the ICE server list for a peer connection; the constructor takes further connection
 * details but keeps only iceServers.
 */
package com.gardario.android.foxshow.webrtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class RtcConfig {
	public final List<PeerConnection.IceServer> iceServers;

	public RtcConfig(List<PeerConnection.IceServer> iceServers, boolean iceConnected, 
			String connectedServer, String localPeerId, String peerName,
			SessionDescription localDescription, List<IceCandidate> candidates) {
		this.iceServers = iceServers;
	}
}
