/*
 * Describes a batch of measure changes read by Gson: a list of entries plus a reset flag and a
 * cursor string. Each entry names an action, timestamps and a measure type, and nests value sets
 * whose values carry a unit and a value kept as a string. Strings become enums only on request.
 * Action falls back to Action.UNSUPPORTED, while type, subtype and unit yield null when absent or
 * unmatched, with the mismatch logged.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

import java.util.Date;
import java.util.List;

public class MeasureDeltaResponse extends BaseResponse {

    private static final String TAG = MeasureDeltaResponse.class.getSimpleName();

    public static class MeasureDeltaEntry {
        /**
         * translateAction returns UNSUPPORTED for a missing or unrecognised action string, e.g.
         * lower-case "create" fails the case-sensitive valueOf.
         */
        public enum Action {
            UNSUPPORTED, CREATE, MODIFY, DELETE
        }

        @SerializedName("id")
        private int measureId;

        private String action;

        @SerializedName("date")
        private Date createdAt;

        @SerializedName("modified")
        private Date modifiedAt;

        @SerializedName("type")
        private String measureType;

        @SerializedName("valueSets")
        private List<ApiMeasureValueSet> apiMeasureValueSets;

        public int getMeasureId() {
            return measureId;
        }

        public Action translateAction() {
            if (action != null) {
                try {
                    return Action.valueOf(action);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return Action.UNSUPPORTED;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public Date getModifiedAt() {
            return modifiedAt;
        }

        public String getMeasureType() {
            return measureType;
        }

        /**
         * Unlike getMeasureType, this parses the string; null when absent or not an exact constant
         * name.
         */
        public MeasurementType getMeasurementType() {
            if (measureType != null) {
                try {
                    return MeasurementType.valueOf(measureType);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return null;
        }

        public List<ApiMeasureValueSet> getApiMeasureValueSets() {
            return apiMeasureValueSets;
        }
    }

    /**
     * Values for one subtype, read from the reply keys subtype and values.
     */
    public static class ApiMeasureValueSet {

        @SerializedName("subtype")
        private String measureSubType;

        @SerializedName("values")
        private List<ApiMeasureValue> apiMeasureValues;

        public String getMeasureSubType() {
            return measureSubType;
        }

        public MeasurementType getMeasurementSubType() {
            if (measureSubType != null) {
                try {
                    return MeasurementType.valueOf(measureSubType);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return null;
        }

        public List<ApiMeasureValue> getApiMeasureValues() {
            return apiMeasureValues;
        }
    }

    /**
     * value is kept as a string, unlike the float in the goal classes, so callers must parse it
     * themselves.
     */
    public static class ApiMeasureValue {
        private String unit;
        private String value;

        public String getUnit() {
            return unit;
        }

        public MeasurementUnit getMeasurementUnit() {
            if (unit != null) {
                try {
                    return MeasurementUnit.valueOf(unit);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * Entries, reset and cursor come straight from the reply; entries may be null and reset
     * defaults to false when missing.
     */
    @SerializedName("entries")
    private List<MeasureDeltaEntry> measureDeltaEntries;
    private boolean reset;
    /**
     * Returned as received; nothing here interprets it.
     */
    private String cursor;

    public List<MeasureDeltaEntry> getMeasureDeltaEntries() {
        return measureDeltaEntries;
    }

    public boolean isReset() {
        return reset;
    }

    public String getCursor() {
        return cursor;
    }

}
