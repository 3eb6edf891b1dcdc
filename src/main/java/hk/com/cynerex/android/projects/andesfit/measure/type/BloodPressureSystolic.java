/*
 * Interprets a systolic blood pressure reading for display. translateHealthStatus grades a raw
 * value against the mmHg thresholds in HealthStandard, and the color, icon and meter methods all
 * go through that grade so they agree. The icon methods recompute the grade from the MeasureValue
 * on each call. getMeterParam builds one meter layout per unit and keeps it in a map held by the
 * instance. Age and sex are accepted but never read.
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

public class BloodPressureSystolic extends BloodPressure {
    private static final String TAG = "BloodPressureSystolic";

    /**
     * Meter layouts cached by MeasurementUnit ordinal. The map is created lazily on the first
     * getMeterParam call and never cleared, so the Resources passed when an entry is built decide
     * that entry's colors and labels for every later call.
     */
    private Map<Integer, MeterParam> meterParamMap;

    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit measurementUnit, float rawValue) {
        // Grading needs an mmHg reading above -1; any other unit, a null unit, or a value of -1 or
        // less falls through to NORMAL at the end. Bands are checked lowest first with strict
        // less-than, so a value exactly equal to a threshold lands in the next band up. For
        // example, a reading equal to the optimal upper bound returns HIGH_WARNING.
        if (measurementUnit != null && measurementUnit.equals(MeasurementUnit.MMHG) && (rawValue > -1.0f)) {
            if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_SYSTOLIC_IN_MMHG_OPTIMAL_UPPER_BOUND) < 0) {
                return HealthStatus.NORMAL;
            } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_SYSTOLIC_IN_MMHG_NORMAL_UPPER_BOUND) < 0) {
                return HealthStatus.HIGH_WARNING;
            } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_SYSTOLIC_IN_MMHG_WARNING_UPPER_BOUND) < 0) {
                return HealthStatus.HIGH_DANGER;
            } else {
                return HealthStatus.HIGH_EXTREME;
            }
        }
        return HealthStatus.NORMAL;
    }

    @Override
    protected int getMeasureValueColorResourceId(HealthStatus status) {
        // A null status gives the absent color; NORMAL and any status without a case fall out of
        // the switch to the normal color.
        if (status != null) {
            switch (status) {
                case HIGH_WARNING:
                    return R.color.measure_value_status_warning;
                case HIGH_DANGER:
                case HIGH_EXTREME:
                    return R.color.measure_value_status_danger;
                default:
            }
            return R.color.measure_value_status_normal;
        } else {
            return R.color.measure_value_status_absent;
        }
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
        if (measureValue != null) {
            // Warning and danger drawables follow the same grouping as the color mapping, so
            // HIGH_DANGER and HIGH_EXTREME share one icon; a null MeasureValue yields the absent
            // icon without grading.
            switch (translateHealthStatus(age, isMale,
                    measureValue.getMeasurementUnit(), measureValue.getRawValue())) {
                case HIGH_WARNING:
                    return R.drawable.blood_pressure_meter_ic_measure_type_textual_systolic_warning;
                case HIGH_DANGER:
                case HIGH_EXTREME:
                    return R.drawable.blood_pressure_meter_ic_measure_type_textual_systolic_danger;
                default:
            }
            return R.drawable.blood_pressure_meter_ic_measure_type_textual_systolic_normal;
        } else {
            return R.drawable.blood_pressure_meter_ic_measure_type_textual_systolic_absent;
        }
    }

    @Override
    public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
        if (measureValue != null) {
            // Same grading as the textual icon, but picking the plain history-row drawables.
            switch (translateHealthStatus(age, isMale,
                    measureValue.getMeasurementUnit(), measureValue.getRawValue())) {
                case HIGH_WARNING:
                    return R.drawable.blood_pressure_meter_ic_measure_type_plain_history_row_warning;
                case HIGH_DANGER:
                case HIGH_EXTREME:
                    return R.drawable.blood_pressure_meter_ic_measure_type_plain_history_row_danger;
                default:
            }
            return R.drawable.blood_pressure_meter_ic_measure_type_plain_history_row_normal;
        } else {
            return R.drawable.blood_pressure_meter_ic_measure_type_plain_history_row_absent;
        }
    }

    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit unit) {
        if (meterParamMap == null) {
            meterParamMap = new HashMap<>();
        }
        // A null unit is treated as mmHg, so it shares the mmHg cache entry.
        if (unit == null) {
            unit = MeasurementUnit.MMHG;
        }

        if (meterParamMap.containsKey(unit.ordinal())) {
            return meterParamMap.get(unit.ordinal());
        } else {
            final MeterParam meterParam = new MeterParam();
            meterParam.lowerBound = 100.0f;
            meterParam.upperBound = 200.0f;

            // The segment limits are the mmHg thresholds whatever unit was asked for; the unit
            // only selects the cache slot. Segments follow the order in which
            // translateHealthStatus checks its bands, and each is colored via
            // getMeasureValueColorResourceId so the meter matches the value color for that status.
            meterParam.meterSegments = new MeterSegment[4];
            int idx = 0;
            meterParam.meterSegments[idx++] = new MeterSegment(
                            HealthStandard.THRESHOLD_SYSTOLIC_IN_MMHG_OPTIMAL_UPPER_BOUND,
                            resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)),
                            resources.getString(R.string.blood_pressure_meter_systolic_meter_optimal));
            meterParam.meterSegments[idx++] = new MeterSegment(
                            HealthStandard.THRESHOLD_SYSTOLIC_IN_MMHG_NORMAL_UPPER_BOUND,
                            resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_WARNING)),
                            resources.getString(R.string.blood_pressure_meter_systolic_meter_normal));
            meterParam.meterSegments[idx++] = new MeterSegment(
                            HealthStandard.THRESHOLD_SYSTOLIC_IN_MMHG_WARNING_UPPER_BOUND,
                            resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_DANGER)),
                            resources.getString(R.string.blood_pressure_meter_systolic_meter_high_warning));
            // The last segment ends at the meter's upperBound of 200 rather than at a threshold,
            // so it runs from the warning bound to the end of the meter.
            meterParam.meterSegments[idx] = new MeterSegment(
                            meterParam.upperBound,
                            resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_EXTREME)),
                            resources.getString(R.string.blood_pressure_meter_systolic_meter_high_danger));

            meterParamMap.put(unit.ordinal(), meterParam);

            return meterParam;
        }
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue) {
        return R.string.blood_pressure_meter_measure_type_blood_pressure_systolic;
    }
}
