package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for substance concentration in blood in mmol/L
 *
 */
public class BloodSubstanceConcentrationFormatterInMMolPerL extends BloodSubstanceConcentrationFormatter {
    /**
     * The constructor
     */
    public BloodSubstanceConcentrationFormatterInMMolPerL() {
        super();
        // Shares the MMOL_PER_L unit id; only the unit label resource differs from the mg/dL
        // formatter.
        unitId = MeasurementUnit.MMOL_PER_L.ordinal();
        metricUnitStringResourceId =
                R.string.metric_unit_concentration_of_substance_in_blood_millimole_per_liter;
    }
}
