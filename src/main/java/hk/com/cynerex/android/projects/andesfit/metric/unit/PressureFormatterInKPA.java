package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for pressure in kPa
 *
 */
public class PressureFormatterInKPA extends PressureFormatter {
    /**
     * The constructor
     */
    public PressureFormatterInKPA() {
        super();
        // The ordinal of KPA is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.KPA.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_pressure_kilopascal;
    }
}
