package hk.com.cynerex.android.projects.andesfit.api.response;

import java.util.Date;

/**
 * Carries the new expiry of the same token.
 */
public class UserExtendTokenResponse extends BaseResponse {

    private Date expiryDate;

    /**
     * Null if the reply carried no expiry. No new token string is returned here.
     */
    public Date getExpiryDate() {
        return expiryDate;
    }
}
