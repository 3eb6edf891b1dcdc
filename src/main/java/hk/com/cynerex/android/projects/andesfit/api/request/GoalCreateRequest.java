/*
 * Carries a new goal for one user profile, on top of the inherited user, token and profile fields.
 * The ApiGoal holds the target measure type, the goal type, an end date and a list of unit/value
 * pairs. Callers build the ApiGoal, add its values, then attach it with setGoal; until then the
 * goal field is null.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoalCreateRequest extends BaseUserProfileLevelRequest {
    private ApiGoal goal;

    public GoalCreateRequest(int userId, String token, int userProfileId) {
        super(userId, token, userProfileId);
    }

    public void setGoal(ApiGoal goal) {
        this.goal = goal;
    }

    public static class ApiGoal {
        /**
         * Gson writes these three fields under the shorter JSON names target, type and endDate.
         */
        @SerializedName("target")
        private String targetMeasureType;
        @SerializedName("type")
        private String goalType;
        @SerializedName("endDate")
        private Date endedAt;
        private List<ApiGoalValue> values;

        /**
         * The values list starts empty, so addValues can be called right away.
         */
        public ApiGoal(String targetMeasureType, String goalType, Date endedAt) {
            this.targetMeasureType = targetMeasureType;
            this.goalType = goalType;
            this.endedAt = endedAt;
            this.values = new ArrayList<>();
        }

        public String getType() {
            return goalType;
        }

        public Date getEndedAt() {
            return endedAt;
        }

        /**
         * Appends in call order; duplicates are kept.
         */
        public void addValues(ApiGoalValue value) {
            values.add(value);
        }
    }

    public static class ApiGoalValue {
        private String unit;
        private float value;

        public ApiGoalValue(String unit, float value) {
            this.unit = unit;
            this.value = value;
        }
    }
}
