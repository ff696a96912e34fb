/*
 * Mutable record of one topic entry: a numeric ID, raw string times, an untyped deletion value, a
 * name, a host and a status. Equality is decided by the ID alone.
 */
package com.gardario.android.foxshow.model;

import androidx.annotation.Nullable;

public class FoxShowTopicDataBean {
    /**
     * Sole input to equals; an unset ID reads as 0, so two unset beans compare equal.
     */
    private int ID;
    private String CreatedAt;
    private String UpdatedAt;
    private Object DeletedAt;
    private String Name;
    private String Host;
    private String Status;

    /**
     * Two beans are equal when their IDs match, whatever their names, hosts or statuses; for
     * example, two beans with ID 7 give true even if only one has a name. A null or non-topic
     * argument fails instanceof and yields false. List.contains and indexOf therefore match topics
     * by ID.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof FoxShowTopicDataBean) {
            return this.getID() == ((FoxShowTopicDataBean) obj).getID();
        }
        return false;
    }

    public String getCreatedAt() {
        return CreatedAt;
    }

    public Object getDeletedAt() {
        return DeletedAt;
    }

    public String getHost() {
        return Host;
    }

    public int getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public String getStatus() {
        return Status;
    }

    public String getUpdatedAt() {
        return UpdatedAt;
    }

    public void setCreatedAt(String createdAt) {
        CreatedAt = createdAt;
    }

    public void setDeletedAt(Object deletedAt) {
        DeletedAt = deletedAt;
    }

    public void setHost(String host) {
        Host = host;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setUpdatedAt(String updatedAt) {
        UpdatedAt = updatedAt;
    }

    @Override
    public String toString() {
        return "FoxShowTopicDataBean{" +
                "ID=" + ID +
                ", CreatedAt='" + CreatedAt + '\'' +
                ", UpdatedAt='" + UpdatedAt + '\'' +
                ", DeletedAt=" + DeletedAt +
                ", Name='" + Name + '\'' +
                ", Host='" + Host + '\'' +
                ", Status='" + Status + '\'' +
                '}';
    }
}
