/*
 * Message kinds carried by RvfMessage: decoder start and stop results, first frame, missing data,
 * stop and debug requests.
 */
package com.gardario.android.foxshow.rvf;

public enum RvfMessageType {
    /**
     * 解码器成功启动
     */
    RVF_MSG_START_SUCCESS,
    RVF_MSG_START_FAIL,
    RVF_MSG_STOP_SUCCESS,
    /**
     * 停止失败
     */
    RVF_MSG_STOP_FAIL,
    RVF_MSG_DECODE_FIRST_FRAME,
    RVF_MSG_NOT_RECEIVE_DATA,
    RVF_MSG_STOP_ACTION,

    RVF_MSG_HTTP_REQUEST_DEBUG_INFO


}
