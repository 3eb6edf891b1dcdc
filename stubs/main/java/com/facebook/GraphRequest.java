// Stand-in for the Facebook SDK's Graph API, which is not served: only the members this app calls.
// It answers about the account that the run or test registered (LoginManager.registerAccount).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * A "me" request: its answer, posted to the main looper, holds the signed-in account's id and
 * those of the asked fields ("fields", comma-separated) that the account has.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns void and calls no server, unlike the SDK, which returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            String email = LoginManager.registeredEmail(accessToken);
            String fields = parameters.getString("fields", "");
            if (email != null && Arrays.asList(fields.split(",")).contains("email")) {
                me.put("email", email);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
