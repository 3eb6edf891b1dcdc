// Stand-in for the Facebook SDK sign-in service, which is not served: only the members this app
// calls. The account it signs in is registered by the run or test (LoginManager.registerAccount).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Signs in the registered account: a login posts onSuccess to the main looper, or onCancel when
 * no account is registered. The callback is the one last registered.
 */
public class LoginManager {
    private static LoginManager instance;

    private static String accountUserId;
    private static String accountToken;
    private static String accountEmail;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Sets the account that the next logins sign in; a null userId leaves no account registered.
     */
    public static void registerAccount(String userId, String token, String email) {
        accountUserId = userId;
        accountToken = token;
        accountEmail = email;
    }

    /**
     * The email of the registered account that the access token signs in (null if it has none),
     * as the Graph API stand-in answers it.
     */
    public static String registeredEmail(AccessToken accessToken) {
        return accessToken.getUserId().equals(accountUserId) ? accountEmail : null;
    }

    /**
     * callbackManager is ignored here; the SDK delivers results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * No login screen opens and permissions are ignored, unlike the SDK.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> loginCallback = callback;
        final LoginResult result = (accountUserId == null) ? null
                : new LoginResult(new AccessToken(accountToken, accountUserId));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loginCallback == null) {
                    return;
                }
                if (result == null) {
                    loginCallback.onCancel();
                } else {
                    loginCallback.onSuccess(result);
                }
            }
        });
    }
}
