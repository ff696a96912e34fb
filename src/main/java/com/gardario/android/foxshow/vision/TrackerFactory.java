/*
 * Builds frame processors: the default is a BarcodeFrameProcessor, and the other is the OpenCV
 * CSRT processor; each call returns a new instance.
 */
package com.gardario.android.foxshow.vision;

import android.content.Context;

/**
 * Creates the frame processors used for tracking.
 */
public class TrackerFactory extends BaseProcessor {


    public FrameProcessor createDefaultProcessor(Context context) {
        return new BarcodeFrameProcessor(context);
    }

    public FrameProcessor createOpencvProcessor(Context context) {
        return new OpencvTrackingProcessor(context);
    }
}
