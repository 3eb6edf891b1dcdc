/*
 * Holds a user id and token, plus an optional profile id that is sent under the key profileId and
 * stays null until set.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import com.google.gson.annotations.SerializedName;

public class UserProfileRetrieveRequest extends BaseRequest {
    private int userId;
    private String token;
    /**
     * A boxed Integer, so "no profile id" is the null state, distinct from 0.
     */
    @SerializedName("profileId")
    private Integer userProfileId;

    public UserProfileRetrieveRequest(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public Integer getUserProfileId() {
        return userProfileId;
    }

    public void setUserProfileId(Integer userProfileId) {
        this.userProfileId = userProfileId;
    }
}
