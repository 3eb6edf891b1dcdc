/*
 * Holds a user id, token and profile id, all fixed at construction; only the profile id is
 * readable.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class UserProfileDeleteRequest extends BaseRequest {
    private int userId;
    private String token;
    private int profileId;

    public UserProfileDeleteRequest(int userId, String token, int profileId) {
        this.userId = userId;
        this.token = token;
        this.profileId = profileId;
    }

    public int getProfileId() {
        return profileId;
    }
}
