/*
 * Mutable holder for four strings (appkey, session, signature and timestamp), each set and read
 * through plain accessors with no checks.
 */
package com.gardario.android.foxshow.model;

/**
 * No toString is defined, so logging an instance prints only Object's class name and hash code.
 */
public class DestinationBean {
    private String appkey;
    private String session;
    private String signature;
    private String timestamp;

    public String getAppkey() {
        return appkey;
    }

    public String getSession() {
        return session;
    }

    public String getSignature() {
        return signature;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
