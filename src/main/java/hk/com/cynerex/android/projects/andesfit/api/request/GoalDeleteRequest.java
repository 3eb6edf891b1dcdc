/*
 * Adds one goal id, serialized as goalId, to the inherited user, token and profile fields. The id
 * stays 0 until setGoalId is called.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import com.google.gson.annotations.SerializedName;

public class GoalDeleteRequest extends BaseUserProfileLevelRequest {
    @SerializedName("goalId")
    private int goalId;

    public GoalDeleteRequest(int userId, String token, int userProfileId) {
        super(userId, token, userProfileId);
    }

    public int getGoalId() {
        return goalId;
    }

    public void setGoalId(int goalId) {
        this.goalId = goalId;
    }
}
