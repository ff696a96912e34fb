/*
 * Returns errorInfo from the JSON answer when it is present and not empty; a missing or empty
 * field, or text that is not JSON, falls back to the str_server_error string.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the answer of a pairing request ({errorCode, errorInfo}) into the prompt shown to the user.
 */
public final class PairErrorInfo {

    private PairErrorInfo() {
    }

    public static String parseQRCodeErrorInfo(Context context, String result) {
        try {
            String info = new JSONObject(result).optString("errorInfo");
            if (!TextUtils.isEmpty(info)) {
                return info;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return context.getString(R.string.str_server_error);
    }
}
