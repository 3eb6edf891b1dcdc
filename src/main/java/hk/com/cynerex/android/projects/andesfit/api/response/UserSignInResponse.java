package hk.com.cynerex.android.projects.andesfit.api.response;

import java.util.Date;

/**
 * Reply to both sign-in calls. isAuthenticated false means the credentials (or the Facebook
 * account) are not registered; isActive false means the account is disabled.
 */
public class UserSignInResponse extends BaseResponse {

    private boolean isAuthenticated;
    private boolean isActive;
    /**
     * Check isAuthenticated and isActive first. The user id, token and expiry mean a signed-in
     * session only when both are true.
     */
    private int userId;
    private String token;
    private Date expiryDate;

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }
}
