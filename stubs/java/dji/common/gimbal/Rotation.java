// Stands in for the DJI SDK's dji.common.gimbal.Rotation (the served SDK runs only on Android devices)
package dji.common.gimbal;

/** A turn of the gimbal by speed, in degrees a second. */
public class Rotation {
    public final float pitch;
    public final float yaw;

    private Rotation(float pitch, float yaw) {
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public static class Builder {
        private float pitch;
        private float yaw;

        public Builder pitch(float pitch) {
            this.pitch = pitch;
            return this;
        }

        public Builder yaw(float yaw) {
            this.yaw = yaw;
            return this;
        }

        public Rotation build() {
            return new Rotation(pitch, yaw);
        }
    }
}
