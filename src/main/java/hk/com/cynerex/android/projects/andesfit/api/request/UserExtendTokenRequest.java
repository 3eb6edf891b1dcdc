package hk.com.cynerex.android.projects.andesfit.api.request;

/**
 * Holds only the user id and the token whose expiry is to be extended.
 */
public class UserExtendTokenRequest extends BaseRequest {
    private int userId;
    private String token;

    /**
     * Both fields are fixed at construction; this class has no accessors.
     */
    public UserExtendTokenRequest(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
