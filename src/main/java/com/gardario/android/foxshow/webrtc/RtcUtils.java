/*
 * Static helpers for the call code: a check that throws AssertionError, and a thread description
 * appended to log lines, e.g. "@[name=main, id=1]".
 */
package com.gardario.android.foxshow.webrtc;

/**
 * Thread and assertion helpers for the AppRTC-style classes of this package.
 */
public final class RtcUtils {

	private RtcUtils() {
	}

	/** Throws when the condition a caller relies on does not hold. */
	public static void assertIsTrue(boolean condition) {
		if (!condition) {
			throw new AssertionError("Expected condition to be true");
		}
	}

	/** Name and id of the calling thread, for log lines. */
	public static String getThreadInfo() {
		return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
	}
}
