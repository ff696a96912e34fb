// Stands in for the DJI SDK's dji.midware.data.model.P3.DataCameraGetPushStateInfo (Android-only SDK)
package dji.midware.data.model.P3;

/** The state the connected camera last pushed; no camera has pushed any yet. */
public class DataCameraGetPushStateInfo {
    private static final DataCameraGetPushStateInfo INSTANCE = new DataCameraGetPushStateInfo();
    private final CameraType[] cameraTypes = {CameraType.OTHER, CameraType.OTHER, CameraType.OTHER};
    private int version;

    public enum CameraType {
        DJICameraTypeFC350, DJICameraTypeCV600, DJICameraTypeGD600, OTHER
    }

    public static DataCameraGetPushStateInfo getInstance() {
        return INSTANCE;
    }

    public CameraType getCameraType() {
        return getCameraType(0);
    }

    public CameraType getCameraType(int index) {
        return cameraTypes[index];
    }

    public int getVerstion() {
        return version;
    }
}
