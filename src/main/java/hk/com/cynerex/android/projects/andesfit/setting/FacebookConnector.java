package hk.com.cynerex.android.projects.andesfit.setting;

import android.app.Activity;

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
     * The body is empty, so calling this never invokes the listener.
     */
    public void signInWithFacebook() {

    }
}
