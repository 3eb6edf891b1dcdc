/*
 * Request body for signing in with a Facebook account: the Facebook id, its access token and an
 * email, each set once by the constructor and read back through getters; there are no setters.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class UserSignInWithFacebookRequest extends BaseRequest {
    private String facebookId;
    private String facebookToken;
    private String email;

    public UserSignInWithFacebookRequest(String facebookId, String facebookToken, String email) {
        this.facebookId = facebookId;
        this.facebookToken = facebookToken;
        this.email = email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getEmail() {
        return email;
    }
}
