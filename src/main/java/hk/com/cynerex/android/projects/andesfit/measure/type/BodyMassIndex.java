/*
 * Grades a body mass index into five bands using HealthStandard BMI thresholds, but only for ages
 * 18 to 60. Outside that range the grade is null, which the color and textual icon methods turn
 * into their absent variants. The meter layout is built once from the first Resources passed and
 * reused for every unit, age and sex.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterParam;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterSegment;

public class BodyMassIndex extends AbstractMeasurementInterpreter {
    private static final String TAG = "BodyMassIndex";

    /**
     * Single cached meter layout; null until the first getMeterParam call.
     */
    private MeterParam meterParam = null;

    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit measurementUnit, float rawValue) {
        final int lowWarningLimitAge  = 18;
        final int highWarningLimitAge = 60;

        final float lowWarningLimit   = HealthStandard.THRESHOLD_BMI_SKINNY_UPPER_BOUND;
        final float normalLimit       = HealthStandard.THRESHOLD_BMI_NORMAL_UPPER_BOUND_INCLUSIVE;
        final float highWarningLimit  = HealthStandard.THRESHOLD_BMI_OVERWEIGHT_UPPER_BOUND_INCLUSIVE;
        final float highDangerLimit   = HealthStandard.THRESHOLD_BMI_OBESE_I_UPPER_BOUND_INCLUSIVE;

        // Both age limits are inclusive: 18 and 60 are graded, while 17 or 61 return null before
        // the reading is looked at.
        if (age < lowWarningLimitAge) {
            return null;
        } else if (age > highWarningLimitAge) {
            return null;
        }

        if (MathUtils.compareFloat(rawValue, lowWarningLimit) < 0) {
            return HealthStatus.LOW_WARNING;
        } else if (MathUtils.compareFloat(rawValue, normalLimit) <= 0) {
            return HealthStatus.NORMAL;
        } else if (MathUtils.compareFloat(rawValue, highWarningLimit) <= 0) {
            return HealthStatus.HIGH_WARNING;
        } else if (MathUtils.compareFloat(rawValue, highDangerLimit) <= 0) {
            return HealthStatus.HIGH_DANGER;
        } else {
            return HealthStatus.HIGH_EXTREME;
        }
    }

    @Override
    protected int getMeasureValueColorResourceId(HealthStatus status) {
        if (status != null) {
            switch (status) {
                // LOW_WARNING is the only status given the warning color; all three high statuses
                // share the danger color, and NORMAL falls out of the switch to the normal color.
                case LOW_WARNING:
                    return R.color.measure_value_status_warning;
                case HIGH_WARNING:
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
        // Both a null MeasureValue and a null grade (age outside 18 to 60) reach the absent
        // drawable at the end.
        if (measureValue != null) {
            HealthStatus healthStatus = translateHealthStatus(age, isMale,
                    measureValue.getMeasurementUnit(), measureValue.getRawValue());
            if (healthStatus != null) {
                switch (healthStatus) {
                    case LOW_WARNING:
                        return R.drawable.weighing_scale_ic_measure_type_textual_bmi_warning;
                    case HIGH_WARNING:
                    case HIGH_DANGER:
                    case HIGH_EXTREME:
                        return R.drawable.weighing_scale_ic_measure_type_textual_bmi_danger;
                    default:
                }
                return R.drawable.weighing_scale_ic_measure_type_textual_bmi_normal;
            }
        }

        return R.drawable.weighing_scale_ic_measure_type_textual_bmi_absent;
    }

    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit unit) {
        // Built lazily on first use; the unit, age and sex arguments do not affect the result.
        if (meterParam == null) {
            createMeterParam(resources);
        }
        return meterParam;
    }

    /**
     * Fills the shared meterParam field; getMeterParam calls it only while that field is still
     * null.
     */
    private void createMeterParam(Resources resources) {
        meterParam = new MeterParam();
        // The meter spans BMI 16.5 to 32.0 regardless of the thresholds.
        meterParam.lowerBound = 16.5f;
        meterParam.upperBound = 32.0f;
        meterParam.meterSegments = new MeterSegment[5];
        int idx = 0;
        // Segments run in the same order in which translateHealthStatus checks its bands. Each
        // ends at that band's threshold and is colored through getMeasureValueColorResourceId, so
        // the meter colors match the value colors.
        meterParam.meterSegments[idx++] =
                new MeterSegment(
                    HealthStandard.THRESHOLD_BMI_SKINNY_UPPER_BOUND,
                    resources.getColor(getMeasureValueColorResourceId(HealthStatus.LOW_WARNING)),
                    resources.getString(R.string.weighing_scale_bmi_meter_underweight));
        meterParam.meterSegments[idx++] =
                new MeterSegment(
                    HealthStandard.THRESHOLD_BMI_NORMAL_UPPER_BOUND_INCLUSIVE,
                    resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)),
                    resources.getString(R.string.weighing_scale_bmi_meter_normal));
        meterParam.meterSegments[idx++] =
                new MeterSegment(
                    HealthStandard.THRESHOLD_BMI_OVERWEIGHT_UPPER_BOUND_INCLUSIVE,
                    resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_WARNING)),
                    resources.getString(R.string.weighing_scale_bmi_meter_overweight));
        meterParam.meterSegments[idx++] =
                new MeterSegment(
                    HealthStandard.THRESHOLD_BMI_OBESE_I_UPPER_BOUND_INCLUSIVE,
                    resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_DANGER)),
                    resources.getString(R.string.weighing_scale_bmi_meter_obese_i));
        meterParam.meterSegments[idx] =
                new MeterSegment(
                    meterParam.upperBound,
                    resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_EXTREME)),
                    resources.getString(R.string.weighing_scale_bmi_meter_obese_ii));
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue) {
        // Fixed description string, independent of age, sex and the value.
        return R.string.weighing_scale_measure_type_body_mass_index;
    }
}
