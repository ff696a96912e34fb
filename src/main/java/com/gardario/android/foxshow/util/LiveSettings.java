package com.gardario.android.foxshow.util;

/**
 * Live output settings the source dialog checks before it restyles the PiP button.
 */
public class LiveSettings {
    public static boolean pipStyleLocked;

    // the engine streams to receivers only; there is no SRT output
    public static boolean isSRTMode() {
        return false;
    }
}
