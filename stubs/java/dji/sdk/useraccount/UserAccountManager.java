// Stands in for the DJI SDK's dji.sdk.useraccount.UserAccountManager (a sign-in service: no account signs in)
package dji.sdk.useraccount;

import dji.common.useraccount.UserAccountState;

public final class UserAccountManager {
    private static final UserAccountManager INSTANCE = new UserAccountManager();

    public static UserAccountManager getInstance() {
        return INSTANCE;
    }

    public UserAccountState getUserAccountState() {
        return UserAccountState.NOT_LOGGED_IN;
    }
}
