package com.gardario.android.foxshow;

/**
 * Mutable statics shared across the process; no field is volatile or guarded by a lock.
 */
public class GlobalFlags {
    public static boolean statusFlag;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public static class NestedFlags {
        public static boolean externalSourceRequested;
    }
    public static long silentAudioBufferCount;
    public static boolean cameraSource;
    public static boolean osmoSource;
    // one-shot: show or hide the drone storage widgets in the external source row
    public static boolean showConfigWidgets;
    public static boolean hideConfigWidgets;
}
