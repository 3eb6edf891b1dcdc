package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for length in inch with short unit representation
 *
 */
public class LengthFormatterInInchShort extends LengthFormatter {
    /**
     * The constructor
     */
    public LengthFormatterInInchShort() {
        super();
        // Reports INCH as its unit, but makeMetricFormatter never returns this class; it is only
        // reached by direct construction.
        unitId = MeasurementUnit.INCH.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_length_inch_short;
    }
}
