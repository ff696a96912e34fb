/*
 * Holds one media frame with its timestamp, key-frame flag, size and format; the empty constructor
 * leaves data null.
 */
package com.gardario.android.foxshow.util;

public class Packet {
    public byte[] data;
    public int length;
    public long timestamp;
    public boolean keyFrame;
    public int width;
    public int height;
    public int colorFormat;
    public int capacity;
    public int frameType;
    public Packet() {
    
    }
    public Packet(byte[] source, int length, long timestamp, boolean isKeyFrame, int width, int height,
                  int colorForamt, int orientation) {
	
        // Leaves 102400 spare bytes after the copied data, e.g. length 5000 gives capacity 107400;
        // source must hold at least length bytes.
        int capacity = length + 102400;
        byte[] data = new byte[capacity];
        System.arraycopy(source, 0, data, 0, length);
        this.data = data;
        this.length = length;
        this.timestamp = timestamp;
        this.keyFrame = isKeyFrame;
        this.width = width;
        this.height = height;
        this.colorFormat = colorForamt;
        this.capacity = capacity;
    }
}
