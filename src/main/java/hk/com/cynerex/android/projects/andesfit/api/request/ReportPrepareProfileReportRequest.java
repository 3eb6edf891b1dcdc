/*
 * Describes a report to prepare for one profile: a locale, start and end dates kept as plain
 * strings, the measure types to include, a retrieve mode and the preferred units. The constructor
 * presets the retrieve mode to IMMEDIATE and fills the unit map with defaults, so a caller only
 * sets what differs. The date strings are stored unchecked, so their format is the caller's
 * responsibility.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import com.google.gson.annotations.SerializedName;

import hk.com.cynerex.android.projects.andesfit.AppConstant;

import java.util.List;

public class ReportPrepareProfileReportRequest extends BaseUserProfileLevelRequest {
    /**
     * The only retrieve mode value defined here and the constructor's default; setRetrieveMode
     * still accepts any string.
     */
    public static final String RETRIEVE_MODE_IMMEDIATE = "IMMEDIATE";

    private String locale;
    private String startDate;
    private String endDate;
    private List<String> measureTypes;
    private String retrieveMode;
    /**
     * Each unit inside starts at its AppConstant default, not null.
     */
    private PreferredUnitMap preferredUnits;

    public ReportPrepareProfileReportRequest(int userId, String token, int userProfileId) {
        super(userId, token, userProfileId);

        this.retrieveMode = RETRIEVE_MODE_IMMEDIATE;
        this.preferredUnits = new PreferredUnitMap();
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public List<String> getMeasureTypes() {
        return measureTypes;
    }

    public void setMeasureTypes(List<String> measureTypes) {
        this.measureTypes = measureTypes;
    }

    public String getRetrieveMode() {
        return retrieveMode;
    }

    public void setRetrieveMode(String retrieveMode) {
        this.retrieveMode = retrieveMode;
    }

    /**
     * Rebuilds a default map if setPreferredUnits(null) cleared it, so callers can chain setters
     * on the result without a null check. The returned map is the stored one, so changes made
     * through it reach the request.
     */
    public PreferredUnitMap getPreferredUnits() {
        if (preferredUnits == null) {
            preferredUnits = new PreferredUnitMap();
        }
        return preferredUnits;
    }

    public void setPreferredUnits(PreferredUnitMap preferredUnits) {
        this.preferredUnits = preferredUnits;
    }

    /**
     * Holds a unit name for each measurement family, sent under the short keys
     * bloodSubstanceConcentration, length, temperature and weight. Each default is the toString of
     * the matching AppConstant.DefaultPreferredUnit constant.
     */
    public static class PreferredUnitMap {
        @SerializedName("bloodSubstanceConcentration")
        private String bloodSubstanceConcentrationUnit = AppConstant.DefaultPreferredUnit.BLOOD_SUBSTANCE_CONCENTRATION.toString();
        @SerializedName("length")
        private String lengthUnit = AppConstant.DefaultPreferredUnit.LENGTH.toString();
        @SerializedName("temperature")
        private String temperatureUnit = AppConstant.DefaultPreferredUnit.TEMPERATURE.toString();
        @SerializedName("weight")
        private String weightUnit = AppConstant.DefaultPreferredUnit.WEIGHT.toString();

        public void setBloodSubstanceConcentrationUnit(String bloodSubstanceConcentrationUnit) {
            this.bloodSubstanceConcentrationUnit = bloodSubstanceConcentrationUnit;
        }

        public void setLengthUnit(String lengthUnit) {
            this.lengthUnit = lengthUnit;
        }

        public void setTemperatureUnit(String temperatureUnit) {
            this.temperatureUnit = temperatureUnit;
        }

        public void setWeightUnit(String weightUnit) {
            this.weightUnit = weightUnit;
        }
    }
}
