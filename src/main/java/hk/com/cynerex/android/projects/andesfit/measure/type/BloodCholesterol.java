/*
 * Interprets cholesterol readings for display. translateHealthStatus converts a reading to mg/dL
 * and grades it against two thresholds, and the icon and colour lookups turn that grade into
 * drawable and colour resources. getMeterParam builds a three-band gauge from the same thresholds,
 * expressed in the requested unit, and caches one gauge per unit in meterParamMap. The thresholds
 * therefore drive both the grading and the meter. A null reading maps to the absent icons.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodCholesterolStandard;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterParam;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterSegment;

import java.util.HashMap;
import java.util.Map;

public class BloodCholesterol extends AbstractMeasurementInterpreter
{
    private static final String TAG = "BloodCholesterol";

    /**
     * Created on first use and keyed by MeasurementUnit ordinal. Each entry is built once, using
     * the Resources passed on the first call for that unit.
     */
    private Map<Integer, MeterParam> meterParamMap;

    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit measurementUnit, float rawValue) {
        // Without a unit the value cannot be placed on a scale, so it is reported as NORMAL
        // without any comparison.
        if (measurementUnit != null) {
            // mmol/L readings are converted first, so one set of mg/dL thresholds serves both
            // units.
            if (measurementUnit.equals(MeasurementUnit.MMOL_PER_L)) {
                rawValue = BloodCholesterolStandard.mmolPerLToMgPerDL(rawValue);
            }
            // The normal bound is exclusive and the warning bound inclusive. A value exactly at
            // the normal bound is HIGH_WARNING, a value exactly at the warning bound is still
            // HIGH_WARNING, and anything above it is HIGH_DANGER.
            if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BLOOD_CHOLESTEROL_IN_MG_PER_DL_NORMAL_UPPER_BOUND) < 0) {
                return HealthStatus.NORMAL;
            } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BLOOD_CHOLESTEROL_IN_MG_PER_DL_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                return HealthStatus.HIGH_WARNING;
            } else {
                return HealthStatus.HIGH_DANGER;
            }
        }
        return HealthStatus.NORMAL;
    }

    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        // A null status gets the absent colour. Any status other than the two high ones, NORMAL
        // included, falls to the normal colour.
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
        // A null reading shows the absent row icon. Otherwise the icon follows the grade of the
        // reading's own unit and raw value.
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
        // The title is fixed and does not depend on the reading or its grade.
        return R.string.blood_glucose_meter_measure_type_title_cholesterol;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue value)
    {
        // Uses the same grading as the row icon but picks from the textual cholesterol icon set.
        if (value != null) {
            HealthStatus healthStatus = translateHealthStatus(age, isMale, value.getMeasurementUnit(), value.getRawValue());
            switch (healthStatus) {
                case HIGH_WARNING:
                    return R.drawable.blood_glucose_meter_ic_measure_type_textual_cholesterol_warning;
                case HIGH_DANGER:
                    return R.drawable.blood_glucose_meter_ic_measure_type_textual_cholesterol_danger;
                default:
                    return R.drawable.blood_glucose_meter_ic_measure_type_textual_cholesterol_normal;
            }
        } else {
            return R.drawable.blood_glucose_meter_ic_measure_type_textual_cholesterol_absent;
        }
    }

    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit measureUnit)
    {
        if (meterParamMap == null) {
            meterParamMap = new HashMap<Integer, MeterParam>();
        }
        // A null unit is treated as mg/dL, so it shares that unit's cached gauge.
        if (measureUnit == null) {
            measureUnit = MeasurementUnit.MG_PER_DL;
        }
        if (meterParamMap.containsKey(measureUnit.ordinal())) {
            return meterParamMap.get(measureUnit.ordinal());
        } else {
            float normal = HealthStandard.THRESHOLD_BLOOD_CHOLESTEROL_IN_MG_PER_DL_NORMAL_UPPER_BOUND;
            float warning = HealthStandard.THRESHOLD_BLOOD_CHOLESTEROL_IN_MG_PER_DL_WARNING_UPPER_BOUND_INCLUSIVE;
            // Thresholds are held in mg/dL and converted here, so the gauge's scale matches the
            // unit the reading is shown in.
            if (measureUnit.equals(MeasurementUnit.MMOL_PER_L)) {
                normal = BloodCholesterolStandard.mgPerDLToMmolPerL(normal);
                warning = BloodCholesterolStandard.mgPerDLToMmolPerL(warning);
            }

            // The gauge extends one window below the normal bound and one window above the warning
            // bound, which gives three bands of equal width. For example, bounds of 10 and 14 give
            // a window of 4 and a range of 6 to 18.
            float windowSize = warning-normal;
            MeterParam meterParam = new MeterParam();
            meterParam.lowerBound = normal-windowSize;
            meterParam.upperBound = warning+windowSize;

            // Each segment is given the value where it ends, the last one the gauge's upper bound,
            // together with its status colour and label.
            meterParam.meterSegments = new MeterSegment[3];
            meterParam.meterSegments[0] = new MeterSegment(normal, resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)), resources.getString(R.string.blood_glucose_meter_cholesterol_meter_normal));
            meterParam.meterSegments[1] = new MeterSegment(warning, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_WARNING)), resources.getString(R.string.blood_glucose_meter_cholesterol_meter_high_warning));
            meterParam.meterSegments[2] = new MeterSegment(meterParam.upperBound, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_DANGER)), resources.getString(R.string.blood_glucose_meter_cholesterol_meter_high_danger));

            meterParamMap.put(measureUnit.ordinal(), meterParam);
            return meterParam;
        }
    }
}
