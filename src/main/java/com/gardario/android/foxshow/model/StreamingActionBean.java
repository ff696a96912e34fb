/*
 * Mutable holder for one request's values, all strings. It carries the same appkey, timestamp,
 * signature and session as DestinationBean, plus a name, rid, tid, title, description, privacy
 * value and stream type. Nothing is validated or derived here; the getters return whatever the
 * caller set.
 */
package com.gardario.android.foxshow.model;

public class StreamingActionBean {

    /**
     * The first four fields match DestinationBean field for field. This bean neither computes nor
     * checks the signature or timestamp; both are stored exactly as given.
     */
    private String appkey;
    private String timestamp;
    private String signature;
    private String session;
    private String name;
    /**
     * rid and tid are kept as plain strings; no format is checked.
     */
    private String rid;
    private String tid;
    private String title;
    private String description;
    /**
     * privacy and streamType are free strings, not enums, so any value is accepted.
     */
    private String privacy;
    private String streamType;

    public String getAppkey() {
        return appkey;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getRid() {
        return rid;
    }

    public String getSession() {
        return session;
    }

    public String getSignature() {
        return signature;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getTid() {
        return tid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Every field is printed in declaration order, each in single quotes, so an unset field
        // shows as 'null'.
        return "StreamingActionBean{" +
                "appkey='" + appkey + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", signature='" + signature + '\'' +
                ", session='" + session + '\'' +
                ", name='" + name + '\'' +
                ", rid='" + rid + '\'' +
                ", tid='" + tid + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", privacy='" + privacy + '\'' +
                ", streamType='" + streamType + '\'' +
                '}';
    }
}
