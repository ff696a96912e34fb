// Stands in for WebRTC's org.webrtc.MediaStreamTrack (WebRTC's served build is Android-native only)
package org.webrtc;

/** A track of a peer connection; the stand-in carries no media. */
public abstract class MediaStreamTrack {
}
