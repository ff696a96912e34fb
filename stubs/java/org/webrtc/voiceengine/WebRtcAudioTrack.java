// Stands in for WebRTC's org.webrtc.voiceengine.WebRtcAudioTrack (not in any served build)
package org.webrtc.voiceengine;

/** The call's speaker output; the stand-in plays nothing. */
public class WebRtcAudioTrack {
    public static void setSpeakerMute(boolean mute) {
    }
}
