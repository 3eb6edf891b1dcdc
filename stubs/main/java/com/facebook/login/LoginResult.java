// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A signed-in account: its access token, and the email it has (null if it has none).
 */
public final class LoginResult {
    private final AccessToken accessToken;
    private final String email;

    public LoginResult(AccessToken accessToken, String email) {
        this.accessToken = accessToken;
        this.email = email;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }
}
