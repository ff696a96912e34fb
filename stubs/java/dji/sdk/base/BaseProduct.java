// Stands in for the DJI SDK's dji.sdk.base.BaseProduct (the served SDK runs only on Android devices)
package dji.sdk.base;

import dji.common.product.Model;

public abstract class BaseProduct {
    private final Model model;

    protected BaseProduct(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }
}
