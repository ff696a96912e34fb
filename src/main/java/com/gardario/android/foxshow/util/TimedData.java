/*
 * Pairs a byte array with a long timestamp in two public fields.
 */
package com.gardario.android.foxshow.util;

public class TimedData {
    public byte[]	data;
    public long		timestamp;
}
