/*
 * Mutable record of one participant entry, with toString printing every field: a numeric ID, three
 * time values kept as raw strings, a device ID, a name, a message, a start time and a status.
 */
package com.gardario.android.foxshow.model;

public class FoxShowParticipantDataBean {
    /**
     * Primitive int, so an unset ID reads as 0 and can't be told apart from a real ID of 0.
     */
    private int ID;
    private String CreatedAt;
    private String UpdatedAt;
    /**
     * Typed as Object rather than String, so it holds whatever value is assigned, null by default,
     * and toString prints it through that value's own toString.
     */
    private Object DeletedAt;
    private String DeviceID;
    private String Name;
    private String Message;
    /**
     * Kept as a string like the other times; no parsing or format check is done here.
     */
    private String StartAt;
    private String Status;

    public String getCreatedAt() {
        return CreatedAt;
    }

    public Object getDeletedAt() {
        return DeletedAt;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public int getID() {
        return ID;
    }

    public String getMessage() {
        return Message;
    }

    public String getName() {
        return Name;
    }

    public String getStartAt() {
        return StartAt;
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

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setStartAt(String startAt) {
        StartAt = startAt;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setUpdatedAt(String updatedAt) {
        UpdatedAt = updatedAt;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes while ID and DeletedAt are not, so an unset Name
        // prints as Name='null' and an unset DeletedAt as DeletedAt=null.
        return "FoxShowParticipantDataBean{" +
                "ID=" + ID +
                ", CreatedAt='" + CreatedAt + '\'' +
                ", UpdatedAt='" + UpdatedAt + '\'' +
                ", DeletedAt=" + DeletedAt +
                ", DeviceID='" + DeviceID + '\'' +
                ", Name='" + Name + '\'' +
                ", Message='" + Message + '\'' +
                ", StartAt='" + StartAt + '\'' +
                ", Status='" + Status + '\'' +
                '}';
    }
}
