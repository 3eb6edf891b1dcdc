// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A signed-in account: its access token.
 */
public final class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
