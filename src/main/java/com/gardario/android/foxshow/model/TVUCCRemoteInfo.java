/*
 * Builds and parses the JSON messages exchanged with one fixed remote peer over the engine's
 * message pipe. `fromJson` turns an incoming message into this object, with its nested `Content`
 * block. The two static senders hand-build outgoing JSON strings and write them through
 * `TVUEngine`. Each outgoing message carries the local peer ID as "From", the fixed peer as the
 * single "To" entry, the current epoch milliseconds as "Date", and a DataType code that tells the
 * receiver how to read "Data".
 */
package com.gardario.android.foxshow.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gardario.android.engine.TVUEngine;

import java.util.List;

public final class TVUCCRemoteInfo {

  /**
   * 上报分辨率参数
   */
  private static final int TYPE_SEND_MSGPIPE_RESOLUTION = 101;

  /**
   * 发送Reset消息
   */
  private static final int TYPE_SEND_MSGPIPE_RESET = 102;

  /**
   * 远端PeerID
   */
  private static final String TVUCC_REMOTE_PEER_ID = "0000000100000021";

  /**
   * Message-type argument passed to `native_write_msg_pipe` for both outgoing messages.
   */
  private static final int TVUCC_REMOTE_MSG_TYPE = 53;

  @SerializedName("Content")
  @Expose
  private Content content;
  @SerializedName("Data")
  @Expose
  private String data;
  @SerializedName("DataType")
  @Expose
  private Integer dataType;

  /**
   * Gson throws JsonSyntaxException for malformed input and returns null for null or empty input,
   * so callers must handle both outcomes.
   */
  public static TVUCCRemoteInfo fromJson(String jsonStr) throws JsonSyntaxException {
    return new Gson().fromJson(jsonStr, TVUCCRemoteInfo.class);
  }

  /**
   * Sends a message whose "Data" is the plain string "reset", tagged with TYPE_SEND_MSGPIPE_RESET.
   */
  public static void sendResetToMsgPipe() {
    String data = "{\"From\":\""
        + TVUEngine.getInstance().native_get_peerID()
        + "\",\"To\":[\""
        + TVUCC_REMOTE_PEER_ID
        + "\"],\"Date\":"
        + System.currentTimeMillis()
        + ",\"ContentType\":\"text/plain\",\"Data\":\"reset\",\"DataType\":"
        + TYPE_SEND_MSGPIPE_RESET + "}";
    TVUEngine.getInstance().native_write_msg_pipe(TVUCC_REMOTE_PEER_ID, TVUCC_REMOTE_MSG_TYPE,
        data);
  }

  /**
   * Unlike the reset message, "Data" here is a nested JSON object rather than a string. For
   * example, (1920, 1080, 1280, 720, true) produces Data
   * {"bgWidth":1920,"bgHeight":1080,"width":1280,"height":720,"isAuto":true} with DataType 101.
   */
  public static void sendResolutionToMsgPipe(int baseW, int baseH, int w, int h,
      boolean isAuto) {
    String data = "{\"From\":\""
        + TVUEngine.getInstance().native_get_peerID()
        + "\",\"To\":[\""
        + TVUCC_REMOTE_PEER_ID
        + "\"],\"Date\":"
        + System.currentTimeMillis()
        + ",\"ContentType\":\"text/plain\",\"Data\":"
        + "{\"bgWidth\":" + baseW
        + ",\"bgHeight\":" + baseH
        + ",\"width\":" + w
        + ",\"height\":" + h
        + ",\"isAuto\":" + isAuto
        + "},\"DataType\":"
        + TYPE_SEND_MSGPIPE_RESOLUTION + "}";
    TVUEngine.getInstance().native_write_msg_pipe(TVUCC_REMOTE_PEER_ID, TVUCC_REMOTE_MSG_TYPE,
        data);
  }

  public Content getContent() {
    return content;
  }

  public String getData() {
    return data;
  }

  public Integer getDataType() {
    return dataType;
  }

  public void setContent(Content content) {
    this.content = content;
  }

  public void setData(String data) {
    this.data = data;
  }

  public void setDataType(Integer dataType) {
    this.dataType = dataType;
  }

  /**
   * Holds the nested "Content" object of an incoming message. Every field stays null when its key
   * is absent, so callers must check each one before use.
   */
  public static class Content {

    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * The JSON key "isOpen" maps to this Integer; the Integer is not a boolean, so callers compare
     * it to numeric values.
     */
    @SerializedName("isOpen")
    @Expose
    private Integer openStatus;

    /**
     * Stays null when "point" is absent. A JSON array of numbers becomes a list of Doubles.
     */
    @SerializedName("point")
    @Expose
    private List<Double> point = null;

    @SerializedName("level")
    @Expose
    private List<Double> level = null;

    @SerializedName("isReset")
    @Expose
    private Integer resetStatus;

    @SerializedName("isSend")
    @Expose
    private Integer sendStatus;

    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    @SerializedName("viewerPid")
    @Expose
    private String viewerPid;

    public String getAction() {
      return action;
    }

    public List<Double> getLevel() {
      return level;
    }

    public String getMessage() {
      return message;
    }

    public String getName() {
      return name;
    }

    public Integer getOpenStatus() {
      return openStatus;
    }

    public List<Double> getPoint() {
      return point;
    }

    public Integer getResetStatus() {
      return resetStatus;
    }

    public Integer getSendStatus() {
      return sendStatus;
    }

    public String getTimestamp() {
      return timestamp;
    }

    public String getViewerPid() {
      return viewerPid;
    }

    public void setAction(String action) {
      this.action = action;
    }

    public void setLevel(List<Double> level) {
      this.level = level;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setOpenStatus(Integer openStatus) {
      this.openStatus = openStatus;
    }

    public void setPoint(List<Double> point) {
      this.point = point;
    }

    public void setResetStatus(Integer resetStatus) {
      this.resetStatus = resetStatus;
    }

    public void setSendStatus(Integer sendStatus) {
      this.sendStatus = sendStatus;
    }

    public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
    }

    public void setViewerPid(String viewerPid) {
      this.viewerPid = viewerPid;
    }

  }
}
