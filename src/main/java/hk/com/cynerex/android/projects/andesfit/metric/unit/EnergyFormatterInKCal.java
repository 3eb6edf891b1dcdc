package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for energy in kilocalorie
 *
 */
public class EnergyFormatterInKCal extends EnergyFormatter {
    /**
     * The constructor
     */
    public EnergyFormatterInKCal() {
        super();
        // The ordinal of KILOCALORIE is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.KILOCALORIE.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_energy_kilocalorie;
    }
}
