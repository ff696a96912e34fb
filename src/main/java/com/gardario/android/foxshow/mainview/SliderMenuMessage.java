/*
 * Mutable pair of a SliderMenuMessageType and a float value; MainViewControlPanel passes it
 * unchanged to the slider popup's adjustExposure or adjustZoom.
 */
package com.gardario.android.foxshow.mainview;

public class SliderMenuMessage {
    private SliderMenuMessageType type;
    private float value;

    public SliderMenuMessageType getType() {
        return type;
    }

    public void setType(SliderMenuMessageType type) {
        this.type = type;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
