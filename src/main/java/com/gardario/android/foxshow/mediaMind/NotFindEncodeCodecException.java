/*
 * Checked exception for a missing audio encoder codec, caught in startRecording of the data
 * source.
 */
package com.gardario.android.foxshow.mediaMind;

public class NotFindEncodeCodecException extends Exception {

    public NotFindEncodeCodecException(String message) {
        super(message);
    }
}
