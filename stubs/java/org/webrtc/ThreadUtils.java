// Stands in for WebRTC's org.webrtc.ThreadUtils (WebRTC's served build is Android-native only)
package org.webrtc;

public class ThreadUtils {
    /** Remembers the first thread that checks and refuses every other one. */
    public static class ThreadChecker {
        private Thread thread = Thread.currentThread();

        public void checkIsOnValidThread() {
            if (thread == null) {
                thread = Thread.currentThread();
            }
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }
    }
}
