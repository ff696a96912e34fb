/*
 * Audio message kinds; the only constant asks for a change of the audio channel icon.
 */
package com.gardario.android.foxshow.recorder;

public enum AudioMessageType {
    AUDIO_MESSAGE_TYPE_CHANGE_AUDIO_CHANNEL_ICON,
}
