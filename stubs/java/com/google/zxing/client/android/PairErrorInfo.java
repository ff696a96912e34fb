// Stand-in for the scanner module's pairing-answer reader (com.google.zxing.client.android), not served anywhere.
package com.google.zxing.client.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the prompt of a pairing answer: its errorInfo text, or a server error when it has none. */
public final class PairErrorInfo {
    private PairErrorInfo() {
    }

    public static String parseQRCodeErrorInfo(Context context, String json) {
        try {
            String info = new JSONObject(json).optString("errorInfo", "");
            if (!info.isEmpty()) {
                return info;
            }
        } catch (JSONException e) {
            // not JSON: the server's answer can't be read
        }
        return context.getString(R.string.str_server_error);
    }
}
