/*
 * Interprets diastolic blood pressure readings in mmHg, grading them into four bands against three
 * thresholds. translateHealthStatus feeds the textual icon lookup. getMeterParam builds a
 * four-segment gauge over a fixed range, whose segment ends are those same thresholds, and caches
 * it per unit. The colour lookup gives the two highest bands the same danger colour.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterParam;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterSegment;

import java.util.HashMap;
import java.util.Map;

public class BloodPressureDiastolic extends BloodPressure
{
    private static final String TAG = "BloodPressureDiastolic";

    /**
     * Created on first use and keyed by MeasurementUnit ordinal. An entry keeps the strings and
     * colours from its first build.
     */
    private Map<Integer, MeterParam> meterParamMap;

    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit measurementUnit, float rawValue) {
        // Grading happens only for mmHg readings greater than -1. Anything else, including a
        // missing unit, is reported as NORMAL.
        if (measurementUnit != null && measurementUnit.equals(MeasurementUnit.MMHG) && rawValue > -1) {

            // All three comparisons are strict, so a value exactly on a threshold moves to the
            // next band up. A value at or above the last threshold is HIGH_EXTREME.
            if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_DIASTOLIC_IN_MMHG_OPTIMAL_UPPER_BOUND) < 0) {
                return HealthStatus.NORMAL;
            } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_DIASTOLIC_IN_MMHG_NORMAL_UPPER_BOUND) < 0) {
                return HealthStatus.HIGH_WARNING;
            } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_DIASTOLIC_IN_MMHG_WARNING_UPPER_BOUND) < 0) {
                return HealthStatus.HIGH_DANGER;
            } else {
                return HealthStatus.HIGH_EXTREME;
            }
        }
        return HealthStatus.NORMAL;
    }

    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        if (healthStatus != null) {
            // HIGH_DANGER and HIGH_EXTREME share the danger colour, so the top two gauge segments
            // look alike.
            switch (healthStatus) {
                case HIGH_WARNING :
                    return R.color.measure_value_status_warning;
                case HIGH_DANGER :
                case HIGH_EXTREME:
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
        // Returns 0 for every reading. Android never assigns 0 as a resource id.
        return 0;
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue value)
    {
        return R.string.blood_pressure_meter_measure_type_blood_pressure_diastolic;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue value)
    {
        // A null reading gives the absent textual icon. The two highest bands share the danger
        // icon.
        if (value != null) {
            HealthStatus healthStatus = translateHealthStatus(age, isMale, value.getMeasurementUnit(), value.getRawValue());
            switch (healthStatus) {
                case HIGH_WARNING:
                    return R.drawable.blood_pressure_meter_ic_measure_type_textual_diastolic_warning;
                case HIGH_DANGER:
                case HIGH_EXTREME:
                    return R.drawable.blood_pressure_meter_ic_measure_type_textual_diastolic_danger;
                default:
                    return R.drawable.blood_pressure_meter_ic_measure_type_textual_diastolic_normal;
            }
        } else {
            return R.drawable.blood_pressure_meter_ic_measure_type_textual_diastolic_absent;
        }
    }

    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit measureUnit)
    {
        if (meterParamMap == null) {
            meterParamMap = new HashMap<Integer, MeterParam>();
        }
        // A null unit defaults to mmHg, the only unit translateHealthStatus grades.
        if (measureUnit == null) {
            measureUnit = MeasurementUnit.MMHG;
        }
        if (meterParamMap.containsKey(measureUnit.ordinal())) {
            return meterParamMap.get(measureUnit.ordinal());
        } else {
            MeterParam meterParam = new MeterParam();
            // The range is fixed rather than derived from the thresholds as in the other gauges.
            meterParam.lowerBound = 71;
            meterParam.upperBound = 119;

            // The four segments end at the three thresholds and the upper bound. Each label sits
            // one step below its status name: the HIGH_WARNING segment carries the normal label,
            // and the HIGH_EXTREME segment carries the high-danger label.
            meterParam.meterSegments = new MeterSegment[4];
            meterParam.meterSegments[0] = new MeterSegment(HealthStandard.THRESHOLD_DIASTOLIC_IN_MMHG_OPTIMAL_UPPER_BOUND, resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)), resources.getString(R.string.blood_pressure_meter_diastolic_meter_optimal));
            meterParam.meterSegments[1] = new MeterSegment(HealthStandard.THRESHOLD_DIASTOLIC_IN_MMHG_NORMAL_UPPER_BOUND, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_WARNING)), resources.getString(R.string.blood_pressure_meter_diastolic_meter_normal));
            meterParam.meterSegments[2] = new MeterSegment(HealthStandard.THRESHOLD_DIASTOLIC_IN_MMHG_WARNING_UPPER_BOUND, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_DANGER)), resources.getString(R.string.blood_pressure_meter_diastolic_meter_high_warning));
            meterParam.meterSegments[3] = new MeterSegment(meterParam.upperBound, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_EXTREME)), resources.getString(R.string.blood_pressure_meter_diastolic_meter_high_danger));

            // Cached by unit ordinal, so later calls return this same instance with the strings
            // from its first build.
            meterParamMap.put(measureUnit.ordinal(), meterParam);
            return meterParam;
        }
    }
}
