/*
 * Empty interface that declares no methods.
 */
package com.gardario.android.foxshow;

public interface Marker {
}
