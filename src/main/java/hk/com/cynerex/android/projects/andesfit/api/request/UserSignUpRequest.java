package hk.com.cynerex.android.projects.andesfit.api.request;

import hk.com.cynerex.android.projects.andesfit.util.AppUtil;

/**
 * Sign-up with email and password, optionally bound to a Facebook account; the password is sent
 * as its SHA-256 hash.
 */
public class UserSignUpRequest extends BaseRequest {
    private String username;
    private String password;
    private String facebookId;
    private String facebookToken;

    public UserSignUpRequest(String username, String password) {
        this.username = username;
        this.password = AppUtil.sha256(password);
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the hashed password.
     */
    public String getPassword() {
        return password;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
