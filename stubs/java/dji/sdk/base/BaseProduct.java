// Stands in for the DJI SDK's dji.sdk.base.BaseProduct (the served SDK runs only on Android devices)
package dji.sdk.base;

import dji.common.product.Model;
import dji.sdk.camera.Camera;
import dji.sdk.gimbal.Gimbal;

public abstract class BaseProduct {
    private final Model model;
    private final Camera camera = new Camera();
    private final Gimbal gimbal = new Gimbal();

    protected BaseProduct(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    public Camera getCamera() {
        return camera;
    }

    public Gimbal getGimbal() {
        return gimbal;
    }
}
