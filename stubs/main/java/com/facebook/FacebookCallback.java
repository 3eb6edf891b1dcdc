// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
