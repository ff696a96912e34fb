/*
 * Rotation choices of 0, 90 and 270 degrees; getRotation returns the degrees.
 */
package com.gardario.android.foxshow.recorder;

public enum RotationMode {
    Rotate0(0), Rotate90(90), Rotate270(270);
    private int rotation;

    RotationMode(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }
}
