/*
 * Callback told of a recorder status change as a plain integer code.
 */
package com.gardario.android.foxshow.recorder;

public interface RecorderStatusListener {
    void onStatusChanged(int status);
}
