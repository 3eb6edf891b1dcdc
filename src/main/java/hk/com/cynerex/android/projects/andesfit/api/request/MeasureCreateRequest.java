/*
 * Builds an upload of measurements for one user profile as a three-level tree. Each ApiMeasure
 * entry holds a type alias, a timestamp, device details and ApiMeasureSet groups, and each set
 * holds a subtype and ApiMeasureValue unit/value pairs. Callers create the request, then build
 * entries bottom up with addMeasureValue, addMeasureSet and addEntry. The tree can be read back
 * later through the find methods, which parse the stored strings with MeasurementType.valueOf and
 * MeasurementUnit.valueOf.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeasureCreateRequest extends BaseRequest {
    /**
     * Log tag, also used by the nested lookup methods.
     */
    private static final String TAG = "MeasureCreateRequest";

    private int userId;
    private String token;
    private int profileId;
    /**
     * Created empty in the constructor and never reassigned, so addEntry needs no null check.
     */
    private List<ApiMeasure> entries;

    public MeasureCreateRequest(int userId, String token, int profileId) {
        this.userId = userId;
        this.token = token;
        this.profileId = profileId;
        this.entries = new ArrayList<>();
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public int getProfileId() {
        return profileId;
    }

    public void addEntry(ApiMeasure measure) {
        this.entries.add(measure);
    }

    public List<ApiMeasure> getEntries() {
        return entries;
    }

    /**
     * One reading event; its type alias is sent under the key type and its time under date.
     */
    public static class ApiMeasure {
        @SerializedName("type")
        private String measureTypeAlias;
        @SerializedName("date")
        private Date createdAt;

        private List<ApiMeasureSet> valueSets;

        private String deviceManufacturer;
        private String deviceName;
        private String deviceAddress;
        /**
         * Starts at 0 in the constructor; other values come only from setGoogleFitDeviceType.
         */
        private int googleFitDeviceType;

        public ApiMeasure(Date createdAt, String measureTypeAlias) {
            this.createdAt = createdAt;
            this.measureTypeAlias = measureTypeAlias;
            this.valueSets = new ArrayList<>();
            this.googleFitDeviceType = 0;
        }

        /**
         * The device getters return an empty string for an unset field, so callers need no null
         * check, though the field itself stays null.
         */
        public String getDeviceManufacturer() {
            return (deviceManufacturer != null) ? deviceManufacturer : "";
        }

        public void setDeviceManufacturer(String deviceManufacturer) {
            this.deviceManufacturer = deviceManufacturer;
        }

        public String getDeviceName() {
            return (deviceName != null) ? deviceName : "";
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceAddress() {
            return (deviceAddress != null) ? deviceAddress : "";
        }

        public void setDeviceAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        public int getGoogleFitDeviceType() {
            return googleFitDeviceType;
        }

        public void setGoogleFitDeviceType(int googleFitDeviceType) {
            this.googleFitDeviceType = googleFitDeviceType;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public String getMeasureTypeAlias() {
            return measureTypeAlias;
        }

        public void addMeasureSet(ApiMeasureSet set) {
            valueSets.add(set);
        }

        public List<ApiMeasureSet> getValueSets() {
            return valueSets;
        }

        /**
         * Returns the first set whose subtype string parses to the given type, or null when none
         * matches or valueSets is null. If parsing a subtype throws, the exception is logged and
         * the search moves on, so one bad set never hides a later match. A null type also lands in
         * the catch for every set and yields null.
         */
        public ApiMeasureSet findApiMeasureSetBySubType(MeasurementType type) {
            if (valueSets != null) {
                for (ApiMeasureSet apiMeasureSet : valueSets) {
                    try {
                        if (type.equals(MeasurementType.valueOf(apiMeasureSet.getSubtype()))) {
                            return apiMeasureSet;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Groups the values of one subtype within an entry; values starts empty.
     */
    public static class ApiMeasureSet {
        private String subtype;
        private List<ApiMeasureValue> values;

        public ApiMeasureSet(String subtype) {
            this.subtype = subtype;
            this.values = new ArrayList<>();
        }

        public String getSubtype() {
            return subtype;
        }

        public void addMeasureValue(ApiMeasureValue value) {
            values.add(value);
        }

        public List<ApiMeasureValue> getValues() {
            return values;
        }

        /**
         * Same search as findApiMeasureSetBySubType, but on unit aliases. It returns the first
         * value whose unit alias parses to the given unit, or null; parse failures are logged and
         * skipped.
         */
        public ApiMeasureValue findApiMeasureValueByUnit(MeasurementUnit unit) {
            if (values != null) {
                for (ApiMeasureValue apiMeasureValue : values) {
                    try {
                        if (unit.equals(MeasurementUnit.valueOf(apiMeasureValue.getUnitAlias()))) {
                            return apiMeasureValue;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }
            return null;
        }
    }

    /**
     * One unit/value pair. The unit alias goes out under the key unit, and the value stays a
     * string, so its number format is up to the caller.
     */
    public static class ApiMeasureValue {
        @SerializedName("unit")
        private String unitAlias;
        private String value;

        public ApiMeasureValue(String unitAlias, String value) {
            this.unitAlias = unitAlias;
            this.value = value;
        }

        public String getUnitAlias() {
            return unitAlias;
        }

        public String getValue() {
            return value;
        }
    }
}
