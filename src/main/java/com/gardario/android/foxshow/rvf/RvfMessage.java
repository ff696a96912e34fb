/*
 * Mutable holder pairing an RvfMessageType with a text message; both fields start null and are set
 * independently.
 */
package com.gardario.android.foxshow.rvf;

public class RvfMessage {

    private RvfMessageType type;
    private String message;

    public String getMessage() {
        return message;
    }

    public void setType(RvfMessageType type) {
        this.type=type;
    }

    public void setMessage(String message){
        this.message=message;
    }

    public RvfMessageType getType() {
        return type;
    }
}
