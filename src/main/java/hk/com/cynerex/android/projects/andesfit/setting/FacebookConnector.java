package hk.com.cynerex.android.projects.andesfit.setting;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Holds the activity and the callback that receives id, token and email once a Facebook sign-in
 * completes.
 */
public class FacebookConnector {
    private static final String TAG = "FacebookConnector";

    public static final String EMAIL = "email";

    private Activity activity;
    private FBListener listener;
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    public interface FBListener {
        void onFacebookConnected(String facebookId, String facebookToken, String email);
    }

    public FacebookConnector(Activity activity, FBListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * For an activity that feeds its own callback manager from onActivityResult.
     */
    public FacebookConnector(Activity activity, CallbackManager callbackManager, FBListener listener) {
        this(activity, listener);
        this.callbackManager = callbackManager;
    }

    /**
     * Signs in with Facebook, asking for the email; the listener is called only on success.
     */
    public void signInWithFacebook() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult result) {
                // The login result holds the token; the email is asked of the Graph API.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        listener.onFacebookConnected(result.getAccessToken().getUserId(),
                                result.getAccessToken().getToken(), user == null ? null : user.optString(EMAIL, null));
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", EMAIL);
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Facebook sign-in cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, error.getMessage(), error);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList(EMAIL));
    }
}
