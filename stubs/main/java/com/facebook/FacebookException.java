// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
