/*
 * Reply holding an error code, error text and a single content object rather than a list. The
 * content uses the nested ContentBean, which carries the same two flags and two strings as the
 * top-level model ContentBean.
 */
package com.gardario.android.foxshow.model;

public class StreamQueryBean {
    private String errorInfo;
    private String errorCode;
    /**
     * The simple name ContentBean here resolves to StreamQueryBean.ContentBean, so a top-level
     * ContentBean can't be assigned to this field.
     */
    private ContentBean content;

    public ContentBean getContent() {
        return content;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setContent(ContentBean content) {
        this.content = content;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * Unlike the top-level ContentBean, this class defines no toString.
     */
    public static class ContentBean {
        private boolean expired;
        private String name;
        private String type;
        private boolean sharing;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isExpired() {
            return expired;
        }

        public boolean isSharing() {
            return sharing;
        }

        public void setExpired(boolean expired) {
            this.expired = expired;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSharing(boolean sharing) {
            this.sharing = sharing;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
