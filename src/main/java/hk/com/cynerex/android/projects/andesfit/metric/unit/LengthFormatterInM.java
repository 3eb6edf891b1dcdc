package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;

/**
 * The class of formatter for length in meter
 *
 */
public class LengthFormatterInM extends LengthFormatter {
    /**
     * The constructor
     */
    public LengthFormatterInM() {
        super();
        // Meter has no MeasurementUnit constant, so getUnit() returns null here.
        unitId = -1;
        metricUnitStringResourceId = R.string.metric_unit_length_meter;
    }
}
