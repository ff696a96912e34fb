/*
 * Serializable reply holding an error code, error text and a list of story entries of the nested
 * ContentBean type. Both levels implement Serializable so the whole object graph can be written
 * with Java serialization.
 */
package com.gardario.android.foxshow.model;

import java.io.Serializable;
import java.util.List;

public class MediaMindStoryListBean implements Serializable {
    private String errorInfo;
    private String errorCode;
    /**
     * Inside this class the simple name ContentBean resolves to the nested class below, not to the
     * top-level model ContentBean, so this list holds story entries.
     */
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

    /**
     * Serializable is needed here as well, because Java serialization of the outer bean throws
     * NotSerializableException if any list element is not serializable. For the same reason, the
     * two Object fields must hold serializable values at runtime.
     */
    public static class ContentBean implements Serializable {

        /**
         * Both times are primitive longs, so a missing value reads as 0; no unit is assumed or
         * converted here.
         */
        private long update_time;
        private long create_time;
        /**
         * type and fg_story_id are typed Object, so they keep whatever value is assigned,
         * including null, and readers must cast.
         */
        private Object type;
        private String sender;
        private String receiver;
        private String alert;
        private String id;
        private Object fg_story_id;
        /**
         * Primitive int flag, 0 when unset; no range is enforced.
         */
        private int delete_flag;
        /**
         * receivers is a single string kept alongside receiver; no splitting or parsing is done
         * here.
         */
        private String receivers;
        private String slug;
        private String title;
        private String assign;
        private String creator;

        public String getAlert() {
            return alert;
        }

        public String getAssign() {
            return assign;
        }

        public long getCreate_time() {
            return create_time;
        }

        public String getCreator() {
            return creator;
        }

        public int getDelete_flag() {
            return delete_flag;
        }

        public Object getFg_story_id() {
            return fg_story_id;
        }

        public String getId() {
            return id;
        }

        public String getReceiver() {
            return receiver;
        }

        public String getReceivers() {
            return receivers;
        }

        public String getSender() {
            return sender;
        }

        public String getSlug() {
            return slug;
        }

        public String getTitle() {
            return title;
        }

        public Object getType() {
            return type;
        }

        public long getUpdate_time() {
            return update_time;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public void setAssign(String assign) {
            this.assign = assign;
        }

        public void setCreate_time(long create_time) {
            this.create_time = create_time;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public void setDelete_flag(int delete_flag) {
            this.delete_flag = delete_flag;
        }

        public void setFg_story_id(Object fg_story_id) {
            this.fg_story_id = fg_story_id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }

        public void setReceivers(String receivers) {
            this.receivers = receivers;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public void setSlug(String slug) {
            this.slug = slug;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(Object type) {
            this.type = type;
        }

        public void setUpdate_time(long update_time) {
            this.update_time = update_time;
        }
    }
}
