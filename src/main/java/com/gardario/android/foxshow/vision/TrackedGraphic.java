/*
 * Base graphic that stores the tracker-assigned id, which ItemTracker compares with the overlay's
 * focus id, and receives each updated item.
 */
package com.gardario.android.foxshow.vision;

public abstract class TrackedGraphic<T> extends GraphicOverlay.Graphic {

  private int trackingId;

  TrackedGraphic(GraphicOverlay overlay) {
    super (overlay);
  }

  void setTrackingId(int id) {
    trackingId = id;
  }

  protected int getTrackingId() {
    return trackingId;
  }

  abstract void update(T item);

}
