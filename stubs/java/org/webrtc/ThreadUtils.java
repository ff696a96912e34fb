// Stands in for WebRTC's org.webrtc.ThreadUtils (WebRTC's served build is Android-native only)
package org.webrtc;

public class ThreadUtils {
    /** Remembers the thread that made it and refuses every other one. */
    public static class ThreadChecker {
        private final Thread thread = Thread.currentThread();

        public void checkIsOnValidThread() {
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }
    }
}
