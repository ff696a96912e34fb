/*
 * Event payload that pairs a message type with a timestamp; getUuid returns that timestamp, which
 * unbind posts set to 0.
 */
package com.gardario.android.foxshow.mediaMind;

public class MediaMindMessage {

    long timestamp;
    MediaMindEventBusMsgType msgType;

    public MediaMindMessage(long timestamp, MediaMindEventBusMsgType msgType) {
        this.timestamp = timestamp;
        this.msgType = msgType;
    }

    public long getUuid() {
        return timestamp;
    }

    public MediaMindEventBusMsgType getMsgType() {
        return msgType;
    }
}
