/*
 * Carries a list of goal ids with their status strings, using a smaller ApiGoal than the one in
 * GoalListResponse despite the shared name. Status is kept raw and translated on demand, falling
 * back to GoalStatus.UNSUPPORTED when absent or unmatched.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import hk.com.cynerex.android.projects.andesfit.goal.GoalStatus;

import java.util.List;

public class GoalNotificationResponse extends BaseResponse {

    private static final String TAG = GoalNotificationResponse.class.getSimpleName();

    @SerializedName("goals")
    private List<ApiGoal> goalEntries;

    public List<ApiGoal> getGoalEntries() {
        return goalEntries;
    }

    public static class ApiGoal {

        private int id;
        private String goalStatus;

        public int getId() {
            return id;
        }

        /**
         * Raw status as received, for callers that need the string even when it matches no
         * GoalStatus constant.
         */
        public String getGoalStatus() {
            return goalStatus;
        }

        public GoalStatus translateGoalStatus() {
            if (goalStatus != null) {
                try {
                    return GoalStatus.valueOf(goalStatus);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return GoalStatus.UNSUPPORTED;
        }

    }
}
