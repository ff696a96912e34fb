// Stands in for UVCCamera's com.serenegiant.usb.IFrameCallback (no com.serenegiant artifact is served)
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame, int width, int height);
}
