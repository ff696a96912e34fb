/*
 * Implemented by the host activity and registered with the engine to handle I-frame requests.
 */
package com.gardario.android.foxshow.mediaMind;

public interface RequestIFrameCallback {
    void requestIFrame();
}
