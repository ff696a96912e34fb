// Stands in for OpenCV's org.opencv.android.OpenCVLoader: loads the Linux natives of org.bytedeco:opencv
package org.opencv.android;

import android.content.Context;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    /** Loads the OpenCV library shipped with the app; false when it can't be loaded. */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** There is no OpenCV Manager app to ask: loads the same library and reports through the callback. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        // Calls back before returning, while OpenCV's loader calls back later, once OpenCV Manager
        // is bound.
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
