/*
 * Reports the user id and the default profile id, the latter read from key defaultProfileId; both
 * stay 0 if absent.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import com.google.gson.annotations.SerializedName;

public class UserProfileSetDefaultResponse extends BaseResponse {

    private int userId;
    @SerializedName("defaultProfileId")
    private int defaultUserProfileId;

    public int getUserId() {
        return userId;
    }

    public int getDefaultProfileId() {
        return defaultUserProfileId;
    }
}
