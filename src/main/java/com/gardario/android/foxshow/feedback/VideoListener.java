package com.gardario.android.foxshow.feedback;

/**
 * Receives live and recorded frame bytes with num and den, plus size changes.
 */
public interface VideoListener {

    /**
     * 视频级帧数据改变通知
     *
     * @param data
     *            帧数据
     */
    void onFrame(byte[] data, double num, double den);

    /**
     * 视频级录制帧数据改变通知
     *
     * @param data
     *            帧数据
     */
    void onRecordFrame(byte[] data, double num, double den);

    /**
     * 视频尺寸改变
     *
     * @param width
     *            视频宽
     * @param height
     *            视频高
     */
    void onSizeChanged(int width, int height);

}
