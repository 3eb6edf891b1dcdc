/*
 * Grades body weight into low, normal and high using kilogram thresholds from HealthStandard,
 * converting pound and stone readings to kilograms first, and only for ages 18 to 60.
 * getMeterParam works the other way round: it converts the same thresholds into the requested unit
 * and caches one meter layout per unit in a map owned by the instance. Every status maps to the
 * absent color, so the meter segments differ only by their labels.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterParam;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterSegment;

import java.util.HashMap;
import java.util.Map;

public class BodyWeight extends AbstractMeasurementInterpreter {
    private static final String TAG = "BodyWeight";

    /**
     * Meter layouts keyed by unit ordinal, created on the first getMeterParam call and never
     * cleared; each entry keeps the colors and labels from the Resources given when it was built.
     */
    private Map<Integer, MeterParam> meterParamMap;

    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit measurementUnit, float rawValue) {
        float ageFloat = age;
        // Age limits are inclusive: 18 and 60 are graded, while 17 and 61 return null.
        if (ageFloat < 18) {
            return null;
        } else if (ageFloat > 60) {
            return null;
        }

        // A null unit skips both the conversion and the thresholds and reports NORMAL.
        if (measurementUnit != null) {
            //Convert to kg here.
            switch (measurementUnit) {
                case POUND:
                    rawValue = WeightStandard.poundToKG(rawValue);
                    break;
                case STONE:
                    rawValue = WeightStandard.stoneToKG(rawValue);
                    break;
                default:
                    break;
            }
            // Both comparisons are strict, so a weight exactly at the low bound is not
            // LOW_WARNING, and one exactly at the normal upper bound is HIGH_WARNING. Units other
            // than POUND and STONE are compared as if already in kilograms.
            if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_WEIGHT_IN_KG_LOW_WARNING_UPPER_BOUND) < 0) {
                return HealthStatus.LOW_WARNING;
            } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_WEIGHT_IN_KG_NORMAL_UPPER_BOUND) < 0) {
                return HealthStatus.NORMAL;
            } else {
                return HealthStatus.HIGH_WARNING;
            }
        } else {
            return HealthStatus.NORMAL;
        }
    }

    @Override
    protected int getMeasureValueColorResourceId(HealthStatus status) {
        // Returns the absent color for every status, including null.
        return R.color.measure_value_status_absent;
    }

    @Override
    public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
        // Only LOW_WARNING and HIGH_WARNING get their own history-row drawables; NORMAL uses the
        // normal one. A null MeasureValue, or a null grade from an age outside 18 to 60, gives the
        // absent one.
        if (measureValue != null) {
            HealthStatus healthStatus = translateHealthStatus(age, isMale,
                    measureValue.getMeasurementUnit(), measureValue.getRawValue());
            if (healthStatus != null) {
                switch (healthStatus) {
                    case LOW_WARNING:
                        return R.drawable.weighing_scale_ic_measure_type_plain_history_row_low_warning;
                    case HIGH_WARNING:
                        return R.drawable.weighing_scale_ic_measure_type_plain_history_row_high_warning;
                    default:
                }
                return R.drawable.weighing_scale_ic_measure_type_plain_history_row_normal;
            }
        }

        return R.drawable.weighing_scale_ic_measure_type_plain_history_row_absent;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
        // Always returns the absent textual icon, whatever the reading.
        return R.drawable.weighing_scale_ic_measure_type_textual_body_weight_absent;
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue) {
        return R.string.weighing_scale_measure_type_body_weight;
    }

    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit unit) {
        if (meterParamMap == null) {
            meterParamMap = new HashMap<>();
        }
        // A null unit is treated as kilograms and shares the KG cache entry.
        if (unit == null) {
            unit = MeasurementUnit.KG;
        }

        if (meterParamMap.containsKey(unit.ordinal())) {
            return meterParamMap.get(unit.ordinal());
        } else {
            float lowLimit  = HealthStandard.THRESHOLD_BODY_WEIGHT_IN_KG_LOW_WARNING_UPPER_BOUND;
            float highLimit = HealthStandard.THRESHOLD_BODY_WEIGHT_IN_KG_NORMAL_UPPER_BOUND;
            // Thresholds are stored in kilograms and converted to the requested unit; any unit
            // other than POUND or STONE keeps the kilogram values.
            if (unit.equals(MeasurementUnit.POUND)) {
                lowLimit  = WeightStandard.kgToPound(lowLimit);
                highLimit = WeightStandard.kgToPound(highLimit);
            } else if (unit.equals(MeasurementUnit.STONE)) {
                lowLimit  = WeightStandard.kgToStone(lowLimit);
                highLimit = WeightStandard.kgToStone(highLimit);
            }
            // Width of the normal band; the meter extends one such width below the low limit and
            // one above the high limit. For limits L and H with width W = H - L, the meter spans L
            // - W to H + W, so the normal segment fills the middle third.
            float normalLimit = highLimit - lowLimit;

            final MeterParam meterParam = new MeterParam();
            meterParam.lowerBound = lowLimit  - normalLimit;
            meterParam.upperBound = highLimit + normalLimit;
            meterParam.meterSegments = new MeterSegment[3];
            meterParam.meterSegments[0] =
                    new MeterSegment(
                            lowLimit,
                            resources.getColor(getMeasureValueColorResourceId(HealthStatus.LOW_WARNING)),
                            resources.getString(R.string.weighing_scale_body_weight_meter_skinny));
            meterParam.meterSegments[1] =
                    new MeterSegment(
                            highLimit,
                            resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)),
                            resources.getString(R.string.weighing_scale_body_weight_meter_normal));
            // The last segment closes at the meter upperBound rather than at a threshold.
            meterParam.meterSegments[2] =
                    new MeterSegment(
                            meterParam.upperBound,
                            resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_WARNING)),
                            resources.getString(R.string.weighing_scale_body_weight_meter_fat));
            meterParamMap.put(unit.ordinal(), meterParam);

            return meterParam;
        }
    }
}
