package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for pressure in mmHg
 *
 */
public class PressureFormatterInMMHG extends PressureFormatter {
    /**
     * The constructor
     */
    public PressureFormatterInMMHG() {
        super();
        // The ordinal of MMHG is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.MMHG.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_pressure_millimeter_of_mercury;
    }
}
