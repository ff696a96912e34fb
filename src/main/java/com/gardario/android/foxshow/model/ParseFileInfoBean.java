/*
 * Mutable holder for a result code and error text together with media properties: frame rate,
 * width, height, video and audio codecs, sample rate, channel count, duration, rotation and audio
 * extra data. toString prints every field.
 */
package com.gardario.android.foxshow.model;

import java.util.List;

public class ParseFileInfoBean {

    /**
     * Primitive fields start at 0 (fps at 0.0), so an unset width, duration or rotation can't be
     * told apart from a real zero.
     */
    private int code;
    private double fps;
    private int width;
    private int height;
    private String vCodec;
    private String aCodec;
    private int sampleRate;
    private int channelCount;
    private String errorInfo;
    private int duration;
    private int rotation;
    /**
     * Boxed Integer list, so elements may be null and each read unboxes. The reference is stored
     * and returned as given, not copied.
     */
    private List<Integer> aExtraData;

    /**
     * Accessor names capitalize the letter after the prefix (getACodec for aCodec), so tools that
     * derive property names from accessors see ACodec and VCodec rather than the field names.
     */
    public String getACodec() {
        return aCodec;
    }

    public List<Integer> getAExtraData() {
        return aExtraData;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getCode() {
        return code;
    }

    public int getDuration() {
        return duration;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public double getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getVCodec() {
        return vCodec;
    }

    public int getWidth() {
        return width;
    }

    public void setACodec(String aCodec) {
        this.aCodec = aCodec;
    }

    public void setAExtraData(List<Integer> aExtraData) {
        this.aExtraData = aExtraData;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setFps(double fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setVCodec(String vCodec) {
        this.vCodec = vCodec;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // aExtraData prints through the list's toString, for example [1, 2], or null when unset.
        return "ParseFileInfoBean{" +
                "code=" + code +
                ", fps=" + fps +
                ", width=" + width +
                ", height=" + height +
                ", vCodec='" + vCodec + '\'' +
                ", aCodec='" + aCodec + '\'' +
                ", sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                ", errorInfo='" + errorInfo + '\'' +
                ", duration=" + duration +
                ", rotation=" + rotation +
                ", aExtraData=" + aExtraData +
                '}';
    }
}
