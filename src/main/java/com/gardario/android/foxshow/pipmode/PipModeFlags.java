/*
 * A single process-wide static flag, read and written without synchronization.
 */
package com.gardario.android.foxshow.pipmode;

public class PipModeFlags {
    public static boolean enabled;
}
