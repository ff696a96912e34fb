/*
 * Immutable EventBus message that carries the new audio input's AudioMessageType and the drawable
 * resource id of its icon; both are set once in the constructor and then only read.
 */
package com.gardario.android.foxshow.recorder;

/**
 * Posted on the EventBus when the audio input changes, with the icon of the new input.
 */
public class AudioChannelEvent {
    private final AudioMessageType type;
    private final int iconResId;

    public AudioChannelEvent(AudioMessageType type, int iconResId) {
        this.type = type;
        this.iconResId = iconResId;
    }

    public AudioMessageType getType() {
        return type;
    }

    public int getIconResId() {
        return iconResId;
    }
}
