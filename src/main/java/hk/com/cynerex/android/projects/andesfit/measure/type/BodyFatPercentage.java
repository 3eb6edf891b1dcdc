/*
 * Grades a body fat percentage by sex and age band against thresholds in HealthStandard, returning
 * null for readings of zero or less. Only the male and female bands for ages 21 to 79 compare the
 * value; younger and older users are always NORMAL. Both icon methods return 0 for every input,
 * and the description string is fixed.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;

public class BodyFatPercentage extends AbstractMeasurementInterpreter {

    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit measurementUnit, float rawValue) {
        // Non-positive readings yield null instead of a status; for example, a reading of 0.0
        // gives no grade at all.
        if (MathUtils.compareFloat(rawValue, 0.0f) <= 0) {
            return null;
        }

        if (isMale) {
            // Age 20 or under skips the thresholds and is reported NORMAL whatever the reading.
            if (age <= 20) {
                return HealthStatus.NORMAL;
            } else if (age <= 40) {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_40_LOW_WARNING_UPPER_BOUND) < 0) {
                    return HealthStatus.LOW_DANGER;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_40_NORMAL_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.NORMAL;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_40_HIGH_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.HIGH_WARNING;
                } else {
                    return HealthStatus.HIGH_DANGER;
                }
            } else if (age <= 60) {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_60_LOW_WARNING_UPPER_BOUND) < 0) {
                    return HealthStatus.LOW_DANGER;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_60_NORMAL_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.NORMAL;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_60_HIGH_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.HIGH_WARNING;
                } else {
                    return HealthStatus.HIGH_DANGER;
                }
            } else if (age <= 79) {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_79_LOW_WARNING_UPPER_BOUND) < 0) {
                    return HealthStatus.LOW_DANGER;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_79_NORMAL_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.NORMAL;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_MALE_AGE_UPTO_79_HIGH_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.HIGH_WARNING;
                } else {
                    return HealthStatus.HIGH_DANGER;
                }
            } else {
                return HealthStatus.NORMAL;
            }
        } else {
            // The female branch mirrors the male one band for band, with female thresholds and the
            // same strict and inclusive comparisons.
            if (age <= 20) {
                return HealthStatus.NORMAL;
            } else if (age <= 40) {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_40_LOW_WARNING_UPPER_BOUND) < 0) {
                    return HealthStatus.LOW_DANGER;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_40_NORMAL_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.NORMAL;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_40_HIGH_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.HIGH_WARNING;
                } else {
                    return HealthStatus.HIGH_DANGER;
                }
            } else if (age <= 60) {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_60_LOW_WARNING_UPPER_BOUND) < 0) {
                    return HealthStatus.LOW_DANGER;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_60_NORMAL_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.NORMAL;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_60_HIGH_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.HIGH_WARNING;
                } else {
                    return HealthStatus.HIGH_DANGER;
                }
            } else if  (age <= 79) {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_79_LOW_WARNING_UPPER_BOUND) < 0) {
                    return HealthStatus.LOW_DANGER;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_79_NORMAL_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.NORMAL;
                } else if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_FAT_PERCENTAGE_FEMALE_AGE_UPTO_79_HIGH_WARNING_UPPER_BOUND_INCLUSIVE) <= 0) {
                    return HealthStatus.HIGH_WARNING;
                } else {
                    return HealthStatus.HIGH_DANGER;
                }
            } else {
                // Ages above 79 are reported NORMAL without comparing the reading.
                return HealthStatus.NORMAL;
            }
        }
    }

    @Override
    public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
        // Returns 0 for every input instead of a drawable resource id.
        return 0;
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue) {
        // The description string is fixed and ignores age, sex and the value.
        return R.string.weighing_scale_measure_type_body_fat_percentage;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue measureValue) {
        // Same as the plain icon: 0 for every input.
        return 0;
    }
}
