/*
 * Interprets blood glucose readings whose thresholds depend on the meal profile held in
 * glucoseProfile. Call setGlucoseProfile before grading or building a gauge, because
 * translateHealthStatus, the title lookup, translateMeterParamMapIndex and getMeterParam all read
 * it. Readings are converted to mg/dL and graded against pre-meal or post-meal thresholds, and the
 * resulting status picks colours and icons. getMeterParam builds a three-band gauge from the same
 * thresholds in the requested unit and caches one gauge for each profile-and-unit pair.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterParam;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterSegment;

import java.util.HashMap;
import java.util.Map;

public class BloodGlucose extends AbstractMeasurementInterpreter
{
    private static final String TAG = "BloodGlucose";

    /**
     * Cache keys that combine meal profile and unit. Each of the four pairs has its own distinct
     * key.
     */
    private static final int METER_PARAM_MAP_INDEX_PRE_MEAL_IN_MG_PER_DL = 100;
    private static final int METER_PARAM_MAP_INDEX_PRE_MEAL_IN_MMOL_PER_L = 101;
    private static final int METER_PARAM_MAP_INDEX_POST_MEAL_IN_MG_PER_DL = 102;
    private static final int METER_PARAM_MAP_INDEX_POST_MEAL_IN_MMOL_PER_L = 103;

    /**
     * Created on first use and keyed by the constants above. An entry keeps the colours and
     * strings from the Resources of the call that built it.
     */
    private Map<Integer, MeterParam> meterParamMap;

    /**
     * Starts as UNKNOWN. While it is UNKNOWN, readings grade as NORMAL, the title is the absent
     * one, and gauges use the pre-meal thresholds.
     */
    private GlucoseProfile glucoseProfile = GlucoseProfile.UNKNOWN;

    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit measurementUnit, float rawValue) {
        // Without a unit no comparison is made and the result is NORMAL.
        if (measurementUnit != null) {
            if (measurementUnit.equals(MeasurementUnit.MMOL_PER_L)) {
                rawValue = BloodGlucoseStandard.mmolPerLToMgPerDL(rawValue);
            }
            // UNKNOWN has no case here, so it drops out of the switch to the NORMAL return below.
            switch (glucoseProfile) {
                case PRE_MEAL :
                    // The normal bound is exclusive and the warning bound inclusive. A value equal
                    // to the warning bound is HIGH_WARNING, and anything above it is HIGH_DANGER.
                    if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_PRE_MEAL_NORMAL_UPPER_BOUND) < 0) {
                        return HealthStatus.NORMAL;
                    } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_PRE_MEAL_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                        return HealthStatus.HIGH_WARNING;
                    } else {
                        return HealthStatus.HIGH_DANGER;
                    }
                case POST_MEAL :
                    // Uses the same banding as pre-meal but with the post-meal thresholds.
                    if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_POST_MEAL_NORMAL_UPPER_BOUND) < 0) {
                        return HealthStatus.NORMAL;
                    } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_POST_MEAL_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                        return HealthStatus.HIGH_WARNING;
                    } else {
                        return HealthStatus.HIGH_DANGER;
                    }
            }
        }
        return HealthStatus.NORMAL;
    }

    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        // A null status gets the absent colour. NORMAL and any other unlisted status fall to the
        // normal colour.
        if (healthStatus != null) {
            switch (healthStatus) {
                case HIGH_WARNING :
                    return R.color.measure_value_status_warning;
                case HIGH_DANGER :
                    return R.color.measure_value_status_danger;
                default:
                    return R.color.measure_value_status_normal;
            }
        }
        return R.color.measure_value_status_absent;
    }

    @Override
    public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue value)
    {
        // A null reading shows the absent row icon. Otherwise the grade for the current profile
        // chooses the icon.
        if (value != null) {
            HealthStatus healthStatus = translateHealthStatus(age, isMale, value.getMeasurementUnit(), value.getRawValue());
            switch (healthStatus) {
                case HIGH_WARNING :
                    return R.drawable.blood_glucose_meter_ic_measure_type_plain_history_row_warning;
                case HIGH_DANGER :
                    return R.drawable.blood_glucose_meter_ic_measure_type_plain_history_row_danger;
                default:
                    return R.drawable.blood_glucose_meter_ic_measure_type_plain_history_row_normal;
            }
        }
        return R.drawable.blood_glucose_meter_ic_measure_type_plain_history_row_absent;
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue value)
    {

        // The title names the meal profile. A null reading or an UNKNOWN profile gives the absent
        // title.
        if (value != null) {
            switch (glucoseProfile) {
                case PRE_MEAL :
                    return R.string.blood_glucose_meter_measure_type_title_glucose_pre_meal;
                case POST_MEAL :
                    return R.string.blood_glucose_meter_measure_type_title_glucose_post_meal;
            }
        }
        return R.string.blood_glucose_meter_measure_type_title_glucose_absent;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue value)
    {
        // Picks from the textual glucose icon set using the same grade as the row icon, or the
        // absent icon when there is no reading.
        if (value != null) {
            HealthStatus healthStatus = translateHealthStatus(age, isMale, value.getMeasurementUnit(), value.getRawValue());
            switch (healthStatus) {
                case HIGH_WARNING:
                    return R.drawable.blood_glucose_meter_ic_measure_type_textual_glucose_warning;
                case HIGH_DANGER:
                    return R.drawable.blood_glucose_meter_ic_measure_type_textual_glucose_danger;
                default:
                    return R.drawable.blood_glucose_meter_ic_measure_type_textual_glucose_normal;
            }
        } else {
            return R.drawable.blood_glucose_meter_ic_measure_type_textual_glucose_absent;
        }
    }

    /**
     * Maps the unit and the current profile to a cache key. MMOL_PER_L picks the mmol/L keys and
     * every other unit the mg/dL keys. Every profile except POST_MEAL shares the pre-meal key,
     * which matches the thresholds getMeterParam chooses.
     */
    private int translateMeterParamMapIndex(MeasurementUnit measureUnit) {
        switch (measureUnit) {
            case MMOL_PER_L:
                if (this.glucoseProfile.equals(GlucoseProfile.POST_MEAL)) {
                    return METER_PARAM_MAP_INDEX_POST_MEAL_IN_MMOL_PER_L;
                } else {
                    return METER_PARAM_MAP_INDEX_PRE_MEAL_IN_MMOL_PER_L;
                }
            default:
                if (this.glucoseProfile.equals(GlucoseProfile.POST_MEAL)) {
                    return METER_PARAM_MAP_INDEX_POST_MEAL_IN_MG_PER_DL;
                } else {
                    return METER_PARAM_MAP_INDEX_PRE_MEAL_IN_MG_PER_DL;
                }
        }
    }

    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit measureUnit)
    {
        if (meterParamMap == null) {
            meterParamMap = new HashMap<Integer, MeterParam>();
        }
        // A null unit is treated as mg/dL before the key is derived.
        if (measureUnit == null) {
            measureUnit = MeasurementUnit.MG_PER_DL;
        }
        int meterParamMapIndex = translateMeterParamMapIndex(measureUnit);
        if (meterParamMap.containsKey(meterParamMapIndex)) {
            return meterParamMap.get(meterParamMapIndex);
        } else {
            float normal;
            float warning;
            // Thresholds are chosen by profile in mg/dL, then converted below when the gauge is
            // for mmol/L.
            if (this.glucoseProfile.equals(GlucoseProfile.POST_MEAL)) {
                normal = HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_POST_MEAL_NORMAL_UPPER_BOUND;
                warning = HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_POST_MEAL_WARNING_UPPER_BOUND_INCLUSIVE;
            } else {
                normal = HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_PRE_MEAL_NORMAL_UPPER_BOUND;
                warning = HealthStandard.THRESHOLD_BLOOD_GLUCOSE_IN_MG_PER_DL_PRE_MEAL_WARNING_UPPER_BOUND_INCLUSIVE;
            }
            if (measureUnit.equals(MeasurementUnit.MMOL_PER_L)) {
                normal = BloodGlucoseStandard.mgPerDLToMmolPerL(normal);
                warning = BloodGlucoseStandard.mgPerDLToMmolPerL(warning);
            }

            // The window is warning minus normal, and the gauge extends one window on each side,
            // giving three equal bands. For example, bounds of 5 and 7 give a range of 3 to 9.
            float windowSize = warning-normal;
            MeterParam meterParam = new MeterParam();
            meterParam.lowerBound = normal-windowSize;
            meterParam.upperBound = warning+windowSize;

            // The segments end at the normal bound, the warning bound and the upper bound, each
            // coloured by its status.
            meterParam.meterSegments = new MeterSegment[3];
            meterParam.meterSegments[0] = new MeterSegment(normal, resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)), resources.getString(R.string.blood_glucose_meter_glucose_meter_normal));
            meterParam.meterSegments[1] = new MeterSegment(warning, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_WARNING)), resources.getString(R.string.blood_glucose_meter_glucose_meter_high_warning));
            meterParam.meterSegments[2] = new MeterSegment(meterParam.upperBound, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_DANGER)), resources.getString(R.string.blood_glucose_meter_glucose_meter_high_danger));

            // Stored under the profile-and-unit key, so after a profile change a separate gauge is
            // built instead of this one being reused.
            meterParamMap.put(meterParamMapIndex, meterParam);
            return meterParam;
        }
    }

    public GlucoseProfile getGlucoseProfile()
    {
        return glucoseProfile;
    }

    /**
     * Changes the grading, the titles and which cached gauge is returned for all later calls on
     * this instance.
     */
    public void setGlucoseProfile(GlucoseProfile glucoseProfile)
    {
        this.glucoseProfile = glucoseProfile;
    }

    public static enum GlucoseProfile
    {
        UNKNOWN,
        PRE_MEAL,
        POST_MEAL
    }
}
