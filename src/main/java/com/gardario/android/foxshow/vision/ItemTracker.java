/*
 * Connects a vision Tracker's item lifecycle to a graphic on the overlay and to an optional
 * callback. When a new item arrives, the tracker records its id on the graphic and reports it.
 * Barcodes without display text are ignored. Each update re-adds the graphic and refreshes it. A
 * missing item removes the graphic. onDone tells the callback only when the finished item is the
 * overlay's focused one.
 */
package com.gardario.android.foxshow.vision;

import android.text.TextUtils;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker that keeps an item's graphic on the overlay and reports item events to a callback.
 *
 * @param <T> type of the tracked item
 */
public class ItemTracker<T> extends Tracker<T> {

    private GraphicOverlay overlay;
    private TrackedGraphic<T> graphic;
    private TrackingCallback callback;

    public ItemTracker(GraphicOverlay overlay, TrackedGraphic<T> graphic, TrackingCallback callback) {
        super();
        this.overlay = overlay;
        this.graphic = graphic;
        this.callback = callback;
    }

    private boolean hasDisplayValue(Barcode barcode) {
        return !TextUtils.isEmpty(barcode.displayValue);
    }


    @Override
    public void onNewItem(int id, T item) {
        super.onNewItem(id, item);
        // An empty barcode gets no tracking id and is not reported, although later updates still
        // draw the graphic.
        if (item instanceof Barcode) {
            Barcode barcode = (Barcode) item;
            if (!hasDisplayValue(barcode)) {
                return;
            }
            graphic.setTrackingId(id);
            if (callback != null) {
                callback.onItemAdded(id, item);
            }
        } else {
            graphic.setTrackingId(id);
            if (callback != null) {
                callback.onItemAdded(id, item);
            }
        }
    }

    @Override
    public void onUpdate(Detector.Detections<T> detections, T item) {
        super.onUpdate(detections, item);
        // The graphic is added again on every update because onMissing removes it, and this brings
        // it back when the item reappears.
        overlay.addGraphic(graphic);
        graphic.update(item);

        if (callback != null) {
            callback.onItemUpdated(item);
        }
    }

    @Override
    public void onMissing(Detector.Detections<T> detections) {
        super.onMissing(detections);
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onDone() {
        super.onDone();
        // The tracking id set in onNewItem is compared with the overlay's focus id, so only the
        // focused item ends tracking.
        if (graphic.getTrackingId() == overlay.getFocusId()) {
            if (callback != null) {
                callback.onTrackingDone();
            }
        }
        overlay.removeGraphic(graphic);
    }

    /**
     * Items are passed as Object, so receivers must cast them to the tracker's item type
     * themselves.
     */
    interface TrackingCallback {
        void onItemAdded(int id, Object item);

        void onItemUpdated(Object item);

        void onTrackingDone();
    }
}
