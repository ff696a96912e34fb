/*
 * Event-bus message pairing a MediaMindEventBusMsgType with optional text; the no-argument
 * constructor and setters let RLiveStatusChecker fill and reuse one instance.
 */
package com.gardario.android.foxshow.mediaMind;

public class MediaMindEventMsg {

    private MediaMindEventBusMsgType type;
    private String text;

    public MediaMindEventMsg() {
    }

    public MediaMindEventMsg(MediaMindEventBusMsgType type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setType(MediaMindEventBusMsgType type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public MediaMindEventBusMsgType getType() {
        return type;
    }
}
