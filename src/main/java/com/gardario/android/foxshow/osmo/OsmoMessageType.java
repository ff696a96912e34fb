/*
 * Two message kinds telling whether a 1080p stream is supported.
 */
package com.gardario.android.foxshow.osmo;

public enum OsmoMessageType {
    OSMO_MESSAGE_SUPPORT_1080P_STREAM,
    OSMO_MESSAGE_NOT_SUPPORT_1080P_STREAM
}
