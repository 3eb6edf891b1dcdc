/*
 * Adds the profile id read from the reply key profileId; it is 0 when that key is absent.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import com.google.gson.annotations.SerializedName;

public class UserProfileSaveResponse extends BaseResponse {

    @SerializedName("profileId")
    private int userProfileId;

    public int getUserProfileId() {
        return userProfileId;
    }

}
