/*
 * Holds a reply with an error code, error text and a list of ContentBean entries. The list
 * reference is stored and returned as given, so callers share one list and may get null when none
 * was set.
 */
package com.gardario.android.foxshow.model;

import java.util.List;

public class DestinationListBean {

    private String errorInfo;
    private String errorCode;
    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setContent(List<ContentBean> content) {
        this.content = content;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        // The content list prints through the list's own toString, which calls
        // ContentBean.toString for each entry.
        return "DestinationListBean{" +
                "errorInfo='" + errorInfo + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", content=" + content +
                '}';
    }
}
