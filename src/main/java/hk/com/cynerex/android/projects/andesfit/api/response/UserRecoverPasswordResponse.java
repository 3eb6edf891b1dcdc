/*
 * Adds a flag read from the reply key isCreated, plus a user id and a token string; the flag is
 * false and the id 0 when missing.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import com.google.gson.annotations.SerializedName;

public class UserRecoverPasswordResponse extends BaseResponse {

    @SerializedName("isCreated")
    private boolean isRecoverPasswordEmailSent;
    private int userId;
    private String token;

    public boolean isRecoverPasswordEmailSent() {
        return isRecoverPasswordEmailSent;
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
