/*
 * Declares no methods; it only ties the presenter role to MediaMindView through TypedMarker.
 */
package com.gardario.android.foxshow.mediaMind;

import com.gardario.android.foxshow.TypedMarker;

public interface MediaMindPresenter extends TypedMarker<MediaMindView> {
}
