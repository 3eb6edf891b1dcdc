package hk.com.cynerex.android.projects.andesfit.api.request;

/**
 * Common body of the requests that act on one profile of a user: user id, token and profile id.
 */
public abstract class BaseUserProfileLevelRequest extends BaseRequest {
    private int userId;
    private String token;
    private int profileId;

    /**
     * Only the user id has no setter: the token and profile id may change after construction, the
     * user id never.
     */
    public BaseUserProfileLevelRequest(int userId, String token, int profileId) {
        this.userId = userId;
        this.token = token;
        this.profileId = profileId;
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }
}
