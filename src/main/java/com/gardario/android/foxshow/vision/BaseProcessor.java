/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.gardario.android.foxshow.vision;

public abstract class BaseProcessor {
}
