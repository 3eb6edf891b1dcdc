/*
 * Holds a user id, token and profile id, all fixed at construction, with getters for the user id
 * and the profile id.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import com.google.gson.annotations.SerializedName;

public class UserProfileSetDefaultRequest extends BaseRequest {
    private int userId;
    private String token;
    /**
     * The Java name userProfileId goes out under the key profileId.
     */
    @SerializedName("profileId")
    private int userProfileId;

    public UserProfileSetDefaultRequest(int userId, String token, int userProfileId) {
        this.userId = userId;
        this.token = token;
        this.userProfileId = userProfileId;
    }

    public int getUserId() {
        return userId;
    }

    public int getUserProfileId() {
        return userProfileId;
    }
}
