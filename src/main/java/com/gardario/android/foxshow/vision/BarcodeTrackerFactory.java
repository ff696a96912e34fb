/*
 * Builds one ItemTracker for each barcode the MultiProcessor reports. Every tracker gets a new
 * BarcodeGraphic but shares the same overlay and the same callback.
 */
package com.gardario.android.foxshow.vision;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Creates a tracker with its own graphic for each detected barcode.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay overlay;
    private ItemTracker.TrackingCallback listener;

    public BarcodeTrackerFactory(ItemTracker.TrackingCallback listener, GraphicOverlay overlay) {
        this.listener = listener;
        this.overlay = overlay;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode argument is not read. Each tracker's graphic receives its data later through
        // update.
        BarcodeGraphic graphic = new BarcodeGraphic(this.overlay);
        return new ItemTracker<>(this.overlay, graphic, listener);
    }
}
