/*
 * Mutable pair of an error code and an error message, both strings left null until set. No
 * toString is defined, so logging shows only Object's default form.
 */
package com.gardario.android.foxshow.model;

public class ResultBean {

    private String ErrorCode;
    private String ErrorMessage;

    public String getErrorCode() {
        return ErrorCode;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }
}
