/*
 * Callback contract through which data-source requests report either a result object or an
 * IOException.
 */
package com.gardario.android.foxshow.mediaMind;

import java.io.IOException;

public interface MediaMindDataSource {

    interface DataCallback {
        void onSuccess(Object obj);
        void onFailure(IOException e);
    }
}
