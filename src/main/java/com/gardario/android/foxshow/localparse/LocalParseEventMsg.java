package com.gardario.android.foxshow.localparse;

/**
 * Event types for local parsing, picture in picture, camera switching and external camera state,
 * each able to carry a text message.
 */
public enum LocalParseEventMsg {

    LOCAl_PARSE_START,
    LOCAL_PARSE_STOP,
    LOCAL_PARSE_START_PIP,   //开启小窗口

    LOCAL_PARSE_END_HIDE_PIP, //关闭小窗口
    LOCAL_PARSE_EVENT_ERROR_MSG, //错误消息
    LOCAL_PARSE_EVENT_FPS_CHANGED, //FPS发生变化
    LOCAl_PARSE_CHANGE_TO_EXTERNAL_CAMERA, //设置为外部摄像头
    LOCAl_PARSE_DISABLE_SOURCE_BUTTON,    //禁用source按钮
    LOCAL_PARSE_EVENT_HIDE_PIP_BUTTON,   //隐藏画中画按钮
    LOCAL_PARSE_EVENT_SWITCH_CAMERA,//切换相机

    EXTERNAl_THUMBNAIL_CREATED,         // 设置外接摄像头的图标显示, 切换图标
    EXTERNAL_NO_UVC_DATA;

    /**
     * Enum constants are single shared instances, so setMsg on one changes the message that every
     * holder of that constant reads, and the last write wins.
     */
    private String msg = "";

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
