/*
 * Mutable holder for three values (a name, a device ID and a message) that
 * FoxShowParticipantDataBean also carries, without its ID, times or status. All three start null,
 * and toString prints them quoted.
 */
package com.gardario.android.foxshow.model;

public class FoxShowSendDataBean {

    private String Name;
    private String DeviceID;
    private String Message;

    public String getDeviceID() {
        return DeviceID;
    }

    public String getMessage() {
        return Message;
    }

    public String getName() {
        return Name;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        return "FoxShowSendDataBean{" +
                "Name='" + Name + '\'' +
                ", DeviceID='" + DeviceID + '\'' +
                ", Message='" + Message + '\'' +
                '}';
    }
}
