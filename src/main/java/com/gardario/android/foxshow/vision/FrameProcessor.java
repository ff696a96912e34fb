package com.gardario.android.foxshow.vision;

import android.view.MotionEvent;
import android.view.View;

/**
 * Base class for a processor that receives frames and touch events.
 */
public abstract class FrameProcessor {
    /**
     * attachView, setRotation and setFrameFormat do nothing by default; subclasses override only
     * what they need.
     */
    public void attachView(View view){
    }
    public abstract void onFrame(byte[] frame);
    public abstract void onTouch(MotionEvent motionEvent);
    public void setRotation(int rotation){}
    public void setFrameFormat(int format){}

    /**
     * Starts work.
     */
    public abstract void start();

    /**
     * Stop work.
     */
    public abstract void stop();

    /**
     * Called when a frame processor is no longer used.
     */
    public void release(){}
}
