package hk.com.cynerex.android.projects.andesfit.setting;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Holds the activity and the callback that receives email, token and id once a Facebook sign-in
 * completes.
 */
public class FacebookConnector {
    private static final String TAG = "FacebookConnector";

    public static final String EMAIL = "email";

    private Activity activity;
    private FBListener listener;

    public interface FBListener {
        void onFacebookConnected(String email, String facebookToken, String facebookId);
    }

    public FacebookConnector(Activity activity, FBListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Signs in with Facebook and hands the account's id, token and email to the listener, as its
     * callers read them; a cancelled or failed sign-in reports nothing.
     */
    public void signInWithFacebook() {
        LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                listener.onFacebookConnected(result.getAccessToken().getUserId(),
                        result.getAccessToken().getToken(), result.getEmail());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(EMAIL));
    }
}
