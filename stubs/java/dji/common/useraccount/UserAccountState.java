// Stands in for the DJI SDK's dji.common.useraccount.UserAccountState (the served SDK runs only on Android devices)
package dji.common.useraccount;

public enum UserAccountState {
    NOT_LOGGED_IN, NOT_AUTHORIZED, AUTHORIZED, TOKEN_OUT_OF_DATE, UNKNOWN
}
