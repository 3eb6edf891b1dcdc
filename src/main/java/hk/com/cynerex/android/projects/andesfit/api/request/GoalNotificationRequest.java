/*
 * Carries only the user id, token and profile id passed to the inherited constructor.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class GoalNotificationRequest extends BaseUserProfileLevelRequest {
    public GoalNotificationRequest(int userId, String token, int userProfileId) {
        super(userId, token, userProfileId);
    }
}
