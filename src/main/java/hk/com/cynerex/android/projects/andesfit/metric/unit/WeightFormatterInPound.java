package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for weight in pound
 *
 */
public class WeightFormatterInPound extends WeightFormatter {
    /**
     * The constructor
     */
    public WeightFormatterInPound() {
        super();
        // The ordinal of POUND is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.POUND.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_weight_pound;
    }
}
