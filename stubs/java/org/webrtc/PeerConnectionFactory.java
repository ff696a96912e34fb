// Stands in for WebRTC's org.webrtc.PeerConnectionFactory (WebRTC's served build is Android-native only)
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Makes peer connections whose callbacks come on one signalling thread, as WebRTC's do. */
public class PeerConnectionFactory {
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer, signalingThread);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
