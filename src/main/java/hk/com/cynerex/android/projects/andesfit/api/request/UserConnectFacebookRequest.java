package hk.com.cynerex.android.projects.andesfit.api.request;

/**
 * Links a Facebook account to the signed-in user; the Facebook id and token are set after
 * construction.
 */
public class UserConnectFacebookRequest extends BaseRequest {
    private int userId;
    private String token;
    private String facebookId;
    private String facebookToken;

    /**
     * Both Facebook fields stay null until their setters run. The user id and session token are
     * fixed here and have no accessors in this class.
     */
    public UserConnectFacebookRequest(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
