/*
 * Static parsing of semicolon-separated KEY:value fields; e.g. for "PID:77;KIND:2;" the key PID
 * yields "77", and a key that is absent yields null.
 */
package com.google.zxing.client.android;

/**
 * Reads the fields of a hotspot QR code, written as "KEY:value;" pairs (PID = pack id, KIND = page kind).
 */
public final class TVUParseQRCode {

    /** Set while a scanned hotspot code is being joined. */
    public static boolean IsCalled = false;

    private TVUParseQRCode() {
    }

    public static String ParseWifiKey(String result, String key) {
        if (result == null) {
            return null;
        }
        for (String field : result.split(";")) {
            // A prefix test, so the key matches only at the start of a field, and the first
            // matching field wins.
            if (field.startsWith(key + ":")) {
                return field.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** The hotspot of a pack is named by its id. */
    public static String parseWifiName(String packId) {
        return packId;
    }
}
