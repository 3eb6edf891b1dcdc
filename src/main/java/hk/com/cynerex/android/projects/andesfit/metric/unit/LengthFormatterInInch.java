package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for length in inch
 *
 */
public class LengthFormatterInInch extends LengthFormatter {
    /**
     * The constructor
     */
    public LengthFormatterInInch() {
        super();
        // The ordinal of INCH is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.INCH.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_length_inch;
    }
}
