/*
 * Holds the user id, token and profile id, plus a cursor string that stays null until setCursor is
 * called; the class has no getters.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class MeasureDeltaRequest extends BaseRequest {
    private int userId;
    private String token;
    private int profileId;
    private String cursor;

    public MeasureDeltaRequest(int userId, String token, int profileId) {
        this.userId = userId;
        this.token = token;
        this.profileId = profileId;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }
}
