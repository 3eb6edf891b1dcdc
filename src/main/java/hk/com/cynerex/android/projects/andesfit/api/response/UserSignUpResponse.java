package hk.com.cynerex.android.projects.andesfit.api.response;

import java.util.Date;

/**
 * Reply to sign-up; a created account comes with its user id and a first token.
 */
public class UserSignUpResponse extends BaseResponse {

    private boolean isCreated;
    /**
     * The user id, token and expiry describe a new session only when isCreated is true.
     */
    private int userId;
    private String token;
    private Date expiryDate;

    public boolean isCreated() {
        return isCreated;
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
