/*
 * Empty view interface whose only contract comes from extending Marker.
 */
package com.gardario.android.foxshow.mediaMind;

import com.gardario.android.foxshow.Marker;

public interface MediaMindView extends Marker {
}
