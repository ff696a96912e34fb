// Stands in for WebRTC's org.webrtc.StatsObserver (WebRTC's served build is Android-native only)
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
