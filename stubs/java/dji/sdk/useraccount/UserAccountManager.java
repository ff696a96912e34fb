// Stands in for the DJI SDK's dji.sdk.useraccount.UserAccountManager (a sign-in service: no account signs in
// unless a test's own call signs it in)
package dji.sdk.useraccount;

import dji.common.useraccount.UserAccountState;

public final class UserAccountManager {
    private static final UserAccountManager INSTANCE = new UserAccountManager();
    private volatile UserAccountState state = UserAccountState.NOT_LOGGED_IN;

    public static UserAccountManager getInstance() {
        return INSTANCE;
    }

    public UserAccountState getUserAccountState() {
        return state;
    }

    /** Stand-in only: a test signs the DJI account in (authorized) or out. */
    public void signIn(boolean in) {
        state = in ? UserAccountState.AUTHORIZED : UserAccountState.NOT_LOGGED_IN;
    }
}
