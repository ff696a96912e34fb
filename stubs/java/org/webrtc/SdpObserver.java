// Stands in for WebRTC's org.webrtc.SdpObserver (WebRTC's served build is Android-native only)
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
