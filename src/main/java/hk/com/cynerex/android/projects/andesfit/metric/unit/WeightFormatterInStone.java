package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for weight in stone
 *
 */
public class WeightFormatterInStone extends WeightFormatter {
    /**
     * The constructor
     */
    public WeightFormatterInStone() {
        super();
        // The ordinal of STONE is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.STONE.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_weight_stone;
    }
}
