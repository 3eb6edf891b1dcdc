package hk.com.cynerex.android.projects.andesfit.api.request;

import hk.com.cynerex.android.projects.andesfit.util.AppUtil;

/**
 * Sign-in with email and password; only the SHA-256 hash of the password is kept and sent, and the
 * same hash is stored for the offline sign-in check.
 */
public class UserSignInRequest extends BaseRequest {
    private String username;
    private String password;

    public UserSignInRequest(String username, String password) {
        this.username = username;
        // The password is hashed here, so getPassword and subclasses never see the plain text.
        // Passing an already hashed value would hash it twice.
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
}
