// Stands in for WebRTC's org.webrtc.PeerConnection (WebRTC's served build is Android-native only): carries SDP and ICE as text, no media
package org.webrtc;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes and takes offers and answers, gives one host candidate on 127.0.0.1 once its local description is
 * set, and is connected once it has both descriptions and a remote candidate.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);
    }

    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private final Observer observer;
    private final Executor signalingThread;
    /**
     * Only a number put in the SDP, the candidate and the stats; no socket is bound, whereas
     * WebRTC binds real UDP ports for its candidates.
     */
    private final int port = NEXT_PORT.getAndIncrement();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceCandidate remoteCandidate;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer, Executor signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass"))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // One loopback host candidate, given at once, while WebRTC gathers one per network
            // interface, plus server-reflexive and relay ones from its ICE servers.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        signalingThread.execute(() -> {
            remoteCandidate = candidate;
            checkConnected();
        });
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    /** Reports the selected candidate pair once connected, as WebRTC's legacy stats name it. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        signalingThread.execute(() -> {
            IceCandidate remote = remoteCandidate;
            if (iceState != IceConnectionState.CONNECTED || remote == null) {
                statsObserver.onComplete(new StatsReport[0]);
                return;
            }
            String[] parts = remote.sdp.split(" ");
            double now = System.currentTimeMillis();
            String pairId = "Conn-audio-1-0";
            statsObserver.onComplete(new StatsReport[]{
                    new StatsReport("Channel-audio-1", "googComponent", now, new StatsReport.Value[]{
                            new StatsReport.Value("selectedCandidatePairId", pairId)}),
                    new StatsReport(pairId, "googCandidatePair", now, new StatsReport.Value[]{
                            new StatsReport.Value("googLocalAddress", "127.0.0.1:" + port),
                            new StatsReport.Value("googLocalCandidateType", "local"),
                            new StatsReport.Value("googRemoteAddress",
                                    parts.length > 5 ? parts[4] + ":" + parts[5] : remote.sdp),
                            new StatsReport.Value("googRemoteCandidateType",
                                    parts.length > 7 && !"host".equals(parts[7]) ? parts[7] : "local")})});
        });
        return true;
    }

    public void close() {
        signalingThread.execute(() -> setIceState(IceConnectionState.CLOSED));
    }

    public void dispose() {
        close();
    }

    /**
     * Declares CONNECTED without sending a packet, while WebRTC gets there only after STUN checks
     * on a candidate pair succeed.
     */
    private void checkConnected() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && remoteCandidate != null) {
            setIceState(IceConnectionState.CHECKING);
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        if (iceState != state && iceState != IceConnectionState.CLOSED) {
            iceState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private String sdp(String setupRole) {
        return "v=0\r\no=- " + (4611686018427387904L + port) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=setup:" + setupRole
                + "\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n";
    }
}
