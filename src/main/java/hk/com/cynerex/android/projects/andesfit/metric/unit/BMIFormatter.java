/*
 * Formats BMI values. It changes only the unitId and the unit label, so format() keeps the base
 * format string, the 1.5 relative size and the default colour id.
 */
package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for BMI
 *
 */
public class BMIFormatter extends AbstractMetricFormatter {
    /**
     * The constructor
     */
    public BMIFormatter() {
        super();
        unitId = MeasurementUnit.KG_PER_M2.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_bmi;
    }
}
