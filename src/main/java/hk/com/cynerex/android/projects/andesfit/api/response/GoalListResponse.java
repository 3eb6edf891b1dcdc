/*
 * Holds a list of goals read by Gson, where each ApiGoal nests value sets that in turn nest unit
 * and value pairs. Raw strings from the reply are kept as received and turned into enums only when
 * a translate method is called. Each translate method uses Enum.valueOf, logs and swallows a
 * mismatch, and returns null, except goal status, which falls back to GoalStatus.UNSUPPORTED.
 * Callers must therefore check for null on the goal type, measure type, subtype and unit results.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import hk.com.cynerex.android.projects.andesfit.goal.GoalStatus;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

import java.util.Date;
import java.util.List;

public class GoalListResponse extends BaseResponse {

    /**
     * Shared by the nested static classes as the log tag when a string does not match an enum
     * constant.
     */
    private static final String TAG = GoalListResponse.class.getSimpleName();

    /**
     * One unit and number pair; value stays 0 if the reply omits it.
     */
    public static class ApiGoalMeasureValue {
        private String unit;
        private float value;

        public String getUnit() {
            return unit;
        }

        /**
         * Returns null when unit is absent or not an exact, case-sensitive name of a
         * MeasurementUnit constant; the mismatch is logged rather than thrown.
         */
        public MeasurementUnit translateMeasurementUnit() {
            if (unit != null) {
                try {
                    return MeasurementUnit.valueOf(unit);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return null;
        }

        public float getValue() {
            return value;
        }

    }

    /**
     * Groups the values for one measurement subtype, read from the reply keys subtype and values.
     */
    public static class ApiGoalMeasureValueSet {
        @SerializedName("subtype")
        private String measurementType;

        @SerializedName("values")
        private List<ApiGoalMeasureValue> apiGoalValues;

        /**
         * Same null-on-mismatch rule as the unit translation, applied to the subtype string.
         */
        public MeasurementType translateMeasurementType() {
            if (measurementType != null) {
                try {
                    return MeasurementType.valueOf(measurementType);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return null;
        }

        public List<ApiGoalMeasureValue> getApiGoalValues() {
            return apiGoalValues;
        }
    }

    /**
     * One goal; the reply keys type, target, startDate, endDate, closeDate, initMeasure,
     * currentMeasure and modified are renamed onto these fields.
     */
    public static class ApiGoal {
        private int id;

        @SerializedName("type")
        private String goalType;

        @SerializedName("target")
        private String measureType;

        private ApiGoalMeasureValueSet goalValue;
        private String goalStatus;
        /**
         * Defaults to false when the reply omits it.
         */
        private boolean isAchieved;

        @SerializedName("startDate")
        private Date startedAt;

        @SerializedName("endDate")
        private Date endedAt;

        @SerializedName("closeDate")
        private Date closedAt;

        @SerializedName("initMeasure")
        private ApiGoalMeasureValueSet initialGoalMeasureSet;

        @SerializedName("currentMeasure")
        private ApiGoalMeasureValueSet currentGoalMeasureSet;

        @SerializedName("modified")
        private Date modifiedAt;

        public int getId() {
            return id;
        }

        /**
         * Returns null for both an absent and an unknown type, so callers cannot tell the two
         * apart.
         */
        public GoalType translateGoalType() {
            if (goalType != null) {
                try {
                    return GoalType.valueOf(goalType);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return null;
        }

        /**
         * Parses the target string as a MeasurementType, not the goal type; null when absent or
         * unmatched.
         */
        public MeasurementType translateMeasureType() {
            if (measureType != null) {
                try {
                    return MeasurementType.valueOf(measureType);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return null;
        }

        public ApiGoalMeasureValueSet getGoalValueSet() {
            return goalValue;
        }

        /**
         * Unlike the other translations this never returns null: an absent or unmatched status
         * becomes GoalStatus.UNSUPPORTED.
         */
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

        public boolean isAchieved() {
            return isAchieved;
        }

        public Date getStartedAt() {
            return startedAt;
        }

        public Date getEndedAt() {
            return endedAt;
        }

        public Date getClosedAt() {
            return closedAt;
        }

        public ApiGoalMeasureValueSet getInitialMeasureSet() {
            return initialGoalMeasureSet;
        }

        public ApiGoalMeasureValueSet getCurrentMeasureSet() {
            return currentGoalMeasureSet;
        }

        public Date getModifiedAt() {
            return modifiedAt;
        }
    }


    /**
     * Null when the reply has no goals key, so callers must check before iterating.
     */
    @SerializedName("goals")
    private List<ApiGoal> goalEntries;

    public List<ApiGoal> getGoalEntries() {
        return goalEntries;
    }
}
