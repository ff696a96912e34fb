// Stands in for the app's modified WebRTC org.webrtc.voiceengine.WebRtcAudioRecord (not in any served build)
package org.webrtc.voiceengine;

/** The call's microphone input, which the app may feed itself. No audio goes through the stand-in. */
public class WebRtcAudioRecord {
    private static final WebRtcAudioRecord INSTANCE = new WebRtcAudioRecord();

    public static WebRtcAudioRecord getWebRtcAudioRecord() {
        return INSTANCE;
    }

    /** True: the call records the microphone itself; false: the app writes the audio. */
    public static void setAudioSwitchToWebRtc(boolean switchToWebRtc) {
    }

    /** The thread that writes the app's audio. */
    public static void setSendAudioThreadId(long threadId) {
    }

    public void writeByteBuffer(byte[] data) {
    }
}
