// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
