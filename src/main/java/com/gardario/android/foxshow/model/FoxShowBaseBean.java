/*
 * Generic wrapper pairing an error string with a payload of caller-chosen type T; both start null
 * and are read and written through plain accessors.
 */
package com.gardario.android.foxshow.model;

public class FoxShowBaseBean<T> {

    private String Error;
    private T Data;

    public T getData() {
        return Data;
    }

    public String getError() {
        return Error;
    }

    public void setData(T data) {
        Data = data;
    }

    public void setError(String error) {
        Error = error;
    }

    @Override
    public String toString() {
        return "FoxShowBaseBean{" +
                "Error='" + Error + '\'' +
                ", data=" + Data +
                '}';
    }
}
