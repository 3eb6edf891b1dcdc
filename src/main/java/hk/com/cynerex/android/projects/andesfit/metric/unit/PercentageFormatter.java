/*
 * Labels values as percentages. MeasurementUnit.makeMetricFormatter returns this class for
 * PERCENTAGE, and only the unitId and the unit label differ from the base defaults.
 */
package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for percentage
 *
 */
public class PercentageFormatter extends AbstractMetricFormatter {
    /**
     * The constructor
     */
    public PercentageFormatter() {
        super();
        unitId = MeasurementUnit.PERCENTAGE.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_percentage;
    }
}
