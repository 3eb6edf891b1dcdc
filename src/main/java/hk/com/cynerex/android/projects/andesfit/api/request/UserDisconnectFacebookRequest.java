/*
 * Holds only a user id and token, set once in the constructor, with no accessors.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class UserDisconnectFacebookRequest extends BaseRequest {
    private int userId;
    private String token;

    public UserDisconnectFacebookRequest(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
