/*
 * Plain holder for a frame's texture id and pixel size.
 */
package com.gardario.android.foxshow.filter.beauty;

public class FrameData {
    public int width;
    public int height;
    public int textureId;
}
