/*
 * Adds one goal id to the inherited user, token and profile fields; the id is 0 until setGoalId is
 * called.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

public class GoalStopRequest extends BaseUserProfileLevelRequest {
    private int goalId;

    public GoalStopRequest(int userId, String token, int userProfileId) {
        super(userId, token, userProfileId);
    }

    public int getGoalId() {
        return goalId;
    }

    public void setGoalId(int goalId) {
        this.goalId = goalId;
    }
}
