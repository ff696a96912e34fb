/*
 * Callback that receives a raw frame as bytes, together with its width and height.
 */
package com.gardario.android.foxshow.recorder;

public interface FrameDataListener {
    void onFrameData(byte[] frame, int width, int height);
}
