package hk.com.cynerex.android.projects.andesfit.api.request;

/**
 * Sign-up with email and password, optionally bound to a Facebook account; the password is sent
 * as its SHA-256 hash, as for sign-in.
 */
public class UserSignUpRequest extends UserSignInRequest {
    private String facebookId;
    private String facebookToken;

    public UserSignUpRequest(String username, String password) {
        // The super constructor hashes the password. The Facebook fields stay null unless set,
        // which leaves a plain email sign-up.
        super(username, password);
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
