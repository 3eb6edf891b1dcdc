package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for length in cm
 *
 */
public class LengthFormatterInCM extends LengthFormatter {
    /**
     * The constructor
     */
    public LengthFormatterInCM() {
        super();
        // The ordinal of CM is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.CM.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_length_centimeter;
    }
}
