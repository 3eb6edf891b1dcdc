/*
 * Request body for recovering the password of a username; the device id is optional and set only
 * after construction, so it can stay null.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class UserRecoverPasswordRequest extends BaseRequest {
    private String username;
    private String deviceId;

    public UserRecoverPasswordRequest(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
