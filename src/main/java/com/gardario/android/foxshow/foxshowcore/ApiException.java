/*
 * Checked exception that carries the error code of a response that reports failure.
 */
package com.gardario.android.foxshow.foxshowcore;

public class ApiException extends Exception {
    private String errorCode;
    private String errorMsg = "";

    public ApiException(String errorCode) {
        this.errorCode = errorCode;
    }
}
