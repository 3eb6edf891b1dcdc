package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for weight in kg
 *
 */
public class WeightFormatterInKG extends WeightFormatter {
    /**
     * The constructor
     */
    public WeightFormatterInKG() {
        super();
        // The ordinal of KG is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.KG.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_weight_kilogram;
    }
}
