/*
 * Generic empty interface with one type parameter and no methods.
 */
package com.gardario.android.foxshow;

public interface TypedMarker<T> {
}
