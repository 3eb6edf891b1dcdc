/*
 * Formats BMR values in calories per day. It sets the unitId to CALORIES_PER_DAY and its own unit
 * label, and keeps the base defaults for the format string, size and colour.
 */
package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for BMR
 *
 */
public class BMRFormatterInCaloriePerDay extends AbstractMetricFormatter {
    /**
     * The constructor
     */
    public BMRFormatterInCaloriePerDay() {
        super();
        unitId = MeasurementUnit.CALORIES_PER_DAY.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_bmr_calorie_per_day;
    }
}
