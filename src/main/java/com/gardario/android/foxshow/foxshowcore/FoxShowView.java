/*
 * Callbacks through which the presenter drives the call-in screen.
 */
package com.gardario.android.foxshow.foxshowcore;

import android.content.res.AssetFileDescriptor;

/**
 * Core of View in MVP.
 */
public interface FoxShowView {
    /**
     * Get specific ringtone.
     * @param name Ringtone file path.
     * @return AssetFileDescriptor which be used for mediaplayer to read data source.
     */
    AssetFileDescriptor getRingtoneDescriptor(String name);

    /**
     * Let UI display toast.
     * @param strID Text id.
     */
    void showToast(int strID);

    /**
     * After receive status from backend, presenter invoke this to update UI.
     * @param strID status text id.
     */
    void setStatusText(int strID);

    /**
     * Called with true once the ringtone player is prepared and starting.
     */
    void setRinging(boolean isRinging);

    /**
     * Called with true after the server accepts the join.
     */
    void setCalling(boolean isCalling);

    /**
     * Called after a failed join, a failed status query or a finished call.
     */
    void resetView();
}
