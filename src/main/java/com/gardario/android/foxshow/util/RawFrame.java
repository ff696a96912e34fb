package com.gardario.android.foxshow.util;

/**
 * Mutable holder for one raw video frame: byte buffers for separate processing stages plus
 * timestamp, type, color format and size, all as public fields with no checks.
 */
public class RawFrame {
  public byte[] inputBuff;
  public byte[] convertBuff;
  public byte[] cropBuff;
  public byte[] inUseBuff;
  public long timestamp;
  public int type;
  public int colorFormat;
  public int frameWidth;
  public int frameHeight;

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder
        .append("tvuRawFrame{")
        .append("inputbuff=")
        .append(inputBuff == null ? 0 : inputBuff.length)
        .append(", convertbuff=")
        .append(convertBuff == null ? 0 : convertBuff.length)
        .append(", cropbuff=")
        .append(cropBuff == null ? 0 : cropBuff.length)
        .append(", inUseBuff=")
        .append(inUseBuff == null ? 0 : inUseBuff.length)
        .append(", timestamp=")
        .append(timestamp)
        .append(", type=")
        .append(type)
        .append(", colorFormat=")
        .append(colorFormat)
        .append(", frameWidth=")
        .append(frameWidth)
        .append(", frameHeight=")
        .append(frameHeight)
        .append('}');
    return builder.toString();
  }
}
