/*
 * Plain mutable holder for one content entry: two flags and two strings, each read and written
 * through a getter and setter pair. Nothing is validated; unset strings stay null and unset flags
 * stay false.
 */
package com.gardario.android.foxshow.model;

public class ContentBean {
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

    @Override
    public String toString() {
        // Prints all four fields for logging; the strings are wrapped in single quotes, so an
        // unset name shows as name='null'.
        return "ContentBean{" +
                "expired=" + expired +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", sharing=" + sharing +
                '}';
    }
}
