package com.gardario.android.foxshow;

/**
 * Mutable statics shared across the process; no field is volatile or guarded by a lock.
 */
public class GlobalFlags {
    public static boolean statusFlag;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public static class NestedFlags {
        public static boolean flag;
    }
    public static long timestamp;
}
